// Stand-in for Bukkit's org.bukkit.World: only the members AxoDisplay calls. Implemented by CraftWorld.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();

    UUID getUID();

    int getMinHeight();

    /** Exclusive upper bound of block heights. */
    int getMaxHeight();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Block getBlockAt(int x, int y, int z);
}
