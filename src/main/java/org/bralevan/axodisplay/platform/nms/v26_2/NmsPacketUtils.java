/*
 * Builds client-side packets for display entities from the server's internal network classes,
 * sends them to one player's connection, and reads IDs back out of packets of the same kinds. init
 * runs once and calls validatePacketFactories, which builds each packet kind and a throwaway text
 * display. If that succeeds, the flag isAvailable reports is set; any exception or linkage error
 * leaves it false and logs a warning. Callers create an NMS display, set its UUID and position,
 * read its entity ID, and turn it into spawn, metadata, passenger and removal packets, which
 * sendPacket hands to the player's connection through reflection. The entity-type and pack-method
 * lookups are cached in static fields shared by every caller.
 */
package org.bralevan.axodisplay.platform.nms.v26_2;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.util.ReflectionAccess;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/**
 * Utilidades dedicadas al NMS 26.2 mediante APIs nombradas por Mojang.
 */
public final class NmsPacketUtils {

    /**
     * Set before validation is attempted, so a failed init is not retried by later calls.
     */
    private static boolean initialized = false;
    /**
     * Stays false until validatePacketFactories finishes without throwing.
     */
    private static boolean available = false;
    private static Logger logger;
    /**
     * 30 seconds expressed in nanoseconds (30 × 1,000,000,000), the minimum gap between two logged
     * send failures.
     */
    private static final long SEND_FAILURE_LOG_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * System.nanoTime of the last logged send failure; 0 means no failure has been logged yet.
     */
    private static final AtomicLong LAST_SEND_FAILURE_LOG_NANOS = new AtomicLong();

    /**
     * Filled lazily by getTextDisplayType; once non-null it is returned without any further
     * lookup.
     */
    private static EntityType<Display.TextDisplay> textDisplayType;

    /**
     * Two reflective lookups of a public static TEXT_DISPLAY field are tried, first on EntityType
     * and then on EntityTypes loaded by name. Any Throwable from either attempt just moves on to
     * the next source, and the first value obtained is cached.
     */
    private static EntityType<Display.TextDisplay> getTextDisplayType() {
        if (textDisplayType != null) return textDisplayType;

        // Busca el campo TEXT_DISPLAY por reflexión y, si falla, usa la referencia directa.
        try {
            Field f = EntityType.class.getField("TEXT_DISPLAY");
            textDisplayType = (EntityType<Display.TextDisplay>) f.get(null);
            return textDisplayType;
        } catch (Throwable ignored) {
        }

        try {
            Class<?> clazz = Class.forName("net.minecraft.world.entity.EntityTypes");
            Field f = clazz.getField("TEXT_DISPLAY");
            textDisplayType = (EntityType<Display.TextDisplay>) f.get(null);
            return textDisplayType;
        } catch (Throwable ignored) {
        }

        // Last resort, a compile-time reference that cannot fail at this point.
        textDisplayType = EntityTypes.TEXT_DISPLAY;
        return textDisplayType;
    }

    private NmsPacketUtils() {}

