/*
 * Builds client-bound entity packets for display entities that exist only as packets, sends them
 * to players, and reads entity ids back out of intercepted packets. `init` runs
 * `validatePacketFactories` once; it exercises the passenger, remove, spawn and metadata factories
 * against a throwaway `TextDisplay` in the first loaded world, and the outcome becomes the
 * `available` flag. Display entities are built as NMS objects that this code never adds to a
 * world. Each is given a UUID and a position, and its id and synched data then feed the spawn and
 * metadata packets. `sendPacket` reaches the player's Netty channel through reflection on
 * `connection` fields and rate-limits failure logging through a shared timestamp.
 */
package org.bralevan.axodisplay.platform.nms.v26_3;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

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
 * Static-only holder: the private constructor blocks instances, so all state below is class-wide
 * and shared by every caller.
 */
@SuppressWarnings({ "null", "removal" })
public final class NmsPacketUtils {
    // Set before validation runs, so a failed init is never retried; every later call to `init`
    // returns at once whatever the outcome was.
    private static boolean initialized;

    // Stays false until validation has passed in full; it is read by `isAvailable`.
    private static boolean available;
    // Null until `init` runs, and while it is null `sendPacket` logs nothing.
    private static Logger logger;

    // 30 seconds expressed in nanoseconds (30 × 1_000_000_000).
    private static final long SEND_FAILURE_LOG_INTERVAL_NANOS = 30_000_000_000L;
    // Zero means no send failure has been logged yet, which `sendPacket` treats as permission to
    // log right away.
    private static final AtomicLong LAST_SEND_FAILURE_LOG_NANOS = new AtomicLong();

    // Lazily resolved cache, null until the first call to `getTextDisplayType`.
    private static EntityType<Display.TextDisplay> textDisplayType;

    // Resolves the type in order: the public static `TEXT_DISPLAY` field on `EntityType` via
    // reflection, then the same field on `EntityTypes` loaded by name, then a direct reference to
    // `EntityTypes.TEXT_DISPLAY`. Any `Throwable` from the first two attempts is swallowed so that
    // the next attempt runs. The first success is cached for later calls.
    private static EntityType<Display.TextDisplay> getTextDisplayType() {
        if (textDisplayType != null) {
            return textDisplayType;
        }

        try {
            java.lang.reflect.Field field = EntityType.class.getField("TEXT_DISPLAY");
            @SuppressWarnings("unchecked")
            final EntityType<Display.TextDisplay> resolved = (EntityType<Display.TextDisplay>) field.get(null);
            textDisplayType = resolved;
            return textDisplayType;
        } catch (Throwable ignored) {}

        try {
            final Class<?> entityTypesClass = Class.forName("net.minecraft.world.entity.EntityTypes");
            final java.lang.reflect.Field field = entityTypesClass.getField("TEXT_DISPLAY");
            @SuppressWarnings("unchecked")
            final EntityType<Display.TextDisplay> resolved = (EntityType<Display.TextDisplay>) field.get(null);
            textDisplayType = resolved;
            return textDisplayType;
        } catch (Throwable ignored) {}

        // Last fallback is a direct static reference; anything it throws propagates to the caller.
        textDisplayType = EntityTypes.TEXT_DISPLAY;
        return textDisplayType;
    }

    private NmsPacketUtils() {}

