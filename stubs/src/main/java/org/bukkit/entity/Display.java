// Stand-in for Bukkit's org.bukkit.entity.Display: the common display-entity properties AxoDisplay sets
// and reads. Implemented by CraftDisplay over the NMS metadata.
package org.bukkit.entity;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/**
 * Unlike Bukkit's Display, this stub declares mostly setters; Bukkit's matching getters, such as
 * getViewRange or getBillboard, are absent.
 */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setBillboard(Billboard billboard);

    void setGlowColorOverride(Color color);

    /** Null when none is set. */
    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** Block and sky light, each 0..15. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("blockLight fuera de 0..15: " + blockLight);
            if (skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("skyLight fuera de 0..15: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }

        public int getSkyLight() { return skyLight; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness other && other.blockLight == blockLight && other.skyLight == skyLight;
        }

        @Override
        public int hashCode() { return Objects.hash(blockLight, skyLight); }

        @Override
        public String toString() { return "Brightness{block=" + blockLight + ",sky=" + skyLight + "}"; }
    }
}
