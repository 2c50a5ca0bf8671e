// Stand-in for CraftBukkit's CraftWorld: an empty world (every block air until set, every chunk
// loaded) backed by a stand-in ServerLevel reached through getHandle().
package org.bukkit.craftbukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;

public class CraftWorld implements World {
    private record BlockPos(int x, int y, int z) {}

    private final String name;
    private final UUID uid;
    private final ServerLevel handle;
    private final Map<BlockPos, Material> blocks = new ConcurrentHashMap<>();

    public CraftWorld(String name, UUID uid) {
        this.name = name;
        this.uid = uid;
        this.handle = new ServerLevel(this);
    }

    public ServerLevel getHandle() { return handle; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    /**
     * Both heights are fixed here, -64 and 320, whatever the world; in CraftBukkit they come from
     * the world's dimension type, so a nether or custom world reports other bounds.
     */
    @Override
    public int getMinHeight() { return -64; }

    @Override
    public int getMaxHeight() { return 320; }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    /** Type stored at a position; air where nothing was set. */
    public Material getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(new BlockPos(x, y, z), Material.AIR);
    }

    public void setBlockType(int x, int y, int z, Material type) {
        if (type == null || type.isAir()) blocks.remove(new BlockPos(x, y, z));
        else blocks.put(new BlockPos(x, y, z), type);
    }

    @Override
    public String toString() { return "CraftWorld{name=" + name + "}"; }
}
