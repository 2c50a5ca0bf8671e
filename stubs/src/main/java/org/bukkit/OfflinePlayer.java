// Stand-in for Bukkit's org.bukkit.OfflinePlayer: only the members AxoDisplay and its hooks call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player with this id, or null. */
    Player getPlayer();
}
