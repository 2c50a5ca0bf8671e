/*
 * Immutable set of text display options, together with the Bukkit transformation that carries its
 * vertical offset and scale. The shorter constructor derives that transformation from yOffset and
 * scale. withAdditionalYOffset returns a shifted copy, and defaultSettings gives the fallback
 * values.
 */
package org.bralevan.axodisplay.model;

import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public record DisplaySettings(
    float yOffset,
    float scale,
    float viewRange,
    Display.Billboard billboard,
    boolean textShadow,
    boolean seeThrough,
    int lineWidth,
    Color backgroundColor,
    Transformation transformation
) {

    public DisplaySettings(
        float yOffset,
        float scale,
        float viewRange,
        Display.Billboard billboard,
        boolean textShadow,
        boolean seeThrough,
        int lineWidth,
        Color backgroundColor
    ) {
        // The derived transformation has translation (0, yOffset, 0), uniform scale and identity
        // rotations. For example, yOffset 0.25 and scale 1 give translation (0, 0.25, 0) and scale
        // (1, 1, 1).
        this(
            yOffset,
            scale,
            viewRange,
            billboard,
            textShadow,
            seeThrough,
            lineWidth,
            backgroundColor,
            new Transformation(new Vector3f(0, yOffset, 0), new AxisAngle4f(), new Vector3f(scale, scale, scale), new AxisAngle4f())
        );
    }

    public DisplaySettings withAdditionalYOffset(final float additionalYOffset) {
        // A non-finite or zero offset returns this same instance unchanged.
        if (!Float.isFinite(additionalYOffset) || additionalYOffset == 0f) return this;
        // The translation is edited on a new vector, so the existing transformation is not changed
        // in place.
        final Vector3f translation = new Vector3f(this.transformation.getTranslation());
        translation.y += additionalYOffset;
        // If the sum overflows to infinity, the original settings are kept.
        if (!Float.isFinite(translation.y)) return this;
        // The yOffset field and the translation y move together; x, z, rotations and scale are
        // carried over.
        return new DisplaySettings(this.yOffset + additionalYOffset, this.scale, this.viewRange, this.billboard,
                this.textShadow, this.seeThrough, this.lineWidth, this.backgroundColor,
                new Transformation(translation, this.transformation.getLeftRotation(),
                        this.transformation.getScale(), this.transformation.getRightRotation()));
    }

    public static DisplaySettings defaultSettings() {
        // The background is ARGB with alpha 0, which makes it fully transparent.
        return new DisplaySettings(
            0.25f,
            1.0f,
            0.5f,
            Display.Billboard.CENTER,
            true,
            false,
            1000,
            Color.fromARGB(0, 0, 0, 0)
        );
    }
}
