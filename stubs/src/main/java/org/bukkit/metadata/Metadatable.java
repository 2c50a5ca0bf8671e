// Stand-in for Bukkit's org.bukkit.metadata.Metadatable: per-key metadata values, one per plug-in.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);
}
