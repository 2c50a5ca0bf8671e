/*
 * Implements PacketBackend by delegating each call to NmsPacketUtils, so availability and packet
 * shapes come from there. Packets and native display handles cross the interface as Object.
 * Methods that need a concrete type check it and reject foreign handles with
 * IllegalArgumentException. initialize should run before the other calls, since isAvailable
 * reports only what init found.
 */
package org.bralevan.axodisplay.platform.nms.v26_1_2;

import io.netty.channel.Channel;

import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Display;

import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bralevan.axodisplay.packet.PacketBackend;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PacketBackend26_1_2 implements PacketBackend {

    @Override
    public void initialize(Logger logger) {
        NmsPacketUtils.init(logger);
    }

    @Override
    public boolean isAvailable() {
        return NmsPacketUtils.isAvailable();
    }

    /**
     * Order matters: the UUID and position are set on the fresh entity before its ID and Bukkit
     * wrapper are read into the handle. The same entity object is stored as the native handle that
     * later metadata and position calls expect.
     */
    @Override
    public VirtualDisplayHandle createVirtualDisplay(World world, UUID uuid, double x, double y, double z) {
        Display.TextDisplay nativeDisplay = NmsPacketUtils.instantiateNmsTextDisplay(world);
        NmsPacketUtils.setVirtualEntityUuid(nativeDisplay, uuid);
        NmsPacketUtils.setVirtualEntityPosition(nativeDisplay, x, y, z);
        return new VirtualDisplayHandle(
                NmsPacketUtils.getVirtualEntityId(nativeDisplay),
                nativeDisplay,
                NmsPacketUtils.getBukkitWrapper(nativeDisplay)
        );
    }

    @Override
    public void setVirtualDisplayPosition(Object nativeDisplayHandle, double x, double y, double z) {
        // Accepts only handles created by createVirtualDisplay of this backend; anything else
        // throws.
        if (!(nativeDisplayHandle instanceof Display.TextDisplay nativeDisplay)) {
            throw new IllegalArgumentException("El handle no pertenece al backend 26.1.2");
        }
        NmsPacketUtils.setVirtualEntityPosition(nativeDisplay, x, y, z);
    }

    @Override
    public Object createPassengerPacket(int vehicleId, int[] passengerIds) {
        return NmsPacketUtils.createSetPassengersPacket(vehicleId, passengerIds);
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
    public Object createMetadataPacket(int entityId, Object nativeDisplayHandle) {
        // Same handle check as setVirtualDisplayPosition, then packs the display's current entity
        // data under the given ID.
        if (!(nativeDisplayHandle instanceof Display.TextDisplay nativeDisplay)) {
            throw new IllegalArgumentException("El handle no pertenece al backend 26.1.2");
        }
        return NmsPacketUtils.createEntityDataPacket(entityId, nativeDisplay);
    }

    @Override
    public boolean send(Player viewer, Object packet) {
        // A non-NMS packet returns false without reaching NmsPacketUtils; otherwise the result of
        // sendPacket is returned.
        return packet instanceof Packet<?> nmsPacket
                && NmsPacketUtils.sendPacket(viewer, nmsPacket);
    }

    @Override
    public Channel getChannel(Player player) {
        return NmsPacketUtils.getNettyChannel(player);
    }

    @Override
    public boolean isPassengerPacket(Object packet) {
        return NmsPacketUtils.isSetPassengersPacket(packet);
    }

    @Override
    public int getVehicleId(Object packet) {
        // Throws IllegalArgumentException for anything that isPassengerPacket would reject, so
        // callers should test first.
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
        return NmsPacketUtils.getRemovedEntityIds(packet);
    }

    @Override
    public boolean isAddEntityPacket(Object packet) {
        return NmsPacketUtils.isAddEntityPacket(packet);
    }

    @Override
    public int getAddEntityId(Object packet) {
        return NmsPacketUtils.getAddEntityId(packet);
    }
}
