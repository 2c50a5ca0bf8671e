/*
 * Immutable snapshot of one player's display; a null layer list becomes an empty list, and any
 * other list is copied.
 */
package org.bralevan.axodisplay.api;

import java.util.List;
import java.util.UUID;

/** Snapshot returned to external plugins. */
public record DisplayInfo(UUID owner, boolean valid, List<String> layerIds) {
    public DisplayInfo {
        layerIds = List.copyOf(layerIds == null ? List.of() : layerIds);
    }
}
