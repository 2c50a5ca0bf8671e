// Stand-in for Bukkit's org.bukkit.metadata.FixedMetadataValue: a fixed metadata value, so that
// stand-in plug-ins (vanish) can mark players.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.intValue() != 0;
        return value instanceof String text && Boolean.parseBoolean(text);
    }

    @Override
    public String asString() { return value == null ? "" : value.toString(); }

    @Override
    public Plugin getOwningPlugin() { return owningPlugin; }

    @Override
    public String toString() { return String.valueOf(value); }
}
