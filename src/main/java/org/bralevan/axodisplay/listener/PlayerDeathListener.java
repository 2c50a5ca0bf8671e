/*
 * At MONITOR priority, after other handlers have seen the death, hides the dead player from every
 * viewer through the tracking manager, inside the plugin's configuration wrapper.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class PlayerDeathListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerDeathListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        plugin.withConfiguration(() -> {
            Player player = event.getEntity();
            plugin.getTrackingManager().hideFromAll(player);
        });
    }
}
