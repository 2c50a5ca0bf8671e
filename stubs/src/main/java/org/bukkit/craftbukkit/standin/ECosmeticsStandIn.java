// Stand-in for the ECosmetics plug-in (plug-in name "ECosmetics"), which has no API: like the real
// one it registers a PlaceholderAPI expansion "ecosmetics" answering %ecosmetics_equipped_<type>_id%
// ("none" when nothing is equipped). The console line "cosmetic <name> <type> <id|none>" equips
// or removes a cosmetic (types: hat, bag, balloon).
package org.bukkit.craftbukkit.standin;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class ECosmeticsStandIn extends JavaPlugin {
    private static final Set<String> TYPES = Set.of("hat", "bag", "balloon");

    /** Player to cosmetic type to equipped id. */
    private final Map<UUID, Map<String, String>> equipped = new ConcurrentHashMap<>();
    private Expansion expansion;

    @Override
    public void onEnable() {
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().warning("PlaceholderAPI no está activo: sin placeholders de ECosmetics");
        } else {
            expansion = new Expansion();
            expansion.register();
        }
        CraftServer.CONSOLE_LINES.put("cosmetic", this::equip);
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("cosmetic");
        if (expansion != null) expansion.unregister();
        expansion = null;
        equipped.clear();
    }

    /** "cosmetic <name> <hat|bag|balloon> <id|none>". */
    private void equip(CraftServer server, String[] words) {
        if (words.length != 4 || !TYPES.contains(words[2].toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Uso: cosmetic <nombre> <hat|bag|balloon> <id|none>");
        }
        CraftPlayer player = server.players().named(words[1]);
        String type = words[2].toLowerCase(Locale.ROOT);
        Map<String, String> slots = equipped.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        if (words[3].equalsIgnoreCase("none")) slots.remove(type); else slots.put(type, words[3]);
        server.getConsoleSender().sendMessage(player.getName() + " " + type + ": " + slots.getOrDefault(type, "none"));
    }

    /** %ecosmetics_equipped_<type>_id%: the id of the cosmetic of that type the player wears, or "none". */
    final class Expansion extends PlaceholderExpansion {
        @Override
        public String getIdentifier() {
            return "ecosmetics";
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
            String key = params.toLowerCase(Locale.ROOT);
            if (player == null || !key.startsWith("equipped_") || !key.endsWith("_id")) return null;
            String type = key.substring("equipped_".length(), key.length() - "_id".length());
            if (!TYPES.contains(type)) return null;
            return equipped.getOrDefault(player.getUniqueId(), Map.of()).getOrDefault(type, "none");
        }
    }
}
