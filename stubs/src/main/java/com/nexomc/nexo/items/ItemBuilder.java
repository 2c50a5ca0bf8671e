// Stand-in for Nexo's com.nexomc.nexo.items.ItemBuilder: only build(), which AxoDisplay calls.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {
    private final ItemStack item;

    public ItemBuilder(ItemStack item) {
        this.item = item.clone();
    }

    public ItemStack build() {
        return item.clone();
    }
}
