// Stand-in for Bukkit's org.bukkit.block.data.BlockData: a block type with its state properties.
// Implemented by CraftBlockData; equal when material and properties are equal.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** "minecraft:oak_stairs[facing=north]" form. */
    String getAsString();

    BlockData clone();
}
