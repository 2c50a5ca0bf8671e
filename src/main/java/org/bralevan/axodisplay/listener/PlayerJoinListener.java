/*
 * Sets up a joining player in two stages and forwards Lunar Client channel registrations. At
 * LOWEST priority, before other join handlers, it restores preferences, refreshes Bedrock state
 * and injects the network pipeline. At MONITOR priority it schedules a pass two ticks later that
 * creates the display, updates tracking in both directions and optionally hides the vanilla
 * nametag. Every handler runs inside plugin.withConfiguration.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.hook.LunarClientHook;
import org.bralevan.axodisplay.preferences.PlayerPreferencesLifecycle;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

public final class PlayerJoinListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerJoinListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinNetwork(PlayerJoinEvent event) {
        plugin.withConfiguration(() -> {
            PlayerPreferencesLifecycle.restore(plugin, event.getPlayer());
            plugin.getBedrockHook().refreshPlayer(event.getPlayer());
            // The delayed pass in onJoinActive calls inject again before it creates the display.
            plugin.getNettyPipelineManager().inject(event.getPlayer());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        plugin.withConfiguration(() ->
            LunarClientHook.handleRegisterChannel(event.getPlayer(), event.getChannel())
        );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.withConfiguration(() -> onJoinActive(event));
    }

    private void onJoinActive(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Runs on the player's own entity scheduler, two ticks after the join.
        SchedulerUtil.runEntityLater(plugin, player, () -> {
            // The player may have left during those two ticks.
            if (!player.isOnline()) return;
            // While the display manager is not running, none of the join setup is done.
            if (!plugin.getDisplayManager().isRunning()) return;

            plugin.getNettyPipelineManager().inject(player);
            plugin.getDisplayManager().getOrCreateDisplay(player);
            // Viewer first updates what this player sees, then target updates who sees this
            // player.
            plugin.getTrackingManager().updateTrackingForViewer(player);
            plugin.getTrackingManager().updateTrackingForTarget(player);
            // The full reconcile goes to the global scheduler rather than this player's entity
            // scheduler.
            SchedulerUtil.executeGlobal(plugin, plugin.getTrackingManager()::reconcileAll);

            if (plugin.getConfigManager().isHideVanillaNametag()) {
                plugin.getNameTagSuppressionManager().hideNametag(player);
            }
        }, null, 2L);
    }
}
