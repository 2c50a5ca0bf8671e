/*
 * Immutable description of one display layer whose canonical constructor repairs raw configuration
 * values instead of rejecting them; a blank id is the one case that throws. Lists and condition
 * maps become unmodifiable copies, numbers are clamped or replaced by defaults, and the platform
 * is reduced to ALL, JAVA or BEDROCK. A shorter constructor omits the platform and passes ALL.
 */
package org.bralevan.axodisplay.config;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public record DisplayLayerTemplate(
        String id,
        Type type,
        List<String> javaLines,
        List<String> bedrockLines,
        Map<Integer, String> javaLineConditions,
        Map<Integer, String> bedrockLineConditions,
        String material,
        int amount,
        double offsetX,
        double offsetY,
        double offsetZ,
        float scaleX,
        float scaleY,
        float scaleZ,
        float rotationX,
        float rotationY,
        float rotationZ,
        String color,
        int opacity,
        boolean shadow,
        boolean glowing,
        String glowColor,
        int brightness,
        int order,
        int priority,
        boolean visible,
        String condition,
        String animation,
        int updateIntervalTicks,
        String platform) {
    public enum Type { TEXT, ITEM, BLOCK }

    /**
     * Assignments run in order: javaLines is normalized first so that a null bedrockLines can copy
     * it, and the same holds for the two condition maps. List.copyOf and Map.copyOf reject null
     * elements, keys or values.
     */
    public DisplayLayerTemplate {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Layer id cannot be blank");
        }
        if (type == null) {
            type = Type.TEXT;
        }
        javaLines = List.copyOf(javaLines == null ? List.of() : javaLines);
        bedrockLines = List.copyOf(bedrockLines == null ? javaLines : bedrockLines);
        javaLineConditions = Map.copyOf(javaLineConditions == null ? Map.of() : javaLineConditions);
        bedrockLineConditions = Map.copyOf(bedrockLineConditions == null
                ? javaLineConditions
                : bedrockLineConditions);
        material = material == null ? "" : material;
        // Amount is held to 1..99, so 0 becomes 1 and 200 becomes 99.
        amount = Math.max(1, Math.min(99, amount));
        offsetX = finite(offsetX, 0.0D);
        offsetY = finite(offsetY, 0.0D);
        offsetZ = finite(offsetZ, 0.0D);
        // Scales must be finite and above zero; -2 or NaN becomes 1.
        scaleX = positive(scaleX, 1.0F);
        scaleY = positive(scaleY, 1.0F);
        scaleZ = positive(scaleZ, 1.0F);
        rotationX = finite(rotationX, 0.0F);
        rotationY = finite(rotationY, 0.0F);
        rotationZ = finite(rotationZ, 0.0F);
        color = color == null ? "transparent" : color;
        // Opacity is clamped to 0..255 and brightness to -1..15, so a brightness of 20 becomes 15.
        opacity = Math.clamp(opacity, 0, 255);
        glowColor = glowColor == null ? "#FFFFFF" : glowColor;
        brightness = Math.clamp(brightness, -1, 15);
        condition = condition == null ? "" : condition;
        animation = animation == null ? "" : animation;
        // At least one tick, so zero or negative intervals become 1.
        updateIntervalTicks = Math.max(1, updateIntervalTicks);
        platform = normalizePlatform(platform);
    }

    public DisplayLayerTemplate(
            String id,
            Type type,
            List<String> javaLines,
            List<String> bedrockLines,
            Map<Integer, String> javaLineConditions,
            Map<Integer, String> bedrockLineConditions,
            String material,
            int amount,
            double offsetX,
            double offsetY,
            double offsetZ,
            float scaleX,
            float scaleY,
            float scaleZ,
            float rotationX,
            float rotationY,
            float rotationZ,
            String color,
            int opacity,
            boolean shadow,
            boolean glowing,
            String glowColor,
            int brightness,
            int order,
            int priority,
            boolean visible,
            String condition,
            String animation,
            int updateIntervalTicks) {
        this(id, type, javaLines, bedrockLines, javaLineConditions, bedrockLineConditions,
                material, amount, offsetX, offsetY, offsetZ, scaleX, scaleY, scaleZ,
                rotationX, rotationY, rotationZ, color, opacity, shadow, glowing, glowColor,
                brightness, order, priority, visible, condition, animation, updateIntervalTicks,
                "ALL");
    }

    /**
     * Null, blank or unknown values give ALL; "bedrock " gives BEDROCK.
     */
    private static String normalizePlatform(String value) {
        if (value == null || value.isBlank()) {
            return "ALL";
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return normalized.equals("ALL") || normalized.equals("JAVA") || normalized.equals("BEDROCK")
                ? normalized
                : "ALL";
    }

    /**
     * Used for scales: rejects zero, negatives, NaN and infinities.
     */
    private static float positive(float value, float fallback) {
        return Float.isFinite(value) && value > 0.0F ? value : fallback;
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static float finite(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
