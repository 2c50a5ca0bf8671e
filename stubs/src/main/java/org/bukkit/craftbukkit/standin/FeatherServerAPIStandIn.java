// Stand-in for Feather's server API plug-in ("FeatherServerAPI"): the player service behind
// net.digitalingot.feather.serverapi.api.FeatherAPI while enabled, and the console line
// "feather <name>", which marks the player as connected with the Feather client, its mods
// "nametags" and "zoom" enabled; the player leaves the service on quit.
package org.bukkit.craftbukkit.standin;

import java.util.List;

import net.digitalingot.feather.serverapi.api.model.FeatherMod;
import net.digitalingot.feather.serverapi.api.player.FeatherPlayer;
import net.digitalingot.feather.serverapi.api.player.PlayerService;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FeatherServerAPIStandIn extends JavaPlugin implements Listener {
    private static volatile PlayerService playerService;

    public static PlayerService playerService() {
        return playerService;
    }

    @Override
    public void onEnable() {
        PlayerService service = new PlayerService();
        playerService = service;
        getServer().getPluginManager().registerEvents(this, this);
        CraftServer.CONSOLE_LINES.put("feather", (server, words) -> {
            if (words.length != 2) throw new IllegalArgumentException("Uso: feather <nombre>");
            CraftPlayer player = server.players().named(words[1]);
            service.add(new FeatherPlayer(player.getUniqueId(), player.getName(),
                List.of(new FeatherMod("nametags"), new FeatherMod("zoom")), getLogger()));
            getLogger().info(player.getName() + " usa el cliente Feather (mods activos: nametags, zoom)");
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        playerService.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("feather");
        playerService = null;
    }
}
