// Stand-in for the LibsDisguises plug-in: plug-in name "LibsDisguises", and the console line
// "disguise <name> on|off", which disguises the player (DisguiseEvent) or takes the disguise off
// (UndisguiseEvent); the disguise itself is only remembered, not drawn.
package org.bukkit.craftbukkit.standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.events.DisguiseEvent;
import me.libraryaddict.disguise.events.UndisguiseEvent;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class LibsDisguisesStandIn extends JavaPlugin {
    private final Set<UUID> disguised = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("disguise", (server, words) -> {
            if (words.length != 3 || !words[2].equalsIgnoreCase("on") && !words[2].equalsIgnoreCase("off")) {
                throw new IllegalArgumentException("Uso: disguise <nombre> on|off");
            }
            CraftPlayer player = server.players().named(words[1]);
            boolean on = words[2].equalsIgnoreCase("on");
            if (on ? !disguised.add(player.getUniqueId()) : !disguised.remove(player.getUniqueId())) {
                throw new IllegalArgumentException(player.getName() + (on ? " ya está disfrazado" : " no está disfrazado"));
            }
            server.getPluginManager().callEvent(on ? new DisguiseEvent(player) : new UndisguiseEvent(player));
            getLogger().info(player.getName() + (on ? " se ha disfrazado" : " ya no está disfrazado"));
        });
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("disguise");
        disguised.clear();
    }
}
