/*
 * Keeps name displays in step with changes to a player's visibility, position, game mode, sneaking
 * and invisibility effects. Most handlers defer their work one tick on the player's entity
 * scheduler and check again that the player is online, so the state the event sets has been
 * applied first. Handlers with ignoreCancelled skip cancelled events. Every handler runs inside
 * plugin.withConfiguration.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.hook.VanishHook;
import org.bralevan.axodisplay.tracking.PlayerTrackingAccess;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerHideEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerShowEntityEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.potion.PotionEffectType;

public final class PlayerStateListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerStateListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHidden(PlayerHideEntityEvent event) {
        plugin.withConfiguration(() -> {
            // Only player targets are handled. Hiding is applied at once, while showing waits a
            // tick.
            if (event.getEntity() instanceof Player target)
                plugin.getTrackingManager().hide(target, event.getPlayer());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onShown(PlayerShowEntityEvent event) {
        plugin.withConfiguration(() -> {
            if (event.getEntity() instanceof Player target) {
                Player viewer = event.getPlayer();

                // Deferred on the viewer's scheduler, and both players must still be online when
                // it runs.
                SchedulerUtil.runEntityLater(plugin, viewer, () -> {
                    if (viewer.isOnline() && target.isOnline())
                        plugin.getTrackingManager().show(target, viewer);
                }, null, 1L);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkMove(PlayerMoveEvent event) {
        plugin.withConfiguration(() -> {
            // A move with no destination is ignored.
            if (event.getTo() == null) return;
            // Only a move into another world or chunk passes. Block x 31 >> 4 is chunk 1 and x 32
            // >> 4 is chunk 2, so the step from 31 to 32 counts. The arithmetic shift puts x -1 in
            // chunk -1, so -1 and 0 are different chunks.
            if (event.getFrom().getWorld().equals(event.getTo().getWorld())
                    && (event.getFrom().getBlockX() >> 4) == (event.getTo().getBlockX() >> 4)
                    && (event.getFrom().getBlockZ() >> 4) == (event.getTo().getBlockZ() >> 4)) return;

            Player player = event.getPlayer();
            plugin.getTrackingManager().updateTrackingForViewer(player);
            plugin.getTrackingManager().updateTrackingForTarget(player);
            // Without native tracking, every viewer/target pair is reconciled, not just this
            // player's.
            if (!PlayerTrackingAccess.hasNativeTracking())
                plugin.getTrackingManager().reconcileAll();
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        plugin.withConfiguration(() -> {
            Player player = event.getPlayer();
            // The new mode is captured from the event, because the task runs a tick later.
            GameMode newMode = event.getNewGameMode();

            SchedulerUtil.runEntityLater(plugin, player, () -> {
                if (!player.isOnline()) return;
                
                // Spectator or creative hides the player only when its own config flag is set. Any
                // other case recomputes target tracking, which covers leaving a hidden mode.
                if ((newMode == GameMode.SPECTATOR && plugin.getConfigManager().isHideInSpectator())
                    || (newMode == GameMode.CREATIVE && plugin.getConfigManager().isHideInCreative())) {
                    plugin.getTrackingManager().hideFromAll(player);
                } else {
                    plugin.getTrackingManager().updateTrackingForTarget(player);
                }
            }, null, 1L);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent event) {
        plugin.withConfiguration(() -> {
            Player player = event.getPlayer();

            // Sneaking is acted on only when hide-when-sneaking is enabled, and the text update
            // waits one tick.
            if (plugin.getConfigManager().isHideWhenSneaking()) {
                SchedulerUtil.runEntityLater(plugin, player, () -> {
                    if (player.isOnline()) {
                        plugin.getDisplayManager().updateText(player);
                    }
                }, null, 1L);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        plugin.withConfiguration(() -> {
            if (!(event.getEntity() instanceof Player player)) return;

            // True when either side of the change is invisibility, so an invisibility effect being
            // added, removed or replaced all count.
            boolean isInvis = (event.getNewEffect() != null
                    && event.getNewEffect().getType().equals(PotionEffectType.INVISIBILITY))
                    || (event.getOldEffect() != null
                    && event.getOldEffect().getType().equals(PotionEffectType.INVISIBILITY));

            // Invisibility changes are handled only under the hide-in-vanish setting.
            if (isInvis && plugin.getConfigManager().isHideInVanish()) {
                SchedulerUtil.runEntityLater(plugin, player, () -> {
                    if (!player.isOnline()) return;

                    // The vanish state cached before the effect changed would hide or show wrongly.
                    VanishHook.invalidateCache(player);
                    plugin.getTrackingManager().updateTrackingForTarget(player);
                }, null, 1L);
            }
        });
    }
}
