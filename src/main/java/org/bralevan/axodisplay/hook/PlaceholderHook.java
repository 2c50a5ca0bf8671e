/*
 * Resolves placeholder tokens for AxoDisplay and registers its own PlaceholderAPI expansion
 * whenever PlaceholderAPI is enabled. Each token goes through a fixed chain: per-player API
 * values, tag placeholders, the voice icon, PlaceholderAPI, the built-in player values, and
 * finally configured value replacements. Each later source is tried only while the token is still
 * unchanged. Warnings are keyed and logged once each until the next reload or disable clears them.
 */
package org.bralevan.axodisplay.hook;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.TagManager;
import org.bralevan.axodisplay.config.TagTemplate;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.util.PlaceholderResolver;
import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public class PlaceholderHook implements Listener {

    private final AxoDisplayPlugin plugin;
    /**
     * Volatile because it is read while parsing and rewritten by reload, disable and the
     * plugin-disable listener.
     */
    private volatile boolean papiEnabled;
    private boolean listening;
    /**
     * Keys such as "expansion", "error:vault" or "unresolved:vault" mark warnings already logged.
     */
    private final Set<String> warnings = ConcurrentHashMap.newKeySet();
    /**
     * Values per player UUID, keyed by lowercase name, that answer %axodisplay_api_<key>% tokens.
     */
    private final Map<UUID, Map<String, String>> apiValues = new ConcurrentHashMap<>();
    /** The registered AxoDisplayExpansion, typed Object so PlaceholderAPI's classes load only when present. */
    private Object expansion;

    public PlaceholderHook(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * reload runs first so the hook state is current; the listening flag keeps a second enable
     * from registering the listeners twice.
     */
    public void enable() {
        reload();
        if (!listening) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            listening = true;
        }
    }

    /**
     * Re-reads whether PlaceholderAPI is enabled and registers or drops the expansion to match, so
     * a reload after PlaceholderAPI appears or vanishes brings the hook back in line.
     */
    public void reload() {
        papiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        warnings.clear();
        if (papiEnabled) registerExpansion(); else unregisterExpansion();
    }

    /**
     * The expansion is created by name, so its PlaceholderAPI superclass is only loaded once
     * PlaceholderAPI is enabled.
     */
    private void registerExpansion() {
        // Already registered, so a repeated reload does not register a second instance.
        if (expansion != null) return;
        try {
            // Initialising the class here is what loads its PlaceholderAPI superclass, so a
            // missing or incompatible PlaceholderAPI surfaces as the LinkageError caught below.
            Object created = Class.forName("org.bralevan.axodisplay.hook.AxoDisplayExpansion", true,
                    getClass().getClassLoader()).getConstructor(AxoDisplayPlugin.class).newInstance(plugin);
            created.getClass().getMethod("register").invoke(created);
            // Stored only after register succeeds, so a failed attempt leaves the field null and
            // the next reload tries again.
            expansion = created;
        } catch (ReflectiveOperationException | LinkageError error) {
            warnOnce("expansion", "[AxoDisplay] No se pudo registrar la expansión de PlaceholderAPI: " + error);
        }
    }

    private void unregisterExpansion() {
        // The field is cleared before unregister is invoked, so even a failing unregister leaves
        // no stale reference behind.
        Object registered = expansion;
        expansion = null;
        if (registered == null) return;
        try {
            registered.getClass().getMethod("unregister").invoke(registered);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // PlaceholderAPI is gone, and its registry with it.
        }
    }

    public void disable() {
        unregisterExpansion();
        papiEnabled = false;
        HandlerList.unregisterAll(this);
        listening = false;
        warnings.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equalsIgnoreCase("PlaceholderAPI")) reload();
    }

    /**
     * Only marks PlaceholderAPI as gone and drops the reference; unregister is not invoked here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equalsIgnoreCase("PlaceholderAPI")) {
            papiEnabled = false;
            expansion = null;
        }
    }

    public boolean isPapiEnabled() { return papiEnabled; }

    /**
     * Each token is handed to parseToken, and an error thrown while resolving one is logged once
     * per placeholder identifier.
     */
    public String parse(Player player, String text) {
        return PlaceholderResolver.resolve(text, token -> parseToken(player, token),
                (token, error) -> warnOnce("error:" + identifier(token),
                        "Error de la expansión '" + identifier(token) + "' al resolver " + token
                                + " (" + error.getClass().getSimpleName()
                                + "). Revisa su versión y dependencias. Se conservará el placeholder"
                                + " y se actualizarán los demás.", error));
    }

    /**
     * Any step that rewrites the token stops the later fallbacks, because PlaceholderAPI and the
     * internal values run only while text still equals original.
     */
    private String parseToken(Player player, String text) {
        String original = text;
        // Stored keys are lowercase, so %axodisplay_api_rank% matches a value set as "Rank", but
        // %axodisplay_api_RANK% is not replaced here.
        if (player != null && text.startsWith("%axodisplay_api_")) {
            Map<String, String> values = apiValues.get(player.getUniqueId());
            if (values != null) for (var entry : values.entrySet()) {
                text = text.replace("%axodisplay_api_" + entry.getKey() + "%", entry.getValue());
            }
        }
        // The pattern matches case-insensitively, but the replacements below are literal and
        // lowercase, so only lowercase tag tokens are filled in.
        if (player != null && AXODISPLAY_TAG_PATTERN.matcher(text).matches()
                && plugin.isModuleEnabled(PluginModule.TAGS)) {
            boolean bedrock = plugin.getBedrockHook().isBedrockPlayer(player);
            if (text.contains("%axodisplay_tag%"))
                text = text.replace("%axodisplay_tag%", plugin.getTagManager().getHighestTagForPlayer(player, bedrock));
            if (text.contains("%axodisplay_tags%"))
                text = text.replace("%axodisplay_tags%", plugin.getTagManager().getAllTagsForPlayer(player, bedrock));
            // For %axodisplay_tag_vip%, the template named "VIP" matches after lowercasing. It
            // yields the Bedrock or Java display for a player who can use the tag, and an empty
            // string otherwise.
            if (text.contains("%axodisplay_tag_")) for (TagTemplate tag : plugin.getTagManager().getTagTemplates()) {
                String specific = "%axodisplay_tag_" + tag.name().toLowerCase(Locale.ROOT) + "%";
                if (text.contains(specific)) {
                    boolean unlocked = TagManager.canUseTag(player, tag);
                    text = text.replace(specific, unlocked ? (bedrock ? tag.bedrockDisplay() : tag.javaDisplay()) : "");
                }
            }
        } else if (!plugin.isModuleEnabled(PluginModule.TAGS)) {
            text = AXODISPLAY_TAG_PATTERN.matcher(text).replaceAll("");
        }
        // Both voice tokens get the same icon, or an empty string when the voice chat module or
        // its hook is unavailable.
        if (text.contains("%axodisplay_voice%") || text.contains("%axodisplay_voice_icon%")) {
            String voiceText = "";
            if (plugin.isModuleEnabled(PluginModule.SIMPLE_VOICE_CHAT)
                    && plugin.getSimpleVoiceChatHook() != null) {
                voiceText = plugin.getSimpleVoiceChatHook().getSpeakingIcon(player == null ? null : player.getUniqueId());
            }
            text = text.replace("%axodisplay_voice%", voiceText).replace("%axodisplay_voice_icon%", voiceText);
        }
        // The original token is sent, not the partly rewritten text. Any error is logged once
        // under the same "error:" key that parse uses.
        if (text.equals(original) && papiEnabled) try {
            String parsed = PlaceholderAPI.setPlaceholders(player, original);
            if (parsed != null) text = parsed;
        } catch (RuntimeException | LinkageError e) {
            warnOnce("error:" + identifier(original),
                    "Error de la expansión '" + identifier(original) + "' al resolver " + original
                            + " (" + e.getClass().getSimpleName()
                            + "). Revisa su versión y dependencias; se actualizarán los demás placeholders.", e);
        }
        if (text.equals(original) && player != null) {
            text = internalValue(player, original);
        }
        // Replacements are keyed by the original token and map resolved values to shown values.
        // For example, a "%vault_rank%" entry of {"admin": "Admin"} turns a resolved "admin" into
        // "Admin", and an unmapped value passes through unchanged.
        Map<String, String> replacement = plugin.getConfigManager().getPlaceholderReplacements().get(original);
        if (replacement != null) text = replacement.getOrDefault(text, text);
        // AxoDisplay's own tokens are never reported as unresolved, and an identifier that already
        // logged an error is not reported a second time.
        if (text.equals(original) && !original.startsWith("%axodisplay_")
                && !warnings.contains("error:" + identifier(original))) {
            reportUnresolved(original);
        }
        return text;
    }

    /** Valores internos resueltos sin PlaceholderAPI. */
    static String internalValue(Player player, String placeholder) {
        // The default returns the token itself, which is how parseToken tells that nothing
        // matched.
        return switch (placeholder) {
            case "%player_name%" -> player.getName();
            case "%player_displayname%" -> player.getDisplayName();
            // Rounded to the nearest whole number, so a health of 19.6 gives "20".
            case "%player_health%", "%player_health_rounded%", "%player_health_int%" ->
                    String.valueOf(Math.round(player.getHealth()));
            case "%player_max_health%" -> {
                AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
                // Falls back to current health when the attribute is absent.
                yield String.valueOf(Math.round(maxHealth == null ? player.getHealth() : maxHealth.getValue()));
            }
            case "%player_ping%" -> String.valueOf(player.getPing());
            case "%statistic_player_kills%" -> String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS));
            case "%statistic_deaths%" -> String.valueOf(player.getStatistic(Statistic.DEATHS));
            default -> placeholder;
        };
    }

    private void reportUnresolved(String placeholder) {
        String id = identifier(placeholder);
        if (warnings.contains("unresolved:" + id)) return;
        String reason;
        // The reason is picked in order: a relational placeholder, then PlaceholderAPI being
        // unavailable, then whether the identifier is registered.
        if (placeholder.startsWith("%rel_")) {
            reason = "el placeholder relacional requiere un contexto de dos jugadores, no disponible en esta ruta";
        } else if (!papiEnabled) {
            reason = "PlaceholderAPI no está disponible o su módulo está desactivado";
        } else {
            try {
                reason = PlaceholderAPI.isRegistered(id)
                        ? "la expansión está registrada pero no devuelve un valor para esos parámetros/jugador"
                        : "la expansión '" + id + "' no está registrada en PlaceholderAPI";
            } catch (RuntimeException | LinkageError e) {
                reason = "no se pudo consultar la expansión en PlaceholderAPI";
            }
        }
        warnOnce("unresolved:" + id, "No se pudo resolver " + placeholder + ": " + reason
                + ". Comprueba /papi parse me " + placeholder + " y las dependencias del plugin proveedor.");
    }

    /**
     * Takes the text between the leading '%' and the first underscore, lowercased.
     * "%Vault_eco_balance%" gives "vault", and "%online%", which has no underscore, gives "online"
     * by dropping both percent signs.
     */
    private static String identifier(String placeholder) {
        int firstUnderscore = placeholder.indexOf('_');
        return placeholder.substring(1, firstUnderscore < 0 ? placeholder.length() - 1 : firstUnderscore)
                .toLowerCase(Locale.ROOT);
    }

    private void warnOnce(String key, String message) {
        warnOnce(key, message, null);
    }

    private void warnOnce(String key, String message, Throwable error) {
        // Once 128 distinct keys are stored, no new warning is logged until the set is cleared.
        if (warnings.size() < 128 && warnings.add(key)) plugin.getLogger().log(Level.WARNING, message, error);
    }

    /**
     * Entries are applied one after another in the map's iteration order, so a later entry also
     * sees text written by an earlier one. Null keys and values are skipped.
     */
    static String applyInternalReplacements(String text, Map<String, String> replacements) {
        if (text == null || replacements == null || replacements.isEmpty()) return text;
        String result = text;
        for (var entry : replacements.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public void setApiValue(UUID playerId, String key, String value) {
        // Keys may use only letters, digits, '_', '.' and '-', so a stored key cannot contain the
        // '%' that ends a token.
        if (playerId == null || key == null || !key.matches("[a-zA-Z0-9_.-]+")) {
            throw new IllegalArgumentException("playerId and a simple placeholder key are required");
        }
        // compute makes creating the map and adding the entry one atomic step per player. A null
        // value is stored as an empty string, so the token resolves to nothing instead of staying
        // visible.
        apiValues.compute(playerId, (ignored, values) -> {
            Map<String, String> result = values == null ? new ConcurrentHashMap<>() : values;
            result.put(key.toLowerCase(Locale.ROOT), value == null ? "" : value);
            return result;
        });
    }

    public void clearApiValue(UUID playerId, String key) {
        if (playerId == null || key == null) return;
        // The removal and the drop of an emptied map happen atomically with setApiValue's put.
        apiValues.computeIfPresent(playerId, (ignored, values) -> {
            values.remove(key.toLowerCase(Locale.ROOT));
            // Returning null removes the player's map, so a player with no values left has no
            // entry at all.
            return values.isEmpty() ? null : values;
        });
    }

    private static final Pattern AXODISPLAY_TAG_PATTERN =
            Pattern.compile("(?i)%axodisplay_tags?(?:_[^%]+)?%");

}
