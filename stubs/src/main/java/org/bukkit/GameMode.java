// Stand-in for Bukkit's org.bukkit.GameMode: the four game modes.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
