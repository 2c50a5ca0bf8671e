// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: only the helmet slot AxoDisplay reads.
package org.bukkit.inventory;

public interface PlayerInventory {
    /** Null when the slot is empty. */
    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}
