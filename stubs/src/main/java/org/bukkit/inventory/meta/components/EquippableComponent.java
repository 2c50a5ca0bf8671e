// Stand-in for Bukkit's org.bukkit.inventory.meta.components.EquippableComponent: only the model key.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;

public interface EquippableComponent {
    /** Null when the item keeps its own model when worn. */
    NamespacedKey getModel();
}
