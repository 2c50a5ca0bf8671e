// Stand-in for Bukkit's org.bukkit.metadata.MetadataValue: a value one plug-in attached to a Metadatable.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    /** Booleans as they are, "true" strings, non-zero numbers; false otherwise. */
    boolean asBoolean();

    String asString();

    Plugin getOwningPlugin();
}
