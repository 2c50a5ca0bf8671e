/*
 * Tears down a quitting player's state at MONITOR priority across tracking, displays, hooks,
 * diagnostics and the network pipeline. Bedrock and diagnostics are keyed by UUID, and the other
 * parts take the Player.
 */
package org.bralevan.axodisplay.listener;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.hook.LunarClientHook;
import org.bralevan.axodisplay.hook.TabPluginHook;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerQuitListener implements Listener {

    private final AxoDisplayPlugin plugin;

    public PlayerQuitListener(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.withConfiguration(() -> onQuitActive(event));
    }

    private void onQuitActive(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getTrackingManager().discardViewer(player);
        plugin.getDisplayManager().remove(player);
        plugin.getDisplayManager().forgetPlayer(player);
        plugin.getBedrockHook().forgetPlayer(player.getUniqueId());
        plugin.getRuntimeDiagnostics().forgetViewer(player.getUniqueId());
        // Shows the vanilla nametag again, undoing the hideNametag call made on join.
        plugin.getNameTagSuppressionManager().showNametag(player);
        TabPluginHook.forgetPlayer(player);
        plugin.getNettyPipelineManager().remove(player);
        LunarClientHook.forgetPlayer(player);
    }
}
