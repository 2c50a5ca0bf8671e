/*
 * Immutable layer definition that API callers pass to addLayer. The compact constructor fills in
 * defaults and clamps values, and toTemplate converts the spec into the plugin's
 * DisplayLayerTemplate.
 */
package org.bralevan.axodisplay.api;

import java.util.List;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;

/** Immutable layer definition. */
public record DisplayLayerSpec(String id, Type type, List<String> lines, String material, int amount,
        double offsetX, double offsetY, double offsetZ, float scaleX, float scaleY, float scaleZ,
        float rotationX, float rotationY, float rotationZ, boolean visible) {

    /** Supported public API display layer categories. */
    public enum Type { TEXT, ITEM, BLOCK }

    public DisplayLayerSpec {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("id cannot be blank");
        if (type == null) type = Type.TEXT;
        lines = List.copyOf(lines == null ? List.of() : lines);
        material = material == null ? "" : material;
        // Amount is clamped to 1..99, so 0 becomes 1 and 150 becomes 99.
        amount = Math.max(1, Math.min(99, amount));
    }

    public static DisplayLayerSpec text(String id, List<String> lines) {
        // Text-only shortcut with zero offsets and rotations, unit scale, amount 1 and visible
        // set.
        return new DisplayLayerSpec(id, Type.TEXT, lines, "", 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, true);
    }

    DisplayLayerTemplate toTemplate() {
        // Package-private, so only code in this package converts specs. The type is mapped by
        // constant name, lines is passed twice, and the remaining styling fields get fixed values.
        return new DisplayLayerTemplate(id, DisplayLayerTemplate.Type.valueOf(type.name()),
                lines, lines, null, null, material, amount, offsetX, offsetY, offsetZ,
                scaleX, scaleY, scaleZ, rotationX, rotationY, rotationZ, "transparent", 255,
                false, false, "#FFFFFF", -1, 0, 0, visible, "", "", 1, "ALL");
    }
}
