// Stand-in for Bukkit's org.bukkit.util.Transformation: translation, left rotation, scale, right rotation
// of a display entity. Getters hand out copies.
package org.bukkit.util;

import java.util.Objects;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * A null part throws NullPointerException here, where Bukkit checks with Preconditions and
     * throws IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(Objects.requireNonNull(translation, "translation"));
        this.leftRotation = new Quaternionf(Objects.requireNonNull(leftRotation, "leftRotation"));
        this.scale = new Vector3f(Objects.requireNonNull(scale, "scale"));
        this.rightRotation = new Quaternionf(Objects.requireNonNull(rightRotation, "rightRotation"));
    }

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    public Vector3f getTranslation() { return new Vector3f(translation); }

    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }

    public Vector3f getScale() { return new Vector3f(scale); }

    public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation other && translation.equals(other.translation)
                && leftRotation.equals(other.leftRotation) && scale.equals(other.scale)
                && rightRotation.equals(other.rightRotation);
    }

    @Override
    public int hashCode() { return Objects.hash(translation, leftRotation, scale, rightRotation); }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation.x + "," + translation.y + "," + translation.z
                + " left=" + leftRotation.x + "," + leftRotation.y + "," + leftRotation.z + "," + leftRotation.w
                + " scale=" + scale.x + "," + scale.y + "," + scale.z
                + " right=" + rightRotation.x + "," + rightRotation.y + "," + rightRotation.z + "," + rightRotation.w + "}";
    }
}
