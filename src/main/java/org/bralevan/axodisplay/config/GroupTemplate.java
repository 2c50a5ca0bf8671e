/*
 * Immutable group description holding display lines per platform, conditions and display layers.
 * The two shorter constructors fill the missing parts with an empty condition, empty condition
 * maps and no layers.
 */
package org.bralevan.axodisplay.config;

import java.util.List;
import java.util.Map;

public record GroupTemplate(
        String name,
        int priority,
        String permission,
        String backgroundColor,
        List<String> javaLines,
        List<String> bedrockLines,
        String condition,
        Map<Integer, String> javaLineConditions,
        Map<Integer, String> bedrockLineConditions,
        List<DisplayLayerTemplate> displayLayers) {

    public GroupTemplate(String name, int priority, String permission,
                         String backgroundColor, List<String> javaLines,
                         List<String> bedrockLines) {
        this(name, priority, permission, backgroundColor, javaLines, bedrockLines,
                "", Map.of(), Map.of(), List.of());
    }

    public GroupTemplate(String name, int priority, String permission,
                         String backgroundColor, List<String> javaLines,
                         List<String> bedrockLines, String condition,
                         Map<Integer, String> javaLineConditions,
                         Map<Integer, String> bedrockLineConditions) {
        this(name, priority, permission, backgroundColor, javaLines, bedrockLines,
                condition, javaLineConditions, bedrockLineConditions, List.of());
    }

    /**
     * Nulls become empty values and collections are copied as unmodifiable. Unlike
     * DisplayLayerTemplate, a null bedrockLines becomes empty rather than copying javaLines.
     */
    public GroupTemplate {
        javaLines = List.copyOf(javaLines == null ? List.of() : javaLines);
        bedrockLines = List.copyOf(bedrockLines == null ? List.of() : bedrockLines);
        condition = condition == null ? "" : condition;
        javaLineConditions = Map.copyOf(javaLineConditions == null ? Map.of() : javaLineConditions);
        bedrockLineConditions = Map.copyOf(bedrockLineConditions == null ? Map.of() : bedrockLineConditions);
        displayLayers = List.copyOf(displayLayers == null ? List.of() : displayLayers);
    }
}
