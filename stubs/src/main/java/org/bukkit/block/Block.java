// Stand-in for Bukkit's org.bukkit.block.Block: only the members AxoDisplay calls, plus type and
// coordinates. Implemented by CraftBlock.
package org.bukkit.block;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    /** True when entities can walk through it (air and the other non-solid blocks). */
    boolean isPassable();

    /** Ray trace against this block's shape (a full cube for solid blocks), or null. */
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode);
}
