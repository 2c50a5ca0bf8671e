// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: material, amount and meta; getItemMeta hands
// out a copy that only takes effect through setItemMeta, as in Bukkit.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private CraftItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; null for air, which has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : CraftItemMeta.forMaterial(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        CraftItemMeta given = (CraftItemMeta) itemMeta;
        meta = given == null || given.isEmpty() ? null : given.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.type == type && other.amount == amount && Objects.equals(other.meta, meta);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    /** "DIAMOND x 1", followed by the meta when it has any. */
    @Override
    public String toString() {
        return type + " x " + amount + (meta == null || meta.isEmpty() ? "" : " " + meta);
    }
}
