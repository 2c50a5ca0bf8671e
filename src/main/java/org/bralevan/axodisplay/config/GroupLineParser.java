/*
 * Converts a raw YAML list into display lines plus a map of per-line conditions keyed by each
 * line's index. Entries may be plain strings or maps holding text and an optional condition;
 * anything else is reported and dropped.
 */
package org.bralevan.axodisplay.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

public final class GroupLineParser {
    private GroupLineParser() {
    }

    public static ParsedLines parse(Object raw, String label,
                                    BiPredicate<Integer, String> conditionValidator,
                                    Consumer<String> warningSink) {
        // Anything but a list, null included, gives empty results without a warning.
        if (!(raw instanceof List<?> entries)) {
            return new ParsedLines(List.of(), Map.of());
        }
        List<String> lines = new ArrayList<>(entries.size());
        Map<Integer, String> conditions = new LinkedHashMap<>();
        for (Object entry : entries) {
            if (entry instanceof String text) {
                lines.add(text);
                continue;
            }
            if (entry instanceof Map<?, ?> mapping) {
                // English keys win when present. Because containsKey is checked, a text key
                // holding null does not fall back to texto, and the entry is dropped.
                Object textValue = mapping.containsKey("text")
                        ? mapping.get("text")
                        : mapping.get("texto");
                if (textValue instanceof String mappedText) {
                    // The index comes from lines, not entries, so dropped entries don't shift it.
                    // For [{condition: x}, "a", {text: b, condition: y}] the lines are [a, b] and
                    // y sits at index 1.
                    int lineIndex = lines.size();
                    lines.add(mappedText);
                    Object conditionValue = mapping.containsKey("condition")
                            ? mapping.get("condition")
                            : mapping.get("condicion");
                    // Blank conditions store nothing. A failing condition is stored as false, so
                    // the line is kept.
                    if (conditionValue instanceof String condition && !condition.isBlank()) {
                        boolean valid = conditionValidator.test(lineIndex, condition);
                        conditions.put(lineIndex, valid ? condition : "false");
                    }
                } else {
                    // Warnings show lines.size(), which is the index the next kept line will get.
                    warningSink.accept("Línea sin texto ignorada en "
                            + label + "[" + lines.size() + "].");
                }
            } else {
                warningSink.accept("Formato de línea no compatible en "
                        + label + "[" + lines.size() + "].");
            }
        }
        return new ParsedLines(List.copyOf(lines), Map.copyOf(conditions));
    }

    public record ParsedLines(List<String> lines, Map<Integer, String> conditions) {
        /**
         * Null parts become empty, and both are copied as unmodifiable collections.
         */
        public ParsedLines {
            lines = List.copyOf(lines == null ? List.of() : lines);
            conditions = Map.copyOf(conditions == null ? Map.of() : conditions);
        }
    }
}
