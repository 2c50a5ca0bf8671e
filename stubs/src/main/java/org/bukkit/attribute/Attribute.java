// Stand-in for Bukkit's org.bukkit.attribute.Attribute: only the attribute AxoDisplay reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
