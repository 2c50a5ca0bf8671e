// Stand-in for CraftBukkit's CraftDisplay: the Bukkit Display API written into and read from the NMS
// display's metadata slots.
package org.bukkit.craftbukkit.entity;

import net.minecraft.network.syncher.SynchedEntityData;

import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;

public abstract class CraftDisplay extends CraftEntity implements Display {
    protected CraftDisplay(net.minecraft.world.entity.Display entity) {
        super(entity);
    }

    @Override
    public net.minecraft.world.entity.Display getHandle() { return (net.minecraft.world.entity.Display) entity; }

    protected SynchedEntityData data() { return entity.getEntityData(); }

    @Override
    public Transformation getTransformation() {
        return new Transformation(data().get(net.minecraft.world.entity.Display.DATA_TRANSLATION),
                data().get(net.minecraft.world.entity.Display.DATA_LEFT_ROTATION),
                data().get(net.minecraft.world.entity.Display.DATA_SCALE),
                data().get(net.minecraft.world.entity.Display.DATA_RIGHT_ROTATION));
    }

    @Override
    public void setTransformation(Transformation transformation) {
        if (transformation == null) throw new IllegalArgumentException("La transformación no puede ser null");
        data().set(net.minecraft.world.entity.Display.DATA_TRANSLATION, transformation.getTranslation());
        data().set(net.minecraft.world.entity.Display.DATA_LEFT_ROTATION, transformation.getLeftRotation());
        data().set(net.minecraft.world.entity.Display.DATA_SCALE, transformation.getScale());
        data().set(net.minecraft.world.entity.Display.DATA_RIGHT_ROTATION, transformation.getRightRotation());
    }

    @Override
    public void setInterpolationDuration(int duration) {
        data().set(net.minecraft.world.entity.Display.DATA_INTERPOLATION_DURATION, duration);
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        data().set(net.minecraft.world.entity.Display.DATA_INTERPOLATION_DELAY, ticks);
    }

    /** Clamped to 0..59 ticks, the range clients accept. */
    @Override
    public void setTeleportDuration(int duration) {
        // Out-of-range durations are clamped here, while CraftBukkit rejects any value outside
        // 0..59 with an IllegalArgumentException.
        data().set(net.minecraft.world.entity.Display.DATA_TELEPORT_DURATION, Math.clamp(duration, 0, 59));
    }

    @Override
    public void setViewRange(float range) { data().set(net.minecraft.world.entity.Display.DATA_VIEW_RANGE, range); }

    @Override
    public void setShadowRadius(float radius) { data().set(net.minecraft.world.entity.Display.DATA_SHADOW_RADIUS, radius); }

    @Override
    public void setShadowStrength(float strength) { data().set(net.minecraft.world.entity.Display.DATA_SHADOW_STRENGTH, strength); }

    @Override
    public void setBillboard(Billboard billboard) {
        if (billboard == null) throw new IllegalArgumentException("El billboard no puede ser null");
        data().set(net.minecraft.world.entity.Display.DATA_BILLBOARD, (byte) billboard.ordinal());
    }

    /** Null removes the override (-1). */
    @Override
    public void setGlowColorOverride(Color color) {
        data().set(net.minecraft.world.entity.Display.DATA_GLOW_COLOR, color == null ? -1 : color.asARGB());
    }

    @Override
    public Brightness getBrightness() {
        int packed = data().get(net.minecraft.world.entity.Display.DATA_BRIGHTNESS);
        return packed == -1 ? null : new Brightness((packed >> 4) & 0xF, (packed >> 20) & 0xF);
    }

    /** Packed as block << 4 | sky << 20; null removes the override (-1). */
    @Override
    public void setBrightness(Brightness brightness) {
        data().set(net.minecraft.world.entity.Display.DATA_BRIGHTNESS,
                brightness == null ? -1 : brightness.getBlockLight() << 4 | brightness.getSkyLight() << 20);
    }
}
