// Stand-in for the SkinsRestorer plug-in: plug-in name "SkinsRestorer", its API
// (net.skinsrestorer.api.SkinsRestorerProvider and event bus) while enabled, and the console line
// "skin <name> [skin]", which applies a skin: the Bukkit SkinApplyEvent is fired, then the API's
// SkinApplyEvent is posted on the event bus.
package org.bukkit.craftbukkit.standin;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkinsRestorerStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        SkinsRestorer api = new SkinsRestorer();
        SkinsRestorerProvider.set(api);
        CraftServer.CONSOLE_LINES.put("skin", (server, words) -> {
            if (words.length < 2 || words.length > 3) throw new IllegalArgumentException("Uso: skin <nombre> [skin]");
            CraftPlayer player = server.players().named(words[1]);
            server.getPluginManager().callEvent(new net.skinsrestorer.bukkit.events.SkinApplyEvent(player));
            getLogger().info("Skin aplicada a " + player.getName() + ": " + (words.length == 3 ? words[2] : player.getName()));
            api.getEventBus().post(new net.skinsrestorer.api.event.SkinApplyEvent(player));
        });
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("skin");
        SkinsRestorerProvider.set(null);
    }
}
