// Stand-in for the PlaceholderAPI plug-in (plug-in name "PlaceholderAPI"): registers a small built-in
// "server" expansion (%server_online%, %server_version%), answers the console line
// "papi parse <name> <text>" as its /papi parse does, and unregisters every expansion on disable.
package org.bukkit.craftbukkit.standin;

import java.util.Arrays;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        new ServerExpansion().register();
        CraftServer.CONSOLE_LINES.put("papi", PlaceholderAPIStandIn::parse);
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("papi");
        for (String identifier : PlaceholderAPI.getRegisteredIdentifiers()) {
            PlaceholderExpansion expansion = PlaceholderAPI.getExpansion(identifier);
            if (expansion != null) expansion.unregister();
        }
    }

    /** "papi parse <name> <text>": prints the text with that player's placeholders replaced. */
    private static void parse(CraftServer server, String[] words) {
        if (words.length < 4 || !words[1].equalsIgnoreCase("parse")) {
            throw new IllegalArgumentException("Uso: papi parse <nombre> <texto>");
        }
        CraftPlayer player = server.players().named(words[2]);
        String text = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
        server.getConsoleSender().sendMessage(PlaceholderAPI.setPlaceholders(player, text));
    }

    /** The built-in "server" expansion: the number of players online and the server's version. */
    final class ServerExpansion extends PlaceholderExpansion {
        @Override
        public String getIdentifier() {
            return "server";
        }

        @Override
        public String getAuthor() {
            return "stand-in";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            return switch (params.toLowerCase(Locale.ROOT)) {
                case "online" -> String.valueOf(getServer().getOnlinePlayers().size());
                case "version" -> getServer().getBukkitVersion();
                default -> null;
            };
        }
    }
}
