// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: only the members AxoDisplay
// calls, plus the registry its expansions register into.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** Replaces %identifier_params% tokens through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Each token whose expansion is registered and answers non-null is replaced; others are left. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static boolean isRegistered(String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT));
    }

    /** Identifiers (lower case) of the registered expansions. */
    public static Set<String> getRegisteredIdentifiers() {
        return Set.copyOf(EXPANSIONS.keySet());
    }

    /** Registers the expansion under its identifier, replacing any earlier one of that name. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isBlank()) return false;
        EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** Removes the expansion if it is the one registered under its identifier. */
    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        return identifier != null && EXPANSIONS.remove(identifier.toLowerCase(Locale.ROOT), expansion);
    }

    /** The expansion registered under the identifier, or null. */
    public static PlaceholderExpansion getExpansion(String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }
}
