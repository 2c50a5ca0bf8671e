/*
 * When a player changes world, at LOWEST priority, drops their passenger-packet state, removes
 * them from tracking as both target and viewer, and schedules a display refresh two ticks later.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public final class PlayerWorldChangeListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerWorldChangeListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        plugin.withConfiguration(() -> {
            Player player = event.getPlayer();
            plugin.getPassengerPacketManager().forgetViewer(player.getUniqueId());
            plugin.getPassengerPacketManager().forgetVehicle(player.getEntityId());
            // First hides this player from everyone as a target, then clears what this player was
            // recorded as viewing.
            plugin.getTrackingManager().hideFromAll(player);
            plugin.getTrackingManager().clearViewer(player);
            plugin.getDisplayManager().scheduleRefresh(player, 2L);
        });
    }
}
