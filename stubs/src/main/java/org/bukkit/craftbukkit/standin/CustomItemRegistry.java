// Part of the stand-ins for the custom-item plug-ins Nexo, Oraxen and ItemsAdder: the items one of
// them has made, by id. Each item is made the first time its id is used, of the material given,
// with its own custom model data (as those plug-ins number their items), and is recognised again
// by its material and meta.
package org.bukkit.craftbukkit.standin;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CustomItemRegistry {
    private final Map<String, ItemStack> items = new ConcurrentHashMap<>();
    private final int firstModelData;

    public CustomItemRegistry(int firstModelData) {
        this.firstModelData = firstModelData;
    }

    /** The item of this id, made now of that material if the id is new. */
    public synchronized ItemStack make(String id, Material material) {
        return items.computeIfAbsent(id, key -> {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            meta.setCustomModelData(firstModelData + items.size());
            item.setItemMeta(meta);
            return item;
        }).clone();
    }

    /** A copy of the item of this id; null when no item has it. */
    public ItemStack item(String id) {
        ItemStack item = items.get(id);
        return item == null ? null : item.clone();
    }

    /** The id of the item with the same material and meta; null for any other item. */
    public String id(ItemStack item) {
        if (item == null) return null;
        for (Map.Entry<String, ItemStack> entry : items.entrySet()) {
            ItemStack made = entry.getValue();
            if (made.getType() == item.getType() && Objects.equals(made.getItemMeta(), item.getItemMeta())) return entry.getKey();
        }
        return null;
    }

    public void clear() {
        items.clear();
    }
}
