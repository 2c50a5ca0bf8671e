// Stand-in for Oraxen's io.th0rgal.oraxen.api.OraxenItems: only the members AxoDisplay calls, over
// the items the Oraxen stand-in has made.
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.craftbukkit.standin.OraxenStandIn;
import org.bukkit.inventory.ItemStack;

public final class OraxenItems {
    private OraxenItems() {
    }

    /** The Oraxen id of the item; null for an item Oraxen did not make. */
    public static String getIdByItem(ItemStack item) {
        return OraxenStandIn.ITEMS.id(item);
    }

    /** A builder of the item with this id; null for an unknown id. */
    public static ItemBuilder getItemById(String id) {
        ItemStack item = OraxenStandIn.ITEMS.item(id);
        return item == null ? null : new ItemBuilder(item);
    }
}
