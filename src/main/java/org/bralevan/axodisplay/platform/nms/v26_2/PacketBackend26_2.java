/*
 * Implements PacketBackend by delegating each call to NmsPacketUtils, passing native NMS objects
 * around as plain Object so callers need no internal classes. initialize must run before
 * isAvailable can report true. A created display is returned in a VirtualDisplayHandle together
 * with its ID and Bukkit wrapper. Its native object is later passed back to
 * setVirtualDisplayPosition and createMetadataPacket, which accept only Display instances and
 * throw IllegalArgumentException otherwise.
 */
package org.bralevan.axodisplay.platform.nms.v26_2;

import io.netty.channel.Channel;

import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Display;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bralevan.axodisplay.packet.PacketBackend;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Backend de paquetes para Paper 26.2 basado en las clases internas de Paperweight.
 */
public final class PacketBackend26_2 implements PacketBackend {

    @Override
    public void initialize(Logger logger) {
        NmsPacketUtils.init(logger);
    }

    @Override
    public boolean isAvailable() {
        return NmsPacketUtils.isAvailable();
    }

    @Override
    public VirtualDisplayHandle createVirtualDisplay(
            World world, UUID uuid, double x, double y, double z) {
        // The UUID and position are set before the ID and wrapper are read, so the handle
        // describes the display as configured.
        Display.TextDisplay nmsDisplay = NmsPacketUtils.instantiateNmsTextDisplay(world);
        NmsPacketUtils.setVirtualEntityUuid(nmsDisplay, uuid);
        NmsPacketUtils.setVirtualEntityPosition(nmsDisplay, x, y, z);
        return new VirtualDisplayHandle(
                NmsPacketUtils.getVirtualEntityId(nmsDisplay),
                nmsDisplay,
                NmsPacketUtils.getBukkitWrapper(nmsDisplay));
    }

    @Override
    public VirtualDisplayHandle createVirtualDisplay(
            World world, UUID uuid, DisplayLayerTemplate.Type type, double x, double y, double z) {
        // The UUID is set inside instantiateNmsDisplay, so only the position is applied here.
        Display nmsDisplay = NmsPacketUtils.instantiateNmsDisplay(world, uuid, type);
        NmsPacketUtils.setVirtualEntityPosition(nmsDisplay, x, y, z);
        return new VirtualDisplayHandle(
                nmsDisplay.getId(),
                nmsDisplay,
                nmsDisplay.getBukkitEntity(),
                type);
    }

    @Override
    public void setVirtualDisplayPosition(Object nativeDisplayHandle, double x, double y, double z) {
        // Accepts any Display subtype, so handles from either createVirtualDisplay overload work.
        if (nativeDisplayHandle instanceof Display nmsDisplay) {
            NmsPacketUtils.setVirtualEntityPosition(nmsDisplay, x, y, z);
            return;
        }
        throw new IllegalArgumentException("El handle no pertenece al backend 26.2");
    }

    @Override
    public Object createPassengerPacket(int vehicleEntityId, int[] passengerEntityIds) {
        return NmsPacketUtils.createSetPassengersPacket(vehicleEntityId, passengerEntityIds);
    }

    @Override
    public Object createDestroyPacket(int... entityIds) {
        return NmsPacketUtils.createRemoveEntitiesPacket(entityIds);
    }

    @Override
    public Object createSpawnPacket(int entityId, UUID uuid, double x, double y, double z) {
        return NmsPacketUtils.createAddEntityPacket(entityId, uuid, x, y, z);
    }

    @Override
    public Object createSpawnPacket(int entityId, UUID uuid, DisplayLayerTemplate.Type type, double x, double y, double z) {
        return NmsPacketUtils.createAddEntityPacket(entityId, uuid, type, x, y, z);
    }

    @Override
    public Object createMetadataPacket(int entityId, Object nativeDisplayHandle) {
        if (nativeDisplayHandle instanceof Display nmsDisplay) {
            return NmsPacketUtils.createEntityDataPacket(entityId, nmsDisplay);
        }
        throw new IllegalArgumentException("El handle no pertenece al backend 26.2");
    }

    @Override
    public boolean send(Player viewer, Object packet) {
        // Objects that are not NMS packets return false without reaching sendPacket, thanks to
        // short-circuit evaluation.
        return packet instanceof Packet<?> nmsPacket && NmsPacketUtils.sendPacket(viewer, nmsPacket);
    }

    @Override
    public Channel getChannel(Player player) {
        // Returns null when the player is offline or the reflective lookup fails.
        return NmsPacketUtils.getNettyChannel(player);
    }

    @Override
    public boolean isPassengerPacket(Object packet) {
        return NmsPacketUtils.isSetPassengersPacket(packet);
    }

    @Override
    public int getVehicleId(Object packet) {
        // Throws IllegalArgumentException for any other packet kind, so isPassengerPacket should
        // be checked first.
        return NmsPacketUtils.getPassengersVehicleId(packet);
    }

    @Override
    public int[] getPassengerIds(Object packet) {
        return NmsPacketUtils.getPassengerIds(packet);
    }

    @Override
    public boolean isRemoveEntitiesPacket(Object packet) {
        return NmsPacketUtils.isRemoveEntitiesPacket(packet);
    }

    @Override
    public int[] getRemovedEntityIds(Object packet) {
        // Throws for non-removal packets; isRemoveEntitiesPacket is the matching check.
        return NmsPacketUtils.getRemovedEntityIds(packet);
    }

    @Override
    public boolean isAddEntityPacket(Object packet) {
        return NmsPacketUtils.isAddEntityPacket(packet);
    }

    @Override
    public int getAddEntityId(Object packet) {
        // Throws for non-spawn packets; isAddEntityPacket is the matching check.
        return NmsPacketUtils.getAddEntityId(packet);
    }
}
