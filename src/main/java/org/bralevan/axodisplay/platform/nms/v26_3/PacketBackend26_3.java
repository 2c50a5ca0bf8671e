/*
 * Implements `PacketBackend` for this server version by forwarding nearly every call to
 * `NmsPacketUtils`, and keeps no state of its own. `initialize` must run before `isAvailable` can
 * report true. Handles and packets cross the interface as `Object` and are type-checked here:
 * handles must be NMS `Display` instances and packets NMS `Packet` instances.
 */
package org.bralevan.axodisplay.platform.nms.v26_3;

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

public final class PacketBackend26_3 implements PacketBackend {

    @Override
    public void initialize(final Logger logger) {
        NmsPacketUtils.init(logger);
    }

    @Override
    public boolean isAvailable() {
        return NmsPacketUtils.isAvailable();
    }

    /**
     * Creates the entity, then sets its UUID and position, then reads its id and Bukkit wrapper
     * into the handle. It throws `IllegalArgumentException` for a non-`CraftWorld` world or a null
     * UUID.
     */
    @Override
    public VirtualDisplayHandle createVirtualDisplay(
            final World world,
            final UUID uuid,
            final double x,
            final double y,
            final double z) {
        final var handle = NmsPacketUtils.instantiateNmsTextDisplay(world);
        NmsPacketUtils.setVirtualEntityUuid(handle, uuid);
        NmsPacketUtils.setVirtualEntityPosition(handle, x, y, z);
        return new VirtualDisplayHandle(
                NmsPacketUtils.getVirtualEntityId(handle),
                handle,
                NmsPacketUtils.getBukkitWrapper(handle));
    }

    /**
     * Typed variant: the UUID is assigned inside `instantiateNmsDisplay` without a null check, and
     * the returned handle also records the layer type.
     */
    @Override
    public VirtualDisplayHandle createVirtualDisplay(
            final World world,
            final UUID uuid,
            final DisplayLayerTemplate.Type type,
            final double x,
            final double y,
            final double z) {
        @SuppressWarnings("null") final Display handle = NmsPacketUtils.instantiateNmsDisplay(world, uuid, type);
        NmsPacketUtils.setVirtualEntityPosition(handle, x, y, z);
        return new VirtualDisplayHandle(handle.getId(), handle, handle.getBukkitEntity(), type);
    }

    /**
     * Accepts any NMS `Display`, so handles from either `createVirtualDisplay` overload can be
     * moved.
     */
    @Override
    public void setVirtualDisplayPosition(final Object nativeDisplayHandle,
            final double x,
            final double y,
            final double z) {
        if (nativeDisplayHandle instanceof Display display) {
            NmsPacketUtils.setVirtualEntityPosition(display, x, y, z);
            return;
        }
        throw new IllegalArgumentException("El handle no pertenece al backend 26.3");
    }

    @Override
    public Object createPassengerPacket(final int vehicleId, final int[] passengerIds) {
        return NmsPacketUtils.createSetPassengersPacket(vehicleId, passengerIds);
    }

    @Override
    public Object createDestroyPacket(final int... entityIds) {
        return NmsPacketUtils.createRemoveEntitiesPacket(entityIds);
    }

    @Override
    public Object createSpawnPacket(
            final int entityId,
            final UUID uuid,
            final double x,
            final double y,
            final double z) {
        return NmsPacketUtils.createAddEntityPacket(entityId, uuid, x, y, z);
    }

    @Override
    public Object createSpawnPacket(
            final int entityId,
            final UUID uuid,
            final DisplayLayerTemplate.Type type,
            final double x,
            final double y,
            final double z) {
        return NmsPacketUtils.createAddEntityPacket(entityId, uuid, type, x, y, z);
    }

    /**
     * Because `display` is typed as `Display`, the `Display` overload of `createEntityDataPacket`
     * is used; handles that are not a `Display` throw `IllegalArgumentException`.
     */
    @Override
    public Object createMetadataPacket(final int entityId, final Object nativeDisplayHandle) {
        if (nativeDisplayHandle instanceof Display display) {
            return NmsPacketUtils.createEntityDataPacket(entityId, display);
        }
        throw new IllegalArgumentException("El handle no pertenece al backend 26.3");
    }

    /**
     * Non-packet objects yield false instead of throwing, matching the false-on-failure contract
     * of `sendPacket`.
     */
    @Override
    public boolean send(final Player viewer, final Object packet) {
        if (packet instanceof Packet<?> nmsPacket) {
            return NmsPacketUtils.sendPacket(viewer, nmsPacket);
        }
        return false;
    }

    /**
     * The returned channel may be inactive, or null when it cannot be reached.
     */
    @Override
    public Channel getChannel(final Player player) {
        return NmsPacketUtils.getNettyChannel(player);
    }

    @Override
    public boolean isPassengerPacket(final Object packet) {
        return NmsPacketUtils.isSetPassengersPacket(packet);
    }

    /**
     * Throws `IllegalArgumentException` unless the packet is a passengers packet; callers check
     * `isPassengerPacket` first.
     */
    @Override
    public int getVehicleId(final Object packet) {
        return NmsPacketUtils.getPassengersVehicleId(packet);
    }

    @Override
    public int[] getPassengerIds(final Object packet) {
        return NmsPacketUtils.getPassengerIds(packet);
    }

    @Override
    public boolean isRemoveEntitiesPacket(final Object packet) {
        return NmsPacketUtils.isRemoveEntitiesPacket(packet);
    }

    /**
     * Throws `IllegalArgumentException` for other packet types; the returned array is a fresh
     * copy.
     */
    @Override
    public int[] getRemovedEntityIds(final Object packet) {
        return NmsPacketUtils.getRemovedEntityIds(packet);
    }

    @Override
    public boolean isAddEntityPacket(final Object packet) {
        return NmsPacketUtils.isAddEntityPacket(packet);
    }

    @Override
    public int getAddEntityId(final Object packet) {
        return NmsPacketUtils.getAddEntityId(packet);
    }
}
