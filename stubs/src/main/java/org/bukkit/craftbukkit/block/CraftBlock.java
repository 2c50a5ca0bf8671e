// Stand-in for CraftBukkit's CraftBlock: a position in a CraftWorld whose type lives in the world.
// Solid blocks are full cubes; air, fluids, torches, signs and heads are passable.
package org.bukkit.craftbukkit.block;

import java.util.Objects;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Material getType() { return world.getBlockType(x, y, z); }

    @Override
    public boolean isPassable() {
        Material type = getType();
        return type.isAir() || switch (type) {
            case WATER, LAVA, TORCH, WALL_TORCH, OAK_SIGN, OAK_WALL_SIGN -> true;
            default -> false;
        };
    }

    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Material type = getType();
        boolean fluid = type == Material.WATER || type == Material.LAVA;
        if (type.isAir() || fluid && fluidCollisionMode == FluidCollisionMode.NEVER) return null;
        // Every non-air block, torches and signs included, is hit-tested as a full unit cube, and
        // fluids under SOURCE_ONLY count as under ALWAYS; CraftBukkit uses the block's own shape
        // and checks for a source state.
        RayTraceResult hit = new BoundingBox(x, y, z, x + 1, y + 1, z + 1).rayTrace(start.toVector(), direction, maxDistance);
        return hit == null ? null : new RayTraceResult(hit.getHitPosition(), this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getUID(), x, y, z); }

    @Override
    public String toString() { return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
