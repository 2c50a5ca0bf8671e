/*
 * Builds client-bound spawn, metadata, passenger and removal packets for virtual text displays,
 * sends them to players and reads IDs back out of such packets. init runs validatePacketFactories
 * once, building every packet kind from sample IDs and a throwaway display in the first loaded
 * world. Any failure there leaves isAvailable false. A display from instantiateNmsTextDisplay is
 * given a UUID and position, and its ID and entity data then feed createAddEntityPacket and
 * createEntityDataPacket. sendPacket and getNettyChannel reach the player's Netty channel through
 * fields looked up by name, while the entity type and the entity-data pack method are resolved on
 * first use and cached in static fields.
 */
package org.bralevan.axodisplay.platform.nms.v26_1_2;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.Vec3;

import org.bralevan.axodisplay.util.ReflectionAccess;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/**
 * Holds only static state shared by every caller; the private constructor prevents instances.
 */
@SuppressWarnings("deprecation")
public final class NmsPacketUtils {

    /**
     * Set on the first init call before validation runs, so a failed init is never retried and
     * available stays false.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static Logger logger;

    /**
     * Thirty seconds in nanoseconds (30 × 1,000,000,000), the minimum gap between two send-failure
     * warnings.
     */
    private static final long SEND_FAILURE_LOG_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * System.nanoTime of the last logged send failure; 0 means nothing has been logged yet.
     */
    private static final AtomicLong LAST_SEND_FAILURE_LOG_NANOS = new AtomicLong();

    private static Object textDisplayType;
    /**
     * cachedPackMethod is written before packMethodResolved becomes true, and both are volatile,
     * so a thread that sees the flag also sees the method, or null when no candidate existed.
     */
    private static volatile Method cachedPackMethod;
    private static volatile boolean packMethodResolved;
    /**
     * Reads the static TEXT_DISPLAY field from EntityType, falling back to EntityTypes, and caches
     * the first hit. The result is cast unchecked to whatever type the caller expects. If neither
     * class has the field, it throws IllegalStateException.
     */
    private static <T> T getTextDisplayType() {
        if (textDisplayType != null) {
            return (T) textDisplayType;
        }

        try {
            Class<?> entityTypeClass = Class.forName("net.minecraft.world.entity.EntityType");
            Field f = entityTypeClass.getField("TEXT_DISPLAY");
            textDisplayType = f.get(null);
            return (T) textDisplayType;
        } catch (Throwable ignored) {
        }

        try {
            Class<?> entityTypesClass = Class.forName("net.minecraft.world.entity.EntityTypes");
            Field f = entityTypesClass.getField("TEXT_DISPLAY");
            textDisplayType = f.get(null);
            return (T) textDisplayType;
        } catch (Throwable t) {
            throw new IllegalStateException("No se encontró la entidad TEXT_DISPLAY en Minecraft 26.2");
        }
    }

    private NmsPacketUtils() {
    }

