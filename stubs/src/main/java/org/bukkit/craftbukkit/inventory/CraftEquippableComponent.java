// Stand-in for CraftBukkit's CraftEquippableComponent: a model key.
package org.bukkit.craftbukkit.inventory;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.EquippableComponent;

/**
 * Holds only the model key; Bukkit's component also keeps slot, sounds and more.
 */
public class CraftEquippableComponent implements EquippableComponent {
    private NamespacedKey model;

    public CraftEquippableComponent() {
    }

    public CraftEquippableComponent(EquippableComponent source) {
        this.model = source.getModel();
    }

    @Override
    public NamespacedKey getModel() { return model; }

    @Override
    public boolean equals(Object o) { return o instanceof CraftEquippableComponent other && Objects.equals(other.model, model); }

    @Override
    public int hashCode() { return Objects.hashCode(model); }

    @Override
    public String toString() { return "equippable{model=" + model + "}"; }
}
