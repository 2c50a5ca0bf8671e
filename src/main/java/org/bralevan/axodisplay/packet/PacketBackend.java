/*
 * Defines what a version-specific backend provides: a startup check, creation and positioning of
 * virtual displays, construction of spawn, metadata, passenger and removal packets, sending to a
 * player, access to the player's Netty channel, and reading entity ids out of packets. The
 * type-aware overloads handle only TEXT, by delegating to the plain methods. The inspection
 * defaults report no match, so a backend need not override them.
 */
package org.bralevan.axodisplay.packet;

import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axodisplay.model.VirtualDisplayHandle;

/** Contrato entre el plugin y la implementación de paquetes de una versión concreta. */
public interface PacketBackend {
    /**
     * PacketUtils.init calls this once, before isAvailable, and keeps the backend only when
     * isAvailable then returns true.
     */
    void initialize(Logger logger);
    boolean isAvailable();

    VirtualDisplayHandle createVirtualDisplay(org.bukkit.World world, UUID entityUuid,
                                              double x, double y, double z);
    default VirtualDisplayHandle createVirtualDisplay(org.bukkit.World world, UUID entityUuid,
                                                      org.bralevan.axodisplay.config.DisplayLayerTemplate.Type type,
                                                      double x, double y, double z) {
        // Any other layer type is refused with UnsupportedOperationException unless a backend
        // overrides this method.
        if (type != org.bralevan.axodisplay.config.DisplayLayerTemplate.Type.TEXT) {
            throw new UnsupportedOperationException("El backend no crea displays " + type);
        }
        return createVirtualDisplay(world, entityUuid, x, y, z);
    }
    void setVirtualDisplayPosition(Object nativeDisplayHandle, double x, double y, double z);

    Object createPassengerPacket(int vehicleId, int[] passengerIds);
    Object createDestroyPacket(int... entityIds);
    Object createSpawnPacket(int entityId, UUID entityUuid, double x, double y, double z);
    default Object createSpawnPacket(int entityId, UUID entityUuid,
                                     org.bralevan.axodisplay.config.DisplayLayerTemplate.Type type,
                                     double x, double y, double z) {
        if (type != org.bralevan.axodisplay.config.DisplayLayerTemplate.Type.TEXT) {
            throw new UnsupportedOperationException("El backend no crea paquetes spawn " + type);
        }
        return createSpawnPacket(entityId, entityUuid, x, y, z);
    }
    Object createMetadataPacket(int entityId, Object nativeDisplayHandle);

    boolean send(org.bukkit.entity.Player player, Object packet);
    io.netty.channel.Channel getChannel(org.bukkit.entity.Player player);

    boolean isPassengerPacket(Object packet);
    int getVehicleId(Object packet);
    int[] getPassengerIds(Object packet);
    /**
     * These defaults return false, an empty array or -1, so a backend without overrides never
     * claims to recognise a packet.
     */
    default boolean isRemoveEntitiesPacket(Object packet) { return false; }
    default int[] getRemovedEntityIds(Object packet) { return new int[0]; }
    default boolean isAddEntityPacket(Object packet) { return false; }
    default int getAddEntityId(Object packet) { return -1; }
}
