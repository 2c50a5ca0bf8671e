// Stand-in for Bukkit's org.bukkit.Material: a set of common blocks and items, each knowing whether it
// is a block, an item and air, and its stack size; matchMaterial as the callers use it.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR(Form.BLOCK),
    CAVE_AIR(Form.BLOCK_ONLY),
    VOID_AIR(Form.BLOCK_ONLY),
    STONE(Form.BLOCK),
    GRANITE(Form.BLOCK),
    DIORITE(Form.BLOCK),
    ANDESITE(Form.BLOCK),
    DEEPSLATE(Form.BLOCK),
    GRASS_BLOCK(Form.BLOCK),
    DIRT(Form.BLOCK),
    COBBLESTONE(Form.BLOCK),
    BEDROCK(Form.BLOCK),
    SAND(Form.BLOCK),
    GRAVEL(Form.BLOCK),
    OAK_LOG(Form.BLOCK),
    OAK_PLANKS(Form.BLOCK),
    SPRUCE_PLANKS(Form.BLOCK),
    BIRCH_PLANKS(Form.BLOCK),
    OAK_LEAVES(Form.BLOCK),
    OAK_STAIRS(Form.BLOCK),
    OAK_SLAB(Form.BLOCK),
    OAK_FENCE(Form.BLOCK),
    GLASS(Form.BLOCK),
    WHITE_WOOL(Form.BLOCK),
    RED_WOOL(Form.BLOCK),
    GOLD_BLOCK(Form.BLOCK),
    IRON_BLOCK(Form.BLOCK),
    DIAMOND_BLOCK(Form.BLOCK),
    EMERALD_BLOCK(Form.BLOCK),
    AMETHYST_BLOCK(Form.BLOCK),
    OBSIDIAN(Form.BLOCK),
    TNT(Form.BLOCK),
    BOOKSHELF(Form.BLOCK),
    GLOWSTONE(Form.BLOCK),
    SEA_LANTERN(Form.BLOCK),
    BEACON(Form.BLOCK),
    CHEST(Form.BLOCK),
    CRAFTING_TABLE(Form.BLOCK),
    FURNACE(Form.BLOCK),
    CARVED_PUMPKIN(Form.BLOCK),
    JACK_O_LANTERN(Form.BLOCK),
    BARRIER(Form.BLOCK),
    TORCH(Form.BLOCK),
    WALL_TORCH(Form.BLOCK_ONLY),
    OAK_SIGN(Form.BLOCK, 16),
    OAK_WALL_SIGN(Form.BLOCK_ONLY),
    PLAYER_HEAD(Form.BLOCK),
    PLAYER_WALL_HEAD(Form.BLOCK_ONLY),
    WATER(Form.BLOCK_ONLY),
    LAVA(Form.BLOCK_ONLY),
    DIAMOND(Form.ITEM),
    EMERALD(Form.ITEM),
    GOLD_INGOT(Form.ITEM),
    IRON_INGOT(Form.ITEM),
    STICK(Form.ITEM),
    FEATHER(Form.ITEM),
    PAPER(Form.ITEM),
    BOOK(Form.ITEM),
    APPLE(Form.ITEM),
    GOLDEN_APPLE(Form.ITEM),
    BREAD(Form.ITEM),
    NETHER_STAR(Form.ITEM),
    BLAZE_ROD(Form.ITEM),
    COMPASS(Form.ITEM),
    CLOCK(Form.ITEM),
    NAME_TAG(Form.ITEM),
    ENDER_PEARL(Form.ITEM, 16),
    SNOWBALL(Form.ITEM, 16),
    TOTEM_OF_UNDYING(Form.ITEM, 1),
    DIAMOND_SWORD(Form.ITEM, 1),
    IRON_SWORD(Form.ITEM, 1),
    GOLDEN_SWORD(Form.ITEM, 1),
    NETHERITE_SWORD(Form.ITEM, 1),
    DIAMOND_PICKAXE(Form.ITEM, 1),
    BOW(Form.ITEM, 1),
    TRIDENT(Form.ITEM, 1),
    SHIELD(Form.ITEM, 1),
    ELYTRA(Form.ITEM, 1),
    LEATHER_HELMET(Form.ITEM, 1),
    CHAINMAIL_HELMET(Form.ITEM, 1),
    IRON_HELMET(Form.ITEM, 1),
    GOLDEN_HELMET(Form.ITEM, 1),
    DIAMOND_HELMET(Form.ITEM, 1),
    NETHERITE_HELMET(Form.ITEM, 1),
    TURTLE_HELMET(Form.ITEM, 1),
    DIAMOND_CHESTPLATE(Form.ITEM, 1);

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

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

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
