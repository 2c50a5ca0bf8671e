// Stand-in for Bukkit's org.bukkit.potion.PotionEffectType: only the effect type AxoDisplay checks.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    /**
     * Bukkit defines every effect; this stub only invisibility.
     */
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
