// Stand-in helper shared by the vanish plug-in stand-ins (Essentials, SuperVanish, PremiumVanish, CMI):
// the host's console line "vanish <name> on|off", which vanishes or shows an online player in every
// one of them that is enabled, as each plug-in's own /vanish would.
package org.bukkit.craftbukkit.standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.Plugin;

final class VanishLine {
    private static final Map<Plugin, Set<UUID>> ENABLED = new ConcurrentHashMap<>();

    private VanishLine() {
    }

    /** From the plug-in's enable until its disable, the line changes its set of vanished players. */
    static void enable(Plugin plugin, Set<UUID> vanished) {
        ENABLED.put(plugin, vanished);
        CraftServer.CONSOLE_LINES.put("vanish", VanishLine::run);
    }

    static void disable(Plugin plugin) {
        ENABLED.remove(plugin);
        if (ENABLED.isEmpty()) CraftServer.CONSOLE_LINES.remove("vanish");
    }

    private static void run(CraftServer server, String[] words) {
        if (words.length != 3 || !words[2].matches("(?i)on|off")) throw new IllegalArgumentException("Uso: vanish <nombre> <on|off>");
        CraftPlayer player = server.players().named(words[1]);
        boolean on = words[2].equalsIgnoreCase("on");
        ENABLED.forEach((plugin, vanished) -> {
            if (on ? vanished.add(player.getUniqueId()) : vanished.remove(player.getUniqueId())) {
                plugin.getLogger().info(player.getName() + (on ? " ahora está en vanish" : " ya no está en vanish"));
            }
        });
    }
}
