/*
 * Relays Paper's player tracking events to the plugin's tracking manager, acting only when the
 * tracked entity is a player. Track events schedule a show one tick later on the viewer's
 * scheduler, while untrack events call hide at once.
 */
package org.bralevan.axodisplay.platform.paper;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;
import io.papermc.paper.event.player.PlayerUntrackEntityEvent;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Bridges Paper's built-in tracking events to AxoDisplay's packet-visible tracking model.
 */
public final class PaperTrackingListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PaperTrackingListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrack(PlayerTrackEntityEvent event) {
        // Entities other than players are ignored.
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }

        Player viewer = event.getPlayer();
        // The show runs one tick after the event, so either player may have gone offline by then,
        // which the check below guards against.
        SchedulerUtil.runEntityLater(plugin, viewer, () -> {
            if (viewer.isOnline() && target.isOnline()) {
                plugin.getTrackingManager().show(target, viewer);
            }
        }, null, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUntrack(PlayerUntrackEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }

        // Unlike show, hide runs immediately inside the event without an online check.
        plugin.getTrackingManager().hide(target, event.getPlayer());
    }
}
