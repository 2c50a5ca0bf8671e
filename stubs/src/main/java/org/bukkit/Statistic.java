// Stand-in for Bukkit's org.bukkit.Statistic: only the statistics AxoDisplay reads.
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, DEATHS
}
