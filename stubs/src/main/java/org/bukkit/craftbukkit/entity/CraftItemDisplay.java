// Stand-in for CraftBukkit's CraftItemDisplay: the shown item in the NMS item display's metadata.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class CraftItemDisplay extends CraftDisplay implements ItemDisplay {
    public CraftItemDisplay(net.minecraft.world.entity.Display.ItemDisplay entity) {
        super(entity);
    }

    @Override
    public net.minecraft.world.entity.Display.ItemDisplay getHandle() { return (net.minecraft.world.entity.Display.ItemDisplay) entity; }

    /** A copy of the shown item. */
    @Override
    public ItemStack getItemStack() { return data().get(net.minecraft.world.entity.Display.ItemDisplay.DATA_ITEM_STACK); }

    /** Null shows nothing (air). */
    @Override
    public void setItemStack(ItemStack item) {
        data().set(net.minecraft.world.entity.Display.ItemDisplay.DATA_ITEM_STACK, item == null ? new ItemStack(Material.AIR) : item);
    }
}
