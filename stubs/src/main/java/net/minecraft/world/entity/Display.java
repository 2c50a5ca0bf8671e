// Stand-in for Minecraft's net.minecraft.world.entity.Display and its text/item/block subclasses: the
// display metadata slots at the vanilla indices (8-22 common, 23-27 per kind) with vanilla defaults.
// The Bukkit wrappers (CraftDisplay and subclasses) read and write these slots.
package net.minecraft.world.entity;

import net.kyori.adventure.text.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.level.Level;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftBlockDisplay;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItemDisplay;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    /**
     * Slot fields here lack the _ID suffix of vanilla's Mojang-mapped names (such as
     * DATA_SCALE_ID), so a lookup by the vanilla field name finds nothing in this stub.
     */
    public static final EntityDataAccessor<Integer> DATA_INTERPOLATION_DELAY = new EntityDataAccessor<>(8, EntityDataSerializers.INT, "interpolation_delay");
    public static final EntityDataAccessor<Integer> DATA_INTERPOLATION_DURATION = new EntityDataAccessor<>(9, EntityDataSerializers.INT, "interpolation_duration");
    public static final EntityDataAccessor<Integer> DATA_TELEPORT_DURATION = new EntityDataAccessor<>(10, EntityDataSerializers.INT, "teleport_duration");
    public static final EntityDataAccessor<Vector3f> DATA_TRANSLATION = new EntityDataAccessor<>(11, EntityDataSerializers.VECTOR3, "translation");
    public static final EntityDataAccessor<Vector3f> DATA_SCALE = new EntityDataAccessor<>(12, EntityDataSerializers.VECTOR3, "scale");
    public static final EntityDataAccessor<Quaternionf> DATA_LEFT_ROTATION = new EntityDataAccessor<>(13, EntityDataSerializers.QUATERNION, "left_rotation");
    public static final EntityDataAccessor<Quaternionf> DATA_RIGHT_ROTATION = new EntityDataAccessor<>(14, EntityDataSerializers.QUATERNION, "right_rotation");
    /** 0 FIXED, 1 VERTICAL, 2 HORIZONTAL, 3 CENTER. */
    public static final EntityDataAccessor<Byte> DATA_BILLBOARD = new EntityDataAccessor<>(15, EntityDataSerializers.BILLBOARD, "billboard");
    /** -1 none, else block << 4 | sky << 20. */
    public static final EntityDataAccessor<Integer> DATA_BRIGHTNESS = new EntityDataAccessor<>(16, EntityDataSerializers.BRIGHTNESS, "brightness");
    public static final EntityDataAccessor<Float> DATA_VIEW_RANGE = new EntityDataAccessor<>(17, EntityDataSerializers.FLOAT, "view_range");
    public static final EntityDataAccessor<Float> DATA_SHADOW_RADIUS = new EntityDataAccessor<>(18, EntityDataSerializers.FLOAT, "shadow_radius");
    public static final EntityDataAccessor<Float> DATA_SHADOW_STRENGTH = new EntityDataAccessor<>(19, EntityDataSerializers.FLOAT, "shadow_strength");
    public static final EntityDataAccessor<Float> DATA_WIDTH = new EntityDataAccessor<>(20, EntityDataSerializers.FLOAT, "width");
    public static final EntityDataAccessor<Float> DATA_HEIGHT = new EntityDataAccessor<>(21, EntityDataSerializers.FLOAT, "height");
    /** -1 none, else ARGB. */
    public static final EntityDataAccessor<Integer> DATA_GLOW_COLOR = new EntityDataAccessor<>(22, EntityDataSerializers.OPTIONAL_ARGB, "glow_color");

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        entityData.define(DATA_INTERPOLATION_DELAY, 0);
        entityData.define(DATA_INTERPOLATION_DURATION, 0);
        entityData.define(DATA_TELEPORT_DURATION, 0);
        entityData.define(DATA_TRANSLATION, new Vector3f());
        entityData.define(DATA_SCALE, new Vector3f(1F, 1F, 1F));
        entityData.define(DATA_LEFT_ROTATION, new Quaternionf());
        entityData.define(DATA_RIGHT_ROTATION, new Quaternionf());
        entityData.define(DATA_BILLBOARD, (byte) 0);
        entityData.define(DATA_BRIGHTNESS, -1);
        entityData.define(DATA_VIEW_RANGE, 1F);
        entityData.define(DATA_SHADOW_RADIUS, 0F);
        entityData.define(DATA_SHADOW_STRENGTH, 1F);
        entityData.define(DATA_WIDTH, 0F);
        entityData.define(DATA_HEIGHT, 0F);
        entityData.define(DATA_GLOW_COLOR, -1);
    }

    public static class TextDisplay extends Display {
        public static final EntityDataAccessor<Component> DATA_TEXT = new EntityDataAccessor<>(23, EntityDataSerializers.COMPONENT, "text");
        public static final EntityDataAccessor<Integer> DATA_LINE_WIDTH = new EntityDataAccessor<>(24, EntityDataSerializers.INT, "line_width");
        public static final EntityDataAccessor<Integer> DATA_BACKGROUND = new EntityDataAccessor<>(25, EntityDataSerializers.ARGB, "background");
        public static final EntityDataAccessor<Byte> DATA_TEXT_OPACITY = new EntityDataAccessor<>(26, EntityDataSerializers.BYTE, "text_opacity");
        /** 0x01 shadow, 0x02 see-through, 0x04 default background, 0x08 align left, 0x10 align right. */
        public static final EntityDataAccessor<Byte> DATA_STYLE_FLAGS = new EntityDataAccessor<>(27, EntityDataSerializers.BYTE, "style_flags");
        /**
         * Only two of vanilla's five style flag constants are declared; default background (0x04),
         * align left (0x08) and align right (0x10) have no constant here.
         */
        public static final int FLAG_SHADOW = 0x01;
        public static final int FLAG_SEE_THROUGH = 0x02;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
            // Holds an Adventure Component, where vanilla's slot holds Minecraft's own chat
            // Component.
            entityData.define(DATA_TEXT, Component.empty());
            entityData.define(DATA_LINE_WIDTH, 200);
            entityData.define(DATA_BACKGROUND, 0x40000000);
            entityData.define(DATA_TEXT_OPACITY, (byte) -1);
            entityData.define(DATA_STYLE_FLAGS, (byte) 0);
        }

        @Override
        protected CraftEntity createBukkitEntity() { return new CraftTextDisplay(this); }
    }

    public static class ItemDisplay extends Display {
        public static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK = new EntityDataAccessor<>(23, EntityDataSerializers.ITEM_STACK, "item");
        /** ItemDisplayTransform ordinal (0 NONE ... 8 FIXED). */
        public static final EntityDataAccessor<Byte> DATA_ITEM_DISPLAY = new EntityDataAccessor<>(24, EntityDataSerializers.BYTE, "item_display");

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
            // A Bukkit ItemStack of AIR, where vanilla's default is its own ItemStack.EMPTY.
            entityData.define(DATA_ITEM_STACK, new ItemStack(Material.AIR));
            entityData.define(DATA_ITEM_DISPLAY, (byte) 0);
        }

        @Override
        protected CraftEntity createBukkitEntity() { return new CraftItemDisplay(this); }
    }

    public static class BlockDisplay extends Display {
        public static final EntityDataAccessor<BlockData> DATA_BLOCK_STATE = new EntityDataAccessor<>(23, EntityDataSerializers.BLOCK_STATE, "block");

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
            // Bukkit BlockData for AIR, where vanilla starts with the air block's default
            // BlockState.
            entityData.define(DATA_BLOCK_STATE, CraftBlockData.fromMaterial(Material.AIR));
        }

        @Override
        protected CraftEntity createBukkitEntity() { return new CraftBlockDisplay(this); }
    }
}