    // Synchronized so that concurrent calls run validation at most once. Only `Exception` and
    // `LinkageError` are caught, which turns missing classes, methods or fields into `available =
    // false` rather than a crash. Other errors propagate and leave `initialized` true and
    // `available` false.
    public static synchronized void init(final Logger log) {
        if (initialized) return;
        initialized = true;
        logger = log;

        try {
            validatePacketFactories();
            available = true;
            log.info("[AxoDisplay] Sistema NMS Paperweight inicializado correctamente.");
        } catch (final Exception | LinkageError e) {
            available = false;
            log.log(Level.WARNING, "[AxoDisplay] Error crítico inicializando backend NMS ("
                    + e.getClass().getSimpleName()
                    + "): "
                    + e.getMessage(), e);
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    // Smoke-tests the factories with high placeholder ids, and any exception marks the backend
    // unavailable. At least one Bukkit world must be loaded, otherwise validation throws. An
    // `init` that runs before worlds exist therefore leaves the backend unavailable for good.
    private static void validatePacketFactories() {
        final int vehicleId = 1_800_000_001;
        final int[] passengerIds = { 1_800_000_002, 1_800_000_003 };
        // Round-trip check: vehicle 1_800_000_001 with passengers [1_800_000_002, 1_800_000_003]
        // must come back unchanged from the codec decode in `createSetPassengersPacket`.
        final ClientboundSetPassengersPacket passengerPacket =
                createSetPassengersPacket(vehicleId, passengerIds);
        if (passengerPacket.getVehicle() != vehicleId
                || !Arrays.equals(passengerPacket.getPassengers(), passengerIds)) {
            throw new IllegalStateException("ClientboundSetPassengersPacket no conserva sus IDs");
        }

        // Only checks that construction does not throw.
        createRemoveEntitiesPacket(1_800_000_004);

        if (Bukkit.getWorlds().isEmpty()) {
            throw new IllegalStateException("No hay un mundo disponible para validar TextDisplay NMS");
        }

        final Display.TextDisplay virtualDisplay =
                instantiateNmsTextDisplay(Bukkit.getWorlds().getFirst());
        final UUID entityUuid = UUID.randomUUID();
        setVirtualEntityUuid(virtualDisplay, entityUuid);
        setVirtualEntityPosition(virtualDisplay, 0.0D, 0.0D, 0.0D);
        final int entityId = getVirtualEntityId(virtualDisplay);
        // Confirms that `setUUID` actually replaced the entity's UUID.
        if (!entityUuid.equals(virtualDisplay.getUUID())) {
            throw new IllegalStateException("El TextDisplay NMS no conserva su UUID virtual");
        }
        // Called for its side effect: the cast inside throws if the Bukkit wrapper is not a
        // `TextDisplay`.
        getBukkitWrapper(virtualDisplay);

        // Uses the id the NMS entity itself reports, so the spawn and metadata packets refer to
        // the same entity.
        createAddEntityPacket(entityId, entityUuid, 0.0D, 0.0D, 0.0D);
        createEntityDataPacket(entityId, virtualDisplay);
    }

    // Walks player handle → `connection` (packet listener) → `connection` (network connection) →
    // `channel` by reflection. It returns false without sending if any link is null or the channel
    // is inactive. Otherwise it invokes the listener's `send(Packet)` reflectively. Reflective,
    // linkage and runtime failures, including a `ClassCastException` for a non-`CraftPlayer`
    // viewer, all end in false rather than an exception.
    public static boolean sendPacket(final Player viewer, final Packet<?> packet) {
        if (viewer == null || !viewer.isOnline() || packet == null) return false;

        try {
            final CraftPlayer craftPlayer = (CraftPlayer) viewer;
            final Object packetListener = readField(craftPlayer.getHandle(), "connection");
            if (packetListener == null) {
                return false;
            }
            final Object networkConnection = readField(packetListener, "connection");
            if (networkConnection == null) {
                return false;
            }

            final Channel channel = (Channel) readField(networkConnection, "channel");
            if (channel == null || !channel.isActive()) {
                return false;
            }

            final Method sendMethod = ReflectionAccess.method(packetListener.getClass(), "send", Packet.class);
            sendMethod.invoke(packetListener, packet);
            return true;
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Unwraps `InvocationTargetException` so the log shows the exception thrown inside
            // `send` rather than the reflective wrapper.
            final Throwable failure =
                    e instanceof InvocationTargetException invocation && invocation.getCause() != null
                            ? invocation.getCause()
                            : e;
            final long now = System.nanoTime();
            final long previous = LAST_SEND_FAILURE_LOG_NANOS.get();
            // Logs when nothing has been logged yet or 30 s have passed since the last log. The
            // `compareAndSet` lets only one of several concurrently failing threads log per
            // window. Example: last log at T; a failure at T+10 s is silent, and one at T+31 s
            // logs and moves the mark to T+31 s.
            if (logger != null
                    && (previous == 0L || now - previous >= SEND_FAILURE_LOG_INTERVAL_NANOS)
                    && LAST_SEND_FAILURE_LOG_NANOS.compareAndSet(previous, now)) {
                logger.warning("[AxoDisplay] Error enviando paquete a " + viewer.getName()
                        + " (" + failure.getClass().getSimpleName() + "): " + failure.getMessage());
            }
            return false;
        }
    }

    // Same reflective chain as `sendPacket`, but the channel is returned even when it is inactive.
    // The result is null for an offline or null player, a missing link, or any failure.
    public static Channel getNettyChannel(final Player player) {
        if (player == null || !player.isOnline()) return null;
        try {
            final CraftPlayer craftPlayer = (CraftPlayer) player;
            final Object packetListener = readField(craftPlayer.getHandle(), "connection");
            final Object networkConnection = packetListener == null ? null : readField(packetListener, "connection");
            return networkConnection == null ? null : (Channel) readField(networkConnection, "channel");
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    // Looks the field up by name on the owner's runtime class; it throws if the field cannot be
    // found or read.
    private static Object readField(final Object owner, final String name) throws ReflectiveOperationException {
        return ReflectionAccess.field(owner.getClass(), name).get(owner);
    }

    // Builds the packet by writing the ids into a temporary buffer and decoding them with the
    // packet's `STREAM_CODEC`, rather than through a constructor. A null array becomes an empty
    // passenger list. The input is cloned, so later edits by the caller do not reach the buffer.
    public static ClientboundSetPassengersPacket createSetPassengersPacket(
            final int vehicleId,
            final int[] passengerIds) {
        final int[] safePassengerIds = passengerIds == null ? new int[0] : passengerIds.clone();
        final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Write order must match the codec's read order: varint vehicle id first, then the
            // varint array.
            buffer.writeVarInt(vehicleId);
            buffer.writeVarIntArray(safePassengerIds);
            return ClientboundSetPassengersPacket.STREAM_CODEC.decode(buffer);
        } finally {
            // Released in `finally`, so the buffer is freed even when decoding throws.
            buffer.release();
        }
    }

    // A null varargs array becomes an empty id list; cloning keeps later caller edits out of the
    // array handed to the packet.
    public static ClientboundRemoveEntitiesPacket createRemoveEntitiesPacket(final int... entityIds) {
        final int[] safeEntityIds = entityIds == null ? new int[0] : entityIds.clone();
        return new ClientboundRemoveEntitiesPacket(safeEntityIds);
    }

    // Spawn packet for a text display at the given position, with zero pitch and yaw, data 0, zero
    // velocity and zero head yaw.
    public static ClientboundAddEntityPacket createAddEntityPacket(
            final int entityId,
            final UUID uuid,
            final double x,
            final double y,
            final double z) {
        return new ClientboundAddEntityPacket(
                entityId,
                uuid,
                x,
                y,
                z,
                0.0F,
                0.0F,
                getTextDisplayType(),
                0,
                Vec3.ZERO,
                0.0D);
    }

    public static ClientboundAddEntityPacket createAddEntityPacket(final int entityId,
            final UUID uuid,
            final DisplayLayerTemplate.Type type,
            final double x,
            final double y,
            final double z) {
        // Picks the NMS entity type from the layer type; a null `type` makes the switch throw
        // `NullPointerException`.
        final var entityType = switch (type) {
            case TEXT -> getTextDisplayType();
            case ITEM -> EntityTypes.ITEM_DISPLAY;
            case BLOCK -> EntityTypes.BLOCK_DISPLAY;
            default -> throw new MatchException(null, null);
        };

        return new ClientboundAddEntityPacket(
                entityId,
                uuid,
                x,
                y,
                z,
                0.0F,
                0.0F,
                entityType,
                0,
                Vec3.ZERO,
                0.0D);
    }

    // Carries the entity's full metadata list, taken from `allMetadataValues`, under the given id.
    public static ClientboundSetEntityDataPacket createEntityDataPacket(
            final int entityId,
            final Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }

        return new ClientboundSetEntityDataPacket(entityId, allMetadataValues(nmsEntityHandle));
    }

    // Chosen by overload resolution whenever the argument's static type is `Display` rather than
    // `Display.TextDisplay`.
    public static ClientboundSetEntityDataPacket createEntityDataPacket(
            final int entityId,
            final Display nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El display NMS no puede ser null");
        }

        return new ClientboundSetEntityDataPacket(entityId, allMetadataValues(nmsEntityHandle));
    }

    // `cachedPackMethod` and `packMethodResolved` form a double-checked cache; `volatile` makes
    // the writes made under the lock visible to the unlocked fast path.
    private static volatile Method cachedPackMethod;
    private static volatile boolean packMethodResolved;

    // Resolves once for the life of the class, using the class of the first `entityData` it sees;
    // later calls return the cached result whatever they pass. The first public no-argument method
    // found among the names in the array wins. If none exists, null is cached as resolved and the
    // lookup is never retried.
    private static Method getPackMethod(final Object entityData) {
        if (packMethodResolved) return cachedPackMethod;

        synchronized (NmsPacketUtils.class) {
            if (packMethodResolved) return cachedPackMethod;

            // Try the known names of the entity data packing method in order; the result is cached either way
            final var clazz = entityData.getClass();
            for (final String methodName : new String[] {"packAll", "getNonDefaultValues", "packDirty"}) {
                try {
                    final var method = clazz.getMethod(methodName);
                    cachedPackMethod = method;
                    packMethodResolved = true;
                    return method;
                } catch (final NoSuchMethodException ignored) {}
            }

            packMethodResolved = true;
            return null;
        }
    }

    // Invokes the resolved pack method and returns its list. A null result is turned into an empty
    // list only when the method is `getNonDefaultValues`. Every other outcome, such as no method,
    // another null or non-list result, or a reflective or runtime failure, ends in
    // `IllegalStateException`.
    @SuppressWarnings({ "unchecked", "null" })
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(
            final Display.TextDisplay nmsEntityHandle) {
        final SynchedEntityData entityData = nmsEntityHandle.getEntityData();
        final var method = getPackMethod(entityData);
        if (method != null) {
            try {
                final Object result = method.invoke(entityData);
                // Unchecked cast: the element types of the returned list are not verified.
                if (result instanceof List<?> values) {
                    return (List<SynchedEntityData.DataValue<?>>) values;
                }
                if (result == null && method.getName().equals("getNonDefaultValues")) {
                    return Collections.emptyList();
                }
            } catch (final ReflectiveOperationException | RuntimeException ignored) {}
        }
        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }

    // Same logic as the `TextDisplay` overload, applied to any `Display` subclass.
    @SuppressWarnings({ "unchecked", "null" })
    private static List<SynchedEntityData.DataValue<?>> allMetadataValues(
            final Display nmsEntityHandle) {
        final SynchedEntityData entityData = nmsEntityHandle.getEntityData();

        final var method = getPackMethod(entityData);
        if (method != null) {
            try {
                final Object result = method.invoke(entityData);
                if (result instanceof List<?> values) {
                    return (List<SynchedEntityData.DataValue<?>>) values;
                }
                if (result == null && method.getName().equals("getNonDefaultValues")) {
                    return Collections.emptyList();
                }
            } catch (final ReflectiveOperationException | RuntimeException ignored) {}
        }
        throw new IllegalStateException("No hay método para extraer metadata completa del display");
    }

    // Builds a `TextDisplay` bound to the world's NMS level without adding it to that level; a
    // non-`CraftWorld` world throws `IllegalArgumentException`.
    public static Display.TextDisplay instantiateNmsTextDisplay(final World world) {
        if (world instanceof CraftWorld craftWorld) {
            return new Display.TextDisplay(getTextDisplayType(), craftWorld.getHandle());
        }

        throw new IllegalArgumentException("El mundo no pertenece a una instancia compatible de Paper");
    }

    // Builds the NMS display subclass that matches the layer type and assigns the given UUID; the
    // position is left to the caller. A null `type` throws `NullPointerException` from the switch.
    public static Display instantiateNmsDisplay(final World world, final UUID uuid, final DisplayLayerTemplate.Type type) {
        if (world instanceof CraftWorld craftWorld) {
            final var display = switch (type) {
                case TEXT -> new Display.TextDisplay(getTextDisplayType(), craftWorld.getHandle());
                case ITEM -> new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, craftWorld.getHandle());
                case BLOCK -> new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, craftWorld.getHandle());
                default -> throw new MatchException(null, null);
            };

            display.setUUID(uuid);
            return display;
        }

