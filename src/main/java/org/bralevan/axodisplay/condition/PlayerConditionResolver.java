/*
 * Answers condition keys by routing on each key's prefix. Target keys are read live from the
 * target player, and viewer keys are looked up in a map filled earlier by captureViewerValues, so
 * the viewer is not needed when apply runs. The caller should capture viewer values with the same
 * viewer-prefixed keys that apply will later be asked for. Any other viewer key yields null, or
 * false for viewer permissions.
 */
package org.bralevan.axodisplay.condition;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Resolves condition keys against a target player and previously captured viewer values.
 */
public final class PlayerConditionResolver implements Function<String, Object> {

    private final AxoDisplayPlugin plugin;
    private final Player target;
    /**
     * Immutable snapshot keyed by the full prefixed key, such as "viewer_permission:fly", exactly
     * as captureViewerValues stores it.
     */
    private final Map<String, Object> viewerValues;

    public PlayerConditionResolver(AxoDisplayPlugin plugin, Player target) {
        this(plugin, target, Map.of());
    }

    public PlayerConditionResolver(AxoDisplayPlugin plugin, Player target, Map<String, Object> viewerValues) {
        this.plugin = plugin;
        this.target = target;
        this.viewerValues = viewerValues == null ? Map.of() : Map.copyOf(viewerValues);
    }

    /**
     * Only keys starting with "viewer_permission:", "viewer_papi:" or "viewer." are evaluated
     * against the viewer; other keys are skipped. For example, "viewer.ping" stores the viewer's
     * ping under "viewer.ping", and "viewer_papi:name" parses "%name%" for the viewer.
     */
    public static Map<String, Object> captureViewerValues(AxoDisplayPlugin plugin, Player viewer, Set<String> references) {
        if (plugin == null || viewer == null || references == null || references.isEmpty()) {
            return Map.of();
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : references) {
            if (key == null) {
                continue;
            }
            if (key.startsWith("viewer_permission:")) {
                values.put(key, viewer.hasPermission(key.substring("viewer_permission:".length())));
            } else if (key.startsWith("viewer_papi:")) {
                String placeholderName = key.substring("viewer_papi:".length());
                values.put(key, plugin.getPlaceholderHook().parse(viewer, '%' + placeholderName + '%'));
            } else if (key.startsWith("viewer.")) {
                values.put(key, readPlayerValue(plugin, viewer, key.substring("viewer.".length())));
            }
        }
        return Map.copyOf(values);
    }

    @Override
    public Object apply(String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("axodisplay_condition:")) {
            // Resolves to false when there is no API implementation.
            return plugin.getApiImplementation() != null && plugin.getApiImplementation().evaluateCondition(key.substring("axodisplay_condition:".length()), target);
        }
        if (key.startsWith("permission:")) {
            // The plain "permission:" prefix and "target_permission:" both check the target, and
            // both give false when there is no target.
            return target != null && target.hasPermission(key.substring("permission:".length()));
        }
        if (key.startsWith("target_permission:")) {
            return target != null && target.hasPermission(key.substring("target_permission:".length()));
        }
        if (key.startsWith("viewer_permission:")) {
            // A viewer permission that was never captured counts as not granted.
            return viewerValues.getOrDefault(key, false);
        }
        if (key.startsWith("viewer_papi:")) {
            return viewerValues.get(key);
        }
        if (key.startsWith("viewer.")) {
            return viewerValues.get(key);
        }

        // An optional "target." or "player." prefix is stripped, so "target.health",
        // "player.health" and "health" all read the target's health.
        String property = key;
        if (property.startsWith("target.")) {
            property = property.substring("target.".length());
        } else if (property.startsWith("player.")) {
            property = property.substring("player.".length());
        }

        // This runs after every prefixed branch, so viewer and permission keys still resolve when
        // there is no target.
        if (target == null) {
            return null;
        }
        return readPlayerValue(plugin, target, property);
    }

    private static Object readPlayerValue(AxoDisplayPlugin plugin, Player subject, String property) {
        // Matching ignores case, so "PING" and "ping" are the same. Unknown names fall through to
        // placeholder handling.
        return switch (property.toLowerCase(Locale.ROOT)) {
            case "health" -> subject.getHealth();
            case "max_health", "maximum_health" -> maxHealth(subject);
            case "ping" -> subject.getPing();
            case "name" -> subject.getName();
            case "display_name" -> subject.getDisplayName();
            case "world" -> subject.getWorld().getName();
            case "gamemode", "game_mode" -> subject.getGameMode().name();
            case "sneaking", "sneak" -> subject.isSneaking();
            case "sprinting", "sprint" -> subject.isSprinting();
            case "flying" -> subject.isFlying();
            case "online" -> subject.isOnline();
            case "bedrock" -> plugin.getBedrockHook().isBedrockPlayer(subject);
            default -> resolvePlaceholder(plugin, subject, property);
        };
    }

    private static Object resolvePlaceholder(AxoDisplayPlugin plugin, Player subject, String property) {
        // A property that neither starts nor ends with '%' is returned as the literal string, so
        // "abc" yields "abc". A property with a '%' at either end, such as "%level%" or "%level",
        // goes to the placeholder hook.
        if (!property.startsWith("%") && !property.endsWith("%")) {
            return property;
        }
        return plugin.getPlaceholderHook().parse(subject, property);
    }

    private static double maxHealth(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to current health when the player has no max-health attribute.
        return attribute == null ? player.getHealth() : attribute.getValue();
    }
}
