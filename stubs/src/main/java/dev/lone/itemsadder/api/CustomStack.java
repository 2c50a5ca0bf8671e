// Stand-in for ItemsAdder's dev.lone.itemsadder.api.CustomStack: only the members AxoDisplay calls,
// over the items the ItemsAdder stand-in has made.
package dev.lone.itemsadder.api;

import org.bukkit.craftbukkit.standin.ItemsAdderStandIn;
import org.bukkit.inventory.ItemStack;

public class CustomStack {
    private final String namespacedId;
    private final ItemStack itemStack;

    private CustomStack(String namespacedId, ItemStack itemStack) {
        this.namespacedId = namespacedId;
        this.itemStack = itemStack;
    }

    /** The custom item this stack is; null for an item ItemsAdder did not make. */
    public static CustomStack byItemStack(ItemStack item) {
        String id = ItemsAdderStandIn.ITEMS.id(item);
        return id == null ? null : new CustomStack(id, item.clone());
    }

    /** The custom item with this "namespace:id"; null for an unknown one. */
    public static CustomStack getInstance(String namespacedId) {
        ItemStack item = ItemsAdderStandIn.ITEMS.item(namespacedId);
        return item == null ? null : new CustomStack(namespacedId, item);
    }

    public String getNamespacedID() {
        return namespacedId;
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
