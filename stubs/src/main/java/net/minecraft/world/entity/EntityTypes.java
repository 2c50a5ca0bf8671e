// Stand-in for the net.minecraft.world.entity.EntityTypes holder AxoDisplay's 26.x backends name: the
// same constants as EntityType.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;

public final class EntityTypes {
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = EntityType.TEXT_DISPLAY;
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = EntityType.ITEM_DISPLAY;
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = EntityType.BLOCK_DISPLAY;
    public static final EntityType<ServerPlayer> PLAYER = EntityType.PLAYER;

    private EntityTypes() {
    }
}
