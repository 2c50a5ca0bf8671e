// Stand-in for CraftBukkit's CraftMetaItem: custom model data, item model and equippable component.
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;

public class CraftItemMeta implements ItemMeta {
    private Integer customModelData;
    private NamespacedKey itemModel;
    private CraftEquippableComponent equippable;

    /** Empty meta of the right kind for the material (skull meta for player heads). */
    public static CraftItemMeta forMaterial(Material material) {
        // Only player heads get a special meta; Bukkit's item factory also picks matching metas
        // for other materials, such as potions or leather armour.
        return material == Material.PLAYER_HEAD ? new CraftSkullMeta() : new CraftItemMeta();
    }

    @Override
    public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("Sin custom model data");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) { customModelData = data; }

    @Override
    public boolean hasItemModel() { return itemModel != null; }

    @Override
    public NamespacedKey getItemModel() { return itemModel; }

    @Override
    public void setItemModel(NamespacedKey itemModel) { this.itemModel = itemModel; }

    @Override
    public boolean hasEquippable() { return equippable != null; }

    @Override
    public EquippableComponent getEquippable() {
        return equippable == null ? new CraftEquippableComponent() : new CraftEquippableComponent(equippable);
    }

    public boolean isEmpty() { return customModelData == null && itemModel == null && equippable == null; }

    @Override
    public CraftItemMeta clone() {
        try {
            CraftItemMeta copy = (CraftItemMeta) super.clone();
            if (equippable != null) copy.equippable = new CraftEquippableComponent(equippable);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof CraftItemMeta other
                && Objects.equals(other.customModelData, customModelData) && Objects.equals(other.itemModel, itemModel)
                && Objects.equals(other.equippable, equippable);
    }

    @Override
    public int hashCode() { return Objects.hash(customModelData, itemModel, equippable); }

    @Override
    public String toString() {
        return "{custom-model-data=" + customModelData + ",item-model=" + itemModel + "," + equippable + "}";
    }
}
