// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: only the item-model properties AxoDisplay
// reads and writes. Implemented by CraftItemMeta.
package org.bukkit.inventory.meta;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.EquippableComponent;

public interface ItemMeta extends Cloneable {
    boolean hasCustomModelData();

    /** IllegalStateException when there is none. */
    int getCustomModelData();

    /** Null clears it. */
    void setCustomModelData(Integer data);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    boolean hasEquippable();

    /** A copy of the equippable component, an empty one when there is none. */
    EquippableComponent getEquippable();

    ItemMeta clone();
}
