// Stand-in for CraftBukkit's CraftAttributeInstance: a base value without modifiers.
package org.bukkit.craftbukkit.attribute;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class CraftAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private volatile double baseValue;

    public CraftAttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    @Override
    public Attribute getAttribute() { return attribute; }

    @Override
    public double getBaseValue() { return baseValue; }

    @Override
    public void setBaseValue(double value) { baseValue = value; }

    /**
     * Paper applies the attribute's modifiers to the base value; this stub returns the base value
     * unchanged.
     */
    @Override
    public double getValue() { return baseValue; }
}