        throw new IllegalArgumentException("El mundo no pertenece a una instancia compatible de Paper");
    }

    // For arguments whose static type is `Display.TextDisplay`, the more specific overload further
    // down is chosen instead.
    public static void setVirtualEntityPosition(final Display display, final double x, final double y, final double z) {
        if (display == null) throw new IllegalArgumentException("El display NMS no puede ser null");
        display.setPos(x, y, z);
    }

    // The returned id is what spawn and metadata packets must use to address this entity.
    public static int getVirtualEntityId(final Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }

        return nmsEntityHandle.getId();

    }

    public static boolean isSetPassengersPacket(final Object packet) {
        return packet instanceof ClientboundSetPassengersPacket;
    }

    public static int getPassengersVehicleId(final Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengersPacket) {
            return passengersPacket.getVehicle();
        }

        throw new IllegalArgumentException("Paquete de pasajeros no compatible");
    }

    // Returns a copy, so callers cannot alter the passenger array of the intercepted packet.
    public static int[] getPassengerIds(final Object packet) {
        if (packet instanceof ClientboundSetPassengersPacket passengersPacket) {
            return passengersPacket.getPassengers().clone();
        }

        throw new IllegalArgumentException("Paquete de pasajeros no compatible");
    }

    // The cast throws `ClassCastException` if the Bukkit wrapper of the entity is not a
    // `TextDisplay`.
    public static TextDisplay getBukkitWrapper(final Display.TextDisplay nmsEntityHandle) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }

        return (TextDisplay) nmsEntityHandle.getBukkitEntity();
    }

    public static void setVirtualEntityPosition(
            final Display.TextDisplay nmsEntityHandle,
            final double x,
            final double y,
            final double z) {
        if (nmsEntityHandle == null) {
            throw new IllegalArgumentException("El TextDisplay NMS no puede ser null");
        }

        nmsEntityHandle.setPos(x, y, z);
    }

    // Both arguments are required: a null handle or a null UUID throws `IllegalArgumentException`
    // before anything is changed.
    public static void setVirtualEntityUuid(
            final Display.TextDisplay nmsEntityHandle,
            final UUID uuid) {
        if (nmsEntityHandle == null || uuid == null) {
            throw new IllegalArgumentException("El TextDisplay NMS y su UUID no pueden ser null");
        }

        nmsEntityHandle.setUUID(uuid);
    }

    public static boolean isRemoveEntitiesPacket(final Object packet) {
        return packet instanceof ClientboundRemoveEntitiesPacket;
    }

    // `toIntArray` produces a fresh array, so changing it does not affect the packet.
    public static int[] getRemovedEntityIds(final Object packet) {
        if (packet instanceof ClientboundRemoveEntitiesPacket removePacket) {

            return removePacket.entityIds().toIntArray();
        }

        throw new IllegalArgumentException("Paquete de remoción no compatible");
    }

    public static boolean isAddEntityPacket(final Object packet) {
        return packet instanceof ClientboundAddEntityPacket;
    }

    // Like the other extractors, it throws `IllegalArgumentException` for any other packet type,
    // so callers test with `isAddEntityPacket` first.
    public static int getAddEntityId(final Object packet) {
        if (packet instanceof ClientboundAddEntityPacket addPacket) {
            return addPacket.getId();
        }

        throw new IllegalArgumentException("Paquete de spawn no compatible");
    }
}
