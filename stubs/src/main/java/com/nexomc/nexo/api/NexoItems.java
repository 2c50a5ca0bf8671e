// Stand-in for Nexo's com.nexomc.nexo.api.NexoItems: only the members AxoDisplay calls, over the
// items the Nexo stand-in has made.
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.craftbukkit.standin.NexoStandIn;
import org.bukkit.inventory.ItemStack;

public final class NexoItems {
    private NexoItems() {
    }

    /** The Nexo id of the item; null for an item Nexo did not make. */
    public static String idFromItem(ItemStack item) {
        return NexoStandIn.ITEMS.id(item);
    }

    /** A builder of the item with this id; null for an unknown id. */
    public static ItemBuilder itemFromId(String id) {
        ItemStack item = NexoStandIn.ITEMS.item(id);
        return item == null ? null : new ItemBuilder(item);
    }
}
