// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player entity whose public field
// "connection" holds its play listener (read by AxoDisplay through reflection). Its Bukkit wrapper is
// the CraftPlayer built around it.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.bukkit.craftbukkit.entity.CraftEntity;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
    }

    @Override
    protected CraftEntity createBukkitEntity() {
        throw new IllegalStateException("El ServerPlayer aún no tiene CraftPlayer");
    }
}
