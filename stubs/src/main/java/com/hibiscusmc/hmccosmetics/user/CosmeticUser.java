// Stand-in for HMCCosmetics' com.hibiscusmc.hmccosmetics.user.CosmeticUser: the cosmetic item a
// player wears in each slot (read by AxoDisplay, set by the HMCCosmetics stand-in's console line).
package com.hibiscusmc.hmccosmetics.user;

import com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

public class CosmeticUser {
    private final UUID uniqueId;
    private final Map<CosmeticSlot, ItemStack> items = new ConcurrentHashMap<>();

    public CosmeticUser(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The cosmetic item in that slot; null when the slot has no cosmetic. */
    public ItemStack getUserCosmeticItem(CosmeticSlot slot) {
        ItemStack item = items.get(slot);
        return item == null ? null : item.clone();
    }

    /** Puts a cosmetic item in the slot; null takes it off. */
    public void setCosmeticItem(CosmeticSlot slot, ItemStack item) {
        if (item == null) items.remove(slot);
        else items.put(slot, item.clone());
    }
}
