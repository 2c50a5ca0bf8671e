// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the handle of a CraftWorld.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.CraftWorld;

public class ServerLevel extends Level {
    private final CraftWorld world;

    public ServerLevel(CraftWorld world) {
        this.world = world;
    }

    public CraftWorld getWorld() { return world; }
}
