// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: higher wins when several providers exist.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