    /**
     * Being synchronized and checking initialized means only the first call does any work. Later
     * calls return at once and keep the first logger, even if they pass a different one.
     */
    public static synchronized void init(Logger log) {
        if (initialized) return;
        initialized = true;
        logger = log;
        try {
            validatePacketFactories();
            available = true;
            log.info("[AxoDisplay] Sistema NMS Paperweight inicializado correctamente.");
        } catch (Exception | LinkageError e) {
            available = false;
            log.log(
                    Level.WARNING,
                    "[AxoDisplay] Error crítico inicializando backend NMS ("
                            + e.getClass().getSimpleName()
                            + "): "
                            + e.getMessage(),
                    e);
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Builds every packet kind and a real text display once, so that mismatches surface at init
     * instead of on the first send. Any exception thrown here makes init mark the backend
     * unavailable. The passenger packet must round-trip its IDs unchanged, for example vehicle
     * 1_800_000_001 with passengers {1_800_000_002, 1_800_000_003}.
     */
    private static void validatePacketFactories() {
        final int vehicle = 1_800_000_001;
        final int[] passengers = {1_800_000_002, 1_800_000_003};
        ClientboundSetPassengersPacket passengerPacket =
                createSetPassengersPacket(vehicle, passengers);
        if (passengerPacket.getVehicle() != vehicle
                || !Arrays.equals(passengerPacket.getPassengers(), passengers)) {
            throw new IllegalStateException("ClientboundSetPassengersPacket no conserva sus IDs");
        }

        createRemoveEntitiesPacket(1_800_000_004);

        // A loaded world is required because the NMS display constructor takes that world's level.
        if (Bukkit.getWorlds().isEmpty()) {
            throw new IllegalStateException("No hay un mundo disponible para validar TextDisplay NMS");
        }
        Display.TextDisplay nmsDisplay = instantiateNmsTextDisplay(Bukkit.getWorlds().getFirst());
        UUID displayUuid = UUID.randomUUID();
        setVirtualEntityUuid(nmsDisplay, displayUuid);
        setVirtualEntityPosition(nmsDisplay, 0, 0, 0);
        int displayId = getVirtualEntityId(nmsDisplay);
        // Confirms that setUUID really replaced the UUID the constructor generated.
        if (!displayUuid.equals(nmsDisplay.getUUID())) {
            throw new IllegalStateException("El TextDisplay NMS no conserva su UUID virtual");
        }
        // These results are discarded; only whether the calls throw matters for validation.
        getBukkitWrapper(nmsDisplay);
        createAddEntityPacket(displayId, displayUuid, 0, 0, 0);
        createEntityDataPacket(displayId, nmsDisplay);
    }

    /**
     * Walks from the player handle to its "connection" field, then that object's own "connection"
     * field, then the "channel" field. It returns false without sending if any link is null or the
     * channel is inactive. A true result only means send was invoked, not that the client received
     * the packet.
     */
    public static boolean sendPacket(Player player, Packet<?> packet) {
        if (player == null || !player.isOnline() || packet == null) return false;
        try {
            CraftPlayer craftPlayer = (CraftPlayer) player;
            Object connection = readField(craftPlayer.getHandle(), "connection");
            if (connection == null) return false;
            Object networkManager = readField(connection, "connection");
            if (networkManager == null) return false;
            Channel channel = (Channel) readField(networkManager, "channel");
            if (channel == null || !channel.isActive()) return false;
            Method send = ReflectionAccess.method(connection.getClass(), "send", Packet.class);
            send.invoke(connection, packet);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Unwraps InvocationTargetException so the log names the exception thrown inside send,
            // not the reflection wrapper.
            Throwable cause = e instanceof InvocationTargetException target && target.getCause() != null
                    ? target.getCause() : e;
            long now = System.nanoTime();
            long last = LAST_SEND_FAILURE_LOG_NANOS.get();
            // At most one failure is logged per 30 s. For example, if the last log was at 100 s, a
            // failure at 110 s is skipped and one at 131 s is logged. compareAndSet lets only one
            // of several threads failing at the same moment write the log. Nothing is logged
            // before init has stored a logger.
            if (logger != null
                    && (last == 0L || now - last >= SEND_FAILURE_LOG_INTERVAL_NANOS)
                    && LAST_SEND_FAILURE_LOG_NANOS.compareAndSet(last, now)) {
                logger.warning("[AxoDisplay] Error enviando paquete a " + player.getName()
                        + " (" + cause.getClass().getSimpleName() + "): " + cause.getMessage());
            }
            return false;
        }
    }

    /**
     * Extrae el canal Netty de un jugador usando reflexión sobre el ServerGamePacketListenerImpl.
     *
     * @return el canal, o null si no se pudo obtener.
     */
    public static Channel getNettyChannel(Player player) {
        // Follows the same field path as sendPacket but also returns an inactive channel. Any
        // failure along the way yields null.
        if (player == null || !player.isOnline()) return null;
        try {
            CraftPlayer craftPlayer = (CraftPlayer) player;
            Object connection = readField(craftPlayer.getHandle(), "connection");
            Object networkManager = connection == null ? null : readField(connection, "connection");
            return networkManager == null ? null : (Channel) readField(networkManager, "channel");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The field is resolved on the target's runtime class, not on a declared type.
     */
    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        return ReflectionAccess.field(target.getClass(), name).get(target);
    }

    /**
     * The packet is made by writing its wire form and decoding it with STREAM_CODEC: the vehicle
     * ID as a varint, then the passenger array as a varint length followed by each ID. For
     * example, vehicle 5 with passengers {6, 7} writes 5, 2, 6, 7. A null passenger array gives a
     * packet with no passengers.
     */
    public static ClientboundSetPassengersPacket createSetPassengersPacket(
            int vehicleEntityId, int[] passengerEntityIds) {
        // Copia defensiva: el paquete se codifica de inmediato y no retiene este arreglo.
        int[] safePassengerIds = passengerEntityIds == null ? new int[0] : passengerEntityIds.clone();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.writeVarInt(vehicleEntityId);
            buffer.writeVarIntArray(safePassengerIds);
            return ClientboundSetPassengersPacket.STREAM_CODEC.decode(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Null varargs give a removal packet with no IDs. The clone keeps later changes to the
     * caller's array out of the packet.
     */
    public static ClientboundRemoveEntitiesPacket createRemoveEntitiesPacket(int... entityIds) {
        int[] safeEntityIds = entityIds == null ? new int[0] : entityIds.clone();
        return new ClientboundRemoveEntitiesPacket(safeEntityIds);
    }

    /**
     * Always uses the text display type, with zero pitch and yaw, data 0, zero velocity and head
     * yaw 0.
     */
    public static ClientboundAddEntityPacket createAddEntityPacket(
            int entityId, UUID uuid, double x, double y, double z) {
        return new ClientboundAddEntityPacket(
                entityId,
                uuid,
                x,
                y,
                z,
                0f,
                0f,
                getTextDisplayType(),
                0,
                Vec3.ZERO,
                0.0);
    }

    /**
     * Picks the entity type from the layer type; every other field matches the text-only overload.
     */
    public static ClientboundAddEntityPacket createAddEntityPacket(
            int entityId,
            UUID uuid,
            DisplayLayerTemplate.Type type,
            double x,
            double y,
            double z) {
        EntityType<?> entityType;
        switch (type) {
            case TEXT: entityType = getTextDisplayType(); break;
            case ITEM: entityType = EntityTypes.ITEM_DISPLAY; break;
            case BLOCK: entityType = EntityTypes.BLOCK_DISPLAY; break;
            default: throw new MatchException(null, null);
        }
        return new ClientboundAddEntityPacket(
                entityId,
                uuid,
                x,
                y,
                z,
                0f,
                0f,
                entityType,
                0,
                Vec3.ZERO,
                0.0);
    }

    /**
     * A TextDisplay argument binds to this overload; it differs from the Display one only in which
     * allMetadataValues overload it calls.
     */
    public static ClientboundSetEntityDataPacket createEntityDataPacket(
            int entityId, Display.TextDisplay display) {
        if (display == null) throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        return new ClientboundSetEntityDataPacket(entityId, allMetadataValues(display));
    }

    public static ClientboundSetEntityDataPacket createEntityDataPacket(
            int entityId, Display display) {
        if (display == null) throw new IllegalArgumentException("El display NMS no puede ser null");
        return new ClientboundSetEntityDataPacket(entityId, allMetadataValues(display));
    }

    // Resolución del método pack de SynchedEntityData cacheada (volatile + double-check lock).
    private static volatile Method cachedPackMethod;
    /**
     * Set to true even when no method is found, so a null result is cached and the lookup never
     * runs again.
     */
    private static volatile boolean packMethodResolved = false;

    /**
     * Double-checked: the second test inside the lock stops two threads from both resolving. The
     * method is resolved from the class of the first entityData passed, and that result is
     * returned for every later argument.
     */
    private static Method getPackMethod(Object entityData) {
        if (packMethodResolved) return cachedPackMethod;
        synchronized (NmsPacketUtils.class) {
            if (packMethodResolved) return cachedPackMethod;
            Class<?> type = entityData.getClass();
            // Array order is precedence: packAll wins over getNonDefaultValues, which wins over
            // packDirty. getMethod finds only public no-arg methods.
            String[] names = {"packAll", "getNonDefaultValues", "packDirty"};
            for (String name : names) {
                try {
                    Method m = type.getMethod(name);
                    cachedPackMethod = m;
                    packMethodResolved = true;
                    return m;
                } catch (NoSuchMethodException ignored) {}
            }
            packMethodResolved = true;
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(Display.TextDisplay display) {
        // Usa el primer método de empaquetado disponible en SynchedEntityData.
        Object data = display.getEntityData();
        Method m = getPackMethod(data);
        if (m != null) {
            try {
                // The returned list is handed to the packet as is, without copying.
                Object result = m.invoke(data);
                if (result instanceof List<?> list) {
                    return (List<SynchedEntityData.DataValue<?>>) list;
                }
                // A null from getNonDefaultValues means no values differ from defaults, giving an
                // empty metadata packet. Every other outcome (no method, a non-list result, or a
                // failed invoke) falls through to the IllegalStateException below.
                if (result == null && m.getName().equals("getNonDefaultValues")) {
                     return Collections.emptyList();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }

        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }

    @SuppressWarnings("unchecked")
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(Display display) {
        Object data = display.getEntityData();
        Method m = getPackMethod(data);
        if (m != null) {
            try {
                Object result = m.invoke(data);
                if (result instanceof List<?> list) {
                    return (List<SynchedEntityData.DataValue<?>>) list;
                }
                if (result == null && m.getName().equals("getNonDefaultValues")) {
                     return Collections.emptyList();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }

        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }

    /**
     * Only a CraftWorld is accepted because the constructor needs the underlying server level. The
     * entity is only constructed here; its UUID and position are left to the caller.
     */
    public static Display.TextDisplay instantiateNmsTextDisplay(World world) {
        if (world instanceof CraftWorld craftWorld) {
            return new Display.TextDisplay(getTextDisplayType(), craftWorld.getHandle());
        }
        throw new IllegalArgumentException("El mundo no pertenece a una instancia compatible de Paper");
    }

    /**
     * Unlike instantiateNmsTextDisplay, this sets the UUID itself, so only the position is left to
     * the caller.
     */
    public static Display instantiateNmsDisplay(World world, UUID uuid, DisplayLayerTemplate.Type type) {
        if (world instanceof CraftWorld craftWorld) {
            Display display;
            switch (type) {
                case TEXT: display = new Display.TextDisplay(getTextDisplayType(), craftWorld.getHandle()); break;
                case ITEM: display = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, craftWorld.getHandle()); break;
                case BLOCK: display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, craftWorld.getHandle()); break;
                default: throw new MatchException(null, null);
            }
            display.setUUID(uuid);
            return display;
        }
        throw new IllegalArgumentException("El mundo no pertenece a una instancia compatible de Paper");
    }

    /**
     * Updates only the server-side object's position; no packet is built or sent here.
     */
    public static void setVirtualEntityPosition(Display display, double x, double y, double z) {
        if (display == null) throw new IllegalArgumentException("El display NMS no puede ser null");
        display.setPos(x, y, z);
    }

    /**
     * The ID is the one assigned when the entity was constructed; it is what spawn, metadata and
     * passenger packets refer to.
     */
    public static int getVirtualEntityId(Display.TextDisplay display) {
        if (display == null) throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        return display.getId();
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

    /**
     * The clone stops callers from altering the array held by the packet.
     */
    public static int[] getPassengerIds(Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengers) {
            // Copia defensiva
            return passengers.getPassengers().clone();
        }
        throw new IllegalArgumentException("Paquete de pasajeros no compatible");
    }

    public static TextDisplay getBukkitWrapper(Display.TextDisplay display) {
        if (display == null) throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        // The cast assumes the wrapper of an NMS text display implements the Bukkit TextDisplay
        // interface.
        return (TextDisplay) display.getBukkitEntity();
    }

    /** Actualiza la posición de una entidad virtual sin usar una referencia Bukkit. */
    public static void setVirtualEntityPosition(
            Display.TextDisplay display, double x, double y, double z) {
        if (display == null) throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        // Chosen over the Display overload when the static type is TextDisplay; it does the same
        // thing.
        display.setPos(x, y, z);
    }

    /** Asigna el UUID de una entidad virtual antes de que salga al cliente. */
    public static void setVirtualEntityUuid(Display.TextDisplay display, UUID uuid) {
        if (display == null || uuid == null) {
            throw new IllegalArgumentException("El TextDisplay NMS y su UUID no pueden ser null");
        }
        display.setUUID(uuid);
    }

    /** Identifica un paquete nativo de remoción de entidades sin depender de {@link Packet}. */
    public static boolean isRemoveEntitiesPacket(Object packet) {
        return packet instanceof ClientboundRemoveEntitiesPacket;
    }

    /** Copia los IDs contenidos en un paquete de remoción. */
    public static int[] getRemovedEntityIds(Object packet) {
        if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            // toIntArray gives a fresh array, so callers cannot change the packet's ID list.
            return remove.getEntityIds().toIntArray();
        }
        throw new IllegalArgumentException("Paquete de remoción no compatible");
    }

    /** Identifica un paquete nativo de spawn de entidad sin depender de {@link Packet}. */
    public static boolean isAddEntityPacket(Object packet) {
        return packet instanceof ClientboundAddEntityPacket;
    }

    /** Obtiene el ID de entidad de un paquete nativo de spawn. */
    public static int getAddEntityId(Object packet) {
        if (packet instanceof ClientboundAddEntityPacket add) {
            return add.getId();
        }
        throw new IllegalArgumentException("Paquete de spawn no compatible");
    }
}
