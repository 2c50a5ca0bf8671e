// Stand-in for Minecraft's net.minecraft.world.level.Level: the NMS side of a world.
package net.minecraft.world.level;

public abstract class Level {
}
