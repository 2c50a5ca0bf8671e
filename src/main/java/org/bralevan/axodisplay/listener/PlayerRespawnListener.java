/*
 * At LOWEST priority, drops the passenger-packet state for the respawning player and schedules a
 * display refresh two ticks later.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class PlayerRespawnListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerRespawnListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRespawn(PlayerRespawnEvent event) {
        plugin.withConfiguration(() -> {
            Player player = event.getPlayer();
            plugin.getPassengerPacketManager().forgetViewer(player.getUniqueId());
            // Vehicle state is keyed by entity id, while viewer state is keyed by UUID.
            plugin.getPassengerPacketManager().forgetVehicle(player.getEntityId());
            plugin.getDisplayManager().scheduleRefresh(player, 2L);
        });
    }
}
