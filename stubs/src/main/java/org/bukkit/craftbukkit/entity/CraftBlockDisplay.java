// Stand-in for CraftBukkit's CraftBlockDisplay: the shown block state in the NMS block display's metadata.
package org.bukkit.craftbukkit.entity;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

public class CraftBlockDisplay extends CraftDisplay implements BlockDisplay {
    public CraftBlockDisplay(net.minecraft.world.entity.Display.BlockDisplay entity) {
        super(entity);
    }

    @Override
    public net.minecraft.world.entity.Display.BlockDisplay getHandle() { return (net.minecraft.world.entity.Display.BlockDisplay) entity; }

    /**
     * Keeps the Bukkit BlockData itself in the slot, while CraftBukkit converts it to and from an
     * NMS block state.
     */
    @Override
    public BlockData getBlock() { return data().get(net.minecraft.world.entity.Display.BlockDisplay.DATA_BLOCK_STATE); }

    @Override
    public void setBlock(BlockData block) {
        if (block == null) throw new IllegalArgumentException("El bloque no puede ser null");
        data().set(net.minecraft.world.entity.Display.BlockDisplay.DATA_BLOCK_STATE, block);
    }
}
