// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: the entity types the stand-in spawns,
// each printed by its short id ("text_display").
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;

public final class EntityType<T extends Entity> {
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("text_display");
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display");
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display");
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("player");

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