    // Llamar una vez al cargar el plugin
    public static synchronized void init(Logger log) {
        // synchronized together with the flag means only the first call validates; later calls
        // return at once, whatever the first outcome was.
        if (initialized) {
            return;
        }
        initialized = true;
        logger = log;

        try {
            validatePacketFactories();

            available = true;

            log.info("[AxoDisplay] Sistema NMS Paperweight inicializado correctamente.");

        } catch (Exception | LinkageError e) {
            // LinkageError is caught with the exceptions, so a class or member missing on this
            // server marks the backend unavailable instead of escaping init.
            available = false;

            log.log(
                    Level.WARNING,
                    "[AxoDisplay] Error crítico inicializando backend NMS ("
                            + e.getClass().getSimpleName()
                            + "): "
                            + e.getMessage(),
                    e
            );
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Exercises every factory and display helper once and throws on the first mismatch. init turns
     * any throw into available = false.
     */
    private static void validatePacketFactories() {
        final int vehicleId = 1_800_000_001;
        final int[] passengerIds = {1_800_000_002, 1_800_000_003};
        final ClientboundSetPassengersPacket passengersPacket =
                createSetPassengersPacket(vehicleId, passengerIds);
        // The packet is decoded from bytes written by createSetPassengersPacket, so reading back
        // different IDs means the codec layout does not match.
        if (passengersPacket.getVehicle() != vehicleId
                || !Arrays.equals(passengersPacket.getPassengers(), passengerIds)) {
            throw new IllegalStateException("ClientboundSetPassengersPacket no conserva sus IDs");
        }
        createRemoveEntitiesPacket(1_800_000_004);

        // Building a display needs a world, so with no loaded world validation fails and the
        // backend stays unavailable.
        if (Bukkit.getWorlds().isEmpty()) {
            throw new IllegalStateException("No hay un mundo disponible para validar TextDisplay NMS");
        }
        final Display.TextDisplay display = instantiateNmsTextDisplay(Bukkit.getWorlds().getFirst());
        final UUID displayUuid = UUID.randomUUID();
        setVirtualEntityUuid(display, displayUuid);
        setVirtualEntityPosition(display, 0.0D, 0.0D, 0.0D);
        final int entityId = getVirtualEntityId(display);
        // Confirms setVirtualEntityUuid actually changed the UUID the entity reports.
        if (!displayUuid.equals(display.getUUID())) {
            throw new IllegalStateException("El TextDisplay NMS no conserva su UUID virtual");
        }
        getBukkitWrapper(display);
        createAddEntityPacket(entityId, displayUuid, 0.0D, 0.0D, 0.0D);
        createEntityDataPacket(entityId, display);
    }

    /**
     * Returns false instead of throwing when the viewer is null or offline, the packet is null,
     * any link of the connection chain is null, the channel is inactive, or sending throws. true
     * only means the listener's send call returned normally.
     */
    public static boolean sendPacket(Player viewer, Packet<?> packet) {
        if (viewer == null || !viewer.isOnline() || packet == null) {
            return false;
        }

        try {

            CraftPlayer craftPlayer = (CraftPlayer) viewer;

            Object serverPlayer = craftPlayer.getHandle();

            // Chain walked by field name: the player handle's connection, then that object's
            // connection, then its Netty channel.
            Object listener = readField(serverPlayer, "connection");
            if (listener == null) {
                return false;
            }

            Object network = readField(listener, "connection");
            if (network == null) {
                return false;
            }

            Channel channel = (Channel) readField(network, "channel");
            if (channel == null || !channel.isActive()) {
                return false;
            }

            // send is looked up on the listener's runtime class with a Packet parameter, so the
            // packet goes through the listener rather than being written to the channel directly.
            Method send = ReflectionAccess.method(listener.getClass(), "send", Packet.class);
            send.invoke(listener, packet);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // A reflective call wraps the real error in InvocationTargetException; unwrapping it
            // makes the warning name the underlying cause.
            Throwable cause = e instanceof InvocationTargetException ite
                    && ite.getCause() != null ? ite.getCause() : e;
            long now = System.nanoTime();
            long previous = LAST_SEND_FAILURE_LOG_NANOS.get();
            // Warns at most once per thirty seconds. For example, failures at 0 s, 10 s and 31 s
            // log only at 0 s and 31 s. compareAndSet lets just one of several racing threads
            // claim a window.
            if (logger != null
                    && (previous == 0L || now - previous >= SEND_FAILURE_LOG_INTERVAL_NANOS)
                    && LAST_SEND_FAILURE_LOG_NANOS.compareAndSet(previous, now)) {
                logger.warning("[AxoDisplay] Error enviando paquete a " + viewer.getName()
                        + " (" + cause.getClass().getSimpleName() + "): " + cause.getMessage());
            }
            return false;
        }
    }

    /**
     * Uses the same field chain as sendPacket but skips the isActive check, so an inactive channel
     * is still returned; a missing link or any failure gives null.
     */
    public static Channel getNettyChannel(Player player) {
        if (player == null || !player.isOnline()) {
            return null;
        }
        try {

            CraftPlayer craftPlayer = (CraftPlayer) player;

            Object serverPlayer = craftPlayer.getHandle();

            Object listener = readField(serverPlayer, "connection");
            Object network = listener == null ? null : readField(listener, "connection");
            return network == null ? null : (Channel) readField(network, "channel");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The field is looked up on the owner's runtime class, not on a declared type.
     */
    private static Object readField(Object owner, String name) throws ReflectiveOperationException {
        return ReflectionAccess.field(owner.getClass(), name).get(owner);
    }


    /**
     * Writes the vehicle ID as a VarInt and the passengers as a VarInt array, then decodes them
     * through the packet's own STREAM_CODEC. The packet is therefore built from its wire format. A
     * null array becomes an empty passenger list.
     */
    public static ClientboundSetPassengersPacket createSetPassengersPacket(int vehicleId, int[] passengerIds) {
        final int[] safePassengerIds = passengerIds == null ? new int[0] : passengerIds.clone();
        final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.writeVarInt(vehicleId);
            buffer.writeVarIntArray(safePassengerIds);
            return ClientboundSetPassengersPacket.STREAM_CODEC.decode(buffer);
        } finally {
            // Released in finally so the buffer is freed whether decoding succeeds or throws.
            buffer.release();
        }
    }

    public static ClientboundRemoveEntitiesPacket createRemoveEntitiesPacket(int... entityIds) {
        // null becomes an empty array, and the clone keeps later edits to the caller's array from
        // reaching the packet.
        final int[] safeEntityIds = entityIds == null ? new int[0] : entityIds.clone();
        return new ClientboundRemoveEntitiesPacket(safeEntityIds);
    }

    /**
     * Always spawns a TEXT_DISPLAY with zero pitch, yaw and head yaw, data 0 and no velocity.
     * validatePacketFactories passes the ID read from the display through getVirtualEntityId.
     */
    public static ClientboundAddEntityPacket createAddEntityPacket(int entityId, UUID uuid, double x, double y, double z) {
        return new ClientboundAddEntityPacket(entityId, uuid, x, y, z, 0f, 0f, getTextDisplayType(), 0, Vec3.ZERO, 0.0);
    }

    public static ClientboundSetEntityDataPacket createEntityDataPacket(int entityId, Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }
        return new ClientboundSetEntityDataPacket(entityId, allMetadataValues(nmsEntityHandle));
    }

    /**
     * Double-checked lookup. Candidates are tried in the listed order, and the first public no-arg
     * method found is cached for every later call. Only the class of the first entityData passed
     * is ever examined.
     */
    private static Method getPackMethod(Object entityData) {
        if (packMethodResolved) {
            return cachedPackMethod;
        }

        synchronized (NmsPacketUtils.class) {
            if (packMethodResolved) {
                return cachedPackMethod;
            }

            Class<?> clazz = entityData.getClass();
            String[] candidates = {"packAll", "getNonDefaultValues", "packDirty"};
            for (String name : candidates) {
                try {
                    Method m = clazz.getMethod(name);
                    cachedPackMethod = m;
                    packMethodResolved = true;
                    return m;
                } catch (NoSuchMethodException ignored) {
                }
            }
            // When no candidate exists, null is cached as well, so later metadata builds fail in
            // allMetadataValues without searching again.
            packMethodResolved = true;
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(Display.TextDisplay nmsEntityHandle) {
        Object entityData = nmsEntityHandle.getEntityData();
        Method method = getPackMethod(entityData);

        if (method != null) {
            try {
                Object result = method.invoke(entityData);
                if (result instanceof List<?> list) {
                    return (List<SynchedEntityData.DataValue<?>>) list;
                }
                if (result == null && method.getName().equals("getNonDefaultValues")) {
                    return Collections.emptyList();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }


    /**
     * Same resolution and fallbacks as the TextDisplay overload, accepting any Display.
     */
    @SuppressWarnings("unchecked")
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(Display nmsEntityHandle) {
        Object entityData = nmsEntityHandle.getEntityData();
        Method method = getPackMethod(entityData);

        if (method != null) {
            try {
                Object result = method.invoke(entityData);
                if (result instanceof List<?> list) {
                    return (List<SynchedEntityData.DataValue<?>>) list;
                }
                if (result == null && method.getName().equals("getNonDefaultValues")) {
                    return Collections.emptyList();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }

    /**
     * Needs a CraftWorld to reach its server level. This method only constructs the entity and
     * does not add it to the level.
     */
    public static Display.TextDisplay instantiateNmsTextDisplay(World world) {
        if (world instanceof CraftWorld craftWorld) {
            return new Display.TextDisplay(getTextDisplayType(), craftWorld.getHandle());
        }
        throw new IllegalArgumentException("El mundo no pertenece a una instancia compatible de Paper");
    }

    /**
     * The ID the spawn and metadata packets for this display should carry.
     */
    public static int getVirtualEntityId(Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }
        return nmsEntityHandle.getId();
    }

    public static boolean isSetPassengersPacket(Object packet) {
        return packet instanceof ClientboundSetPassengersPacket;
    }

    public static int getPassengersVehicleId(Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengers) {
            return passengers.getVehicle();
        }
        throw new IllegalArgumentException("Paquete de pasajeros no compatible");
    }

    public static int[] getPassengerIds(Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengers) {
            // Cloned so callers cannot alter the packet's own array.
            return passengers.getPassengers().clone();
        }
        throw new IllegalArgumentException("Paquete de pasajeros no compatible");
    }

    /**
     * Casts the entity's Bukkit view to TextDisplay for Bukkit-side property edits.
     */
    public static TextDisplay getBukkitWrapper(Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }
        return (TextDisplay) nmsEntityHandle.getBukkitEntity();
    }

    public static void setVirtualEntityPosition(Display.TextDisplay nmsEntityHandle, double x, double y, double z) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }
        nmsEntityHandle.setPos(x, y, z);
    }

    public static void setVirtualEntityUuid(Display.TextDisplay nmsEntityHandle, UUID uuid) {
        if (nmsEntityHandle == null || uuid == null) {
            throw new IllegalArgumentException("El TextDisplay NMS y su UUID no pueden ser null");
        }
        nmsEntityHandle.setUUID(uuid);
    }

    public static boolean isRemoveEntitiesPacket(Object packet) {
        return packet instanceof ClientboundRemoveEntitiesPacket;
    }

    public static int[] getRemovedEntityIds(Object packet) {
        if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            // Copies the packet's ID list into a new int array.
            return remove.getEntityIds().toIntArray();
        }
        throw new IllegalArgumentException("Paquete de remoción no compatible");
    }

    public static boolean isAddEntityPacket(Object packet) {
        return packet instanceof ClientboundAddEntityPacket;
    }

    public static int getAddEntityId(Object packet) {
        if (packet instanceof ClientboundAddEntityPacket add) {
            return add.getId();
        }
        throw new IllegalArgumentException("Paquete de spawn no compatible");
    }

}
