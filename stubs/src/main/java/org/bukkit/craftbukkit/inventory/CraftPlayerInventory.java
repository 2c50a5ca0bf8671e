// Stand-in for CraftBukkit's CraftInventoryPlayer: only the helmet slot.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds only a helmet, and getHelmet hands back a copy, so editing it leaves the slot unchanged;
 * CraftBukkit hands back a mirror of the slot's item.
 */
public class CraftPlayerInventory implements PlayerInventory {
    private volatile ItemStack helmet;

    @Override
    public ItemStack getHelmet() { return helmet == null ? null : helmet.clone(); }

    @Override
    public void setHelmet(ItemStack helmet) { this.helmet = helmet == null ? null : helmet.clone(); }
}
