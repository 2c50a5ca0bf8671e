/*
 * Turns one configuration subsection of a group into a sorted, immutable list of display layers.
 * parse walks each child section and resolves its type. It reads the Java and Bedrock line lists
 * through GroupLineParser, using a validator that receives a full per-line path. It then builds a
 * DisplayLayerTemplate, whose constructor clamps and normalizes the raw values. Unknown types and
 * failing conditions are reported to the warning consumer and then skipped or neutralized, so one
 * bad layer does not drop the others; usesId checks a parsed list for a layer id.
 */
package org.bralevan.axodisplay.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

public final class DisplayLayerParser {
    private DisplayLayerParser() {
    }

    /**
     * Convenience overload that accepts every condition expression.
     */
    public static List<DisplayLayerTemplate> parse(ConfigurationSection group, String path,
                                                   Consumer<String> warning) {
        return parse(group, path, (conditionPath, expression) -> true, warning);
    }

    public static List<DisplayLayerTemplate> parse(ConfigurationSection group, String path,
                                                   BiPredicate<String, String> conditionValidator,
                                                   Consumer<String> warning) {
        // A null group, or a path that is not a section, yields an empty immutable list, so
        // callers can test isEmpty() and try another key.
        ConfigurationSection section = group == null ? null : group.getConfigurationSection(path);
        if (section == null) {
            return List.of();
        }
        // Null callbacks are swapped for no-ops here so the loop below never has to check them.
        Consumer<String> warningSink = warning == null ? message -> { } : warning;
        BiPredicate<String, String> validator = conditionValidator == null
                ? (conditionPath, expression) -> true
                : conditionValidator;
        List<DisplayLayerTemplate> layers = new ArrayList<>();
        // getKeys(false) gives only direct children. Each key becomes the layer id, and children
        // that are plain values rather than sections are skipped silently.
        for (String id : section.getKeys(false)) {
            ConfigurationSection layer = section.getConfigurationSection(id);
            if (layer == null) {
                continue;
            }
            DisplayLayerTemplate.Type type;
            // A missing type defaults to TEXT, and the name is trimmed and upper-cased, so " item
            // " resolves to ITEM. An unknown name makes valueOf throw, and the layer is skipped
            // with a warning.
            try {
                type = DisplayLayerTemplate.Type.valueOf(
                        layer.getString("type", "TEXT").trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException | NullPointerException invalidType) {
                warningSink.accept("Tipo de display desconocido ('" + layer.getString("type", "TEXT")
                        + "') en " + path + "." + id + ".type; capa omitida.");
                continue;
            }
            String label = path + "." + id;
            // The line-level validator is wrapped so it reports a full path such as
            // displayGroups.hat.lines.java[2].condition instead of a bare index.
            GroupLineParser.ParsedLines javaParsed = GroupLineParser.parse(
                    layer.get("lines.java"), label + ".lines.java",
                    (lineIndex, expression) -> validator.test(
                            label + ".lines.java[" + lineIndex + "].condition", expression),
                    warningSink);
            GroupLineParser.ParsedLines bedrock = GroupLineParser.parse(
                    layer.get("lines.bedrock"), label + ".lines.bedrock",
                    (lineIndex, expression) -> validator.test(
                            label + ".lines.bedrock[" + lineIndex + "].condition", expression),
                    warningSink);
            // With no Bedrock lines, the whole Java result is reused, conditions included, so line
            // indexes and their conditions stay paired.
            if (bedrock.lines().isEmpty()) {
                bedrock = javaParsed;
            }
            String condition = layer.getString("condition", "");
            // A non-blank condition that fails validation is replaced by the literal false, so the
            // layer stays loaded. A blank condition means no condition.
            if (!condition.isBlank() && !validator.test(label + ".condition", condition)) {
                condition = "false";
            }
            // Each scale axis falls back to the uniform scale key, then to 1: with scale: 2 and
            // scale.y: 3 the result is (2, 3, 2). Range checks happen in the record constructor,
            // not here.
            DisplayLayerTemplate template = new DisplayLayerTemplate(
                    id,
                    type,
                    javaParsed.lines(),
                    bedrock.lines(),
                    javaParsed.conditions(),
                    bedrock.conditions(),
                    layer.getString("material", ""),
                    layer.getInt("amount", 1),
                    layer.getDouble("offset.x", 0.0D),
                    layer.getDouble("offset.y", 0.0D),
                    layer.getDouble("offset.z", 0.0D),
                    (float) layer.getDouble("scale.x", layer.getDouble("scale", 1.0D)),
                    (float) layer.getDouble("scale.y", layer.getDouble("scale", 1.0D)),
                    (float) layer.getDouble("scale.z", layer.getDouble("scale", 1.0D)),
                    (float) layer.getDouble("rotation.x", 0.0D),
                    (float) layer.getDouble("rotation.y", 0.0D),
                    (float) layer.getDouble("rotation.z", 0.0D),
                    layer.getString("color", "transparent"),
                    layer.getInt("opacity", 255),
                    layer.getBoolean("shadow", false),
                    layer.getBoolean("glow.enabled", false),
                    layer.getString("glow.color", "#FFFFFF"),
                    layer.getInt("brightness", -1),
                    layer.getInt("order", 0),
                    layer.getInt("priority", 0),
                    layer.getBoolean("visible", true),
                    condition,
                    layer.getString("animation", ""),
                    layer.getInt("update-interval-ticks", 1),
                    layer.getString("platform", "ALL"));
            // The record normalizes the platform, so comparing its value with the raw trimmed text
            // detects replaced values: "pc" becomes ALL and warns, while " java " becomes JAVA
            // without a warning.
            String configuredPlatform = layer.getString("platform", "ALL").trim();
            if (!template.platform().equalsIgnoreCase(configuredPlatform)
                    && !configuredPlatform.isBlank()) {
                warningSink.accept("Plataforma inválida ('" + configuredPlatform + "') en "
                        + label + ".platform; se usará ALL.");
            }
            // Non-TEXT layers whose platform is ALL or BEDROCK only trigger a warning; the layer
            // is still added.
            if (template.type() != DisplayLayerTemplate.Type.TEXT
                    && !template.platform().equals("JAVA")) {
                warningSink.accept("Geyser no representa " + template.type() + " en " + label
                        + "; la capa se omitirá para observadores Bedrock. Usa una capa TEXT con "
                        + "platform: BEDROCK para mostrar una alternativa.");
            }
            layers.add(template);
        }
        // Layers are sorted by order ascending, then priority descending, then id. A layer with
        // order -1 comes first, and among order 0 layers a priority 5 layer precedes a priority 1
        // layer.
        layers.sort(Comparator.comparingInt(DisplayLayerTemplate::order)
                .thenComparing(Comparator.comparingInt(DisplayLayerTemplate::priority).reversed())
                .thenComparing(DisplayLayerTemplate::id));
        return List.copyOf(layers);
    }

    /**
     * Case-insensitive id lookup; a null list or id gives false.
     */
    public static boolean usesId(List<DisplayLayerTemplate> layers, String id) {
        if (layers == null || id == null) {
            return false;
        }
        return layers.stream().anyMatch(layer -> layer.id().equalsIgnoreCase(id));
    }
}
