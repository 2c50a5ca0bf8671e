// Stand-in for Bukkit's org.bukkit.attribute.AttributeInstance: an attribute's base and final value
// (no modifiers in the stand-in, so both are equal).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
