// Stand-in for Bukkit's org.bukkit.event.Listener: the marker interface.
package org.bukkit.event;

public interface Listener {
}
