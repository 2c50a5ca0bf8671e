/*
 * Holds one display layer's appearance settings, read from a configuration section: item model
 * sources, display transform, billboard, background, see-through and glow animation. parse checks
 * the raw value types, fills in defaults for absent keys and builds the record. The compact
 * constructor then validates combinations and formats, so every instance, DEFAULT included, passes
 * the same checks. Bad input surfaces as an IllegalArgumentException.
 */
package org.bralevan.axodisplay.config;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;

public record LayerAppearance(
        Integer customModelData,
        String itemModel,
        String nexoId,
        String oraxenId,
        String itemsAdderId,
        String texture,
        ItemDisplay.ItemDisplayTransform itemMode,
        Display.Billboard billboard,
        String background,
        boolean seeThrough,
        String glowType,
        String glowRef,
        List<String> glowColors,
        double glowSpeed,
        int glowInterval
) {
    /**
     * Also returned when the section is missing; its single white color and "fixed" glow type pass
     * every constructor check.
     */
    public static final LayerAppearance DEFAULT = new LayerAppearance(
            null, "", "", "", "", "", ItemDisplay.ItemDisplayTransform.FIXED,
            Display.Billboard.FIXED, "transparent", false, "fixed", "", List.of("#FFFFFF"), 1, 2);

    public LayerAppearance {
        // Copying first leaves the record with an unmodifiable list that the caller can't change,
        // and List.copyOf rejects null elements.
        glowColors = List.copyOf(glowColors);
        if (customModelData != null && customModelData < 0) throw new IllegalArgumentException("custom-model-data must be >= 0");
        // These two settings are mutually exclusive, and a blank itemModel counts as unset, so
        // custom model data 5 with "minecraft:stone" fails.
        if (customModelData != null && !itemModel.isBlank()) throw new IllegalArgumentException("Use custom-model-data OR item-model");
        if (!itemModel.isBlank() && !itemModel.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid namespaced item-model");
        if (!Double.isFinite(glowSpeed) || glowSpeed < 0) throw new IllegalArgumentException("glow.speed must be finite and >= 0");
        if (glowInterval < 1) throw new IllegalArgumentException("glow.interval-ticks must be >= 1");
        if (!List.of("fixed", "rainbow", "gradient", "reference").contains(glowType)) throw new IllegalArgumentException("Unknown glow.type");
        // A gradient needs two endpoints, so ["#FF0000"] fails and ["#FF0000", "#0000FF"] passes.
        if (glowType.equals("gradient") && glowColors.size() < 2) throw new IllegalArgumentException("Glow gradient requires at least two colors");
        for (String color : glowColors) if (!color.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Glow colors require #RRGGBB");
    }

    public static LayerAppearance parse(ConfigurationSection s) {
        if (s == null) return DEFAULT;
        // Types are checked up front so that a non-integer or non-number value is rejected instead
        // of being read through the lenient typed getters below.
        if (s.contains("custom-model-data") && !(s.get("custom-model-data") instanceof Integer)) throw new IllegalArgumentException("custom-model-data requires an integer");
        if (s.contains("glow.speed") && !(s.get("glow.speed") instanceof Number)) throw new IllegalArgumentException("glow.speed requires a number");
        if (s.contains("glow.interval-ticks") && !(s.get("glow.interval-ticks") instanceof Integer)) throw new IllegalArgumentException("glow.interval-ticks requires an integer");
        // Mode names are uppercased to match the enum constants, and the glow type is lowercased
        // to match the constructor's allowed names. A glow.colors list takes precedence over a
        // single glow.color, which is wrapped in a one-element list.
        return new LayerAppearance(
                s.contains("custom-model-data") ? s.getInt("custom-model-data") : null,
                s.getString("item-model", ""),
                s.getString("nexo-id", ""), s.getString("oraxen-id", ""), s.getString("itemsadder-id", ""),
                s.getString("texture", ""),
                ItemDisplay.ItemDisplayTransform.valueOf(s.getString("item-display-mode", "FIXED").toUpperCase(Locale.ROOT)),
                Display.Billboard.valueOf(s.getString("billboard", "FIXED").toUpperCase(Locale.ROOT)),
                s.getString("background-color", "transparent"), s.getBoolean("see-through", false),
                s.getString("glow.type", "fixed").toLowerCase(Locale.ROOT),
                s.getString("glow.ref", ""),
                s.contains("glow.colors") ? s.getStringList("glow.colors") : List.of(s.getString("glow.color", "#FFFFFF")),
                s.getDouble("glow.speed", 1), s.getInt("glow.interval-ticks", 2));
    }
}
