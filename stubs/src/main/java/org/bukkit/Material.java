// Stand-in for Bukkit's org.bukkit.Material: a set of common blocks and items, each knowing whether it
// is a block, an item and air, and its stack size; matchMaterial as the callers use it.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR(Form.BLOCK),
    STONE(Form.BLOCK),
    OAK_STAIRS(Form.BLOCK),
    TORCH(Form.BLOCK),
    WALL_TORCH(Form.BLOCK_ONLY),
    OAK_SIGN(Form.BLOCK, 16),
    OAK_WALL_SIGN(Form.BLOCK_ONLY),
    PLAYER_HEAD(Form.BLOCK),
    WATER(Form.BLOCK_ONLY),
    LAVA(Form.BLOCK_ONLY),
    DIAMOND(Form.ITEM),
    PAPER(Form.ITEM),
    DIAMOND_SWORD(Form.ITEM, 1),
    GOLDEN_HELMET(Form.ITEM, 1),
    DIAMOND_HELMET(Form.ITEM, 1);

    private enum Form { BLOCK, BLOCK_ONLY, ITEM }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final Form form;
    private final int maxStackSize;

    Material(Form form) {
        this(form, 64);
    }

    Material(Form form, int maxStackSize) {
        this.form = form;
        this.maxStackSize = form == Form.BLOCK_ONLY ? 0 : maxStackSize;
    }

    public boolean isBlock() { return form != Form.ITEM; }

    public boolean isItem() { return form != Form.BLOCK_ONLY; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStackSize; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /**
     * Case-insensitive, accepts a "minecraft:" prefix; spaces become '_' and other non-word characters
     * are dropped, so "oak_stairs[facing=north]" matches nothing. Null when unknown.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
