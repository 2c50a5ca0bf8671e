// Stand-in for Bukkit's org.bukkit.FluidCollisionMode: how ray traces treat fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
