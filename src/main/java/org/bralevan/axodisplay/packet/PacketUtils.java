/*
 * Chooses one PacketBackend at startup from the server's Bukkit version and loads it by
 * reflection, then routes every packet operation to it through static methods. init must run
 * first, and until it succeeds the backend field stays null. Builders and id getters go through
 * requireBackend and throw IllegalStateException when no usable backend exists, while sendPacket,
 * getNettyChannel and the is-checks return false or null instead. The backend field is volatile
 * and copied into a local before use, so each call works with one consistent reference.
 */
package org.bralevan.axodisplay.packet;

import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bukkit.Bukkit;

public final class PacketUtils {
    /**
     * Joined with a normalized version such as 26_2, then with PacketBackend plus the same
     * version, to form the backend's fully qualified class name.
     */
    private static final String BACKEND_PREFIX =
            "org.bralevan.axodisplay.platform.nms.v";
    /** Versiones con backend; cada una forma parte del nombre del paquete del backend. */
    private static final java.util.Set<String> SUPPORTED_VERSIONS =
            java.util.Set.of("26_1_2", "26_2", "26_3");
    /**
     * Captures major.minor with an optional patch and ignores a suffix that starts with a dot,
     * plus or minus; for example, 26.1.2-R0.1-SNAPSHOT yields 26.1.2.
     */
    private static final java.util.regex.Pattern MINECRAFT_VERSION =
            java.util.regex.Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)(?:[.+-].*)?$");
    /**
     * Written inside the synchronized init and read without locking by the other methods, which
     * volatile makes visible across threads.
     */
    private static volatile PacketBackend backend;
    private static volatile boolean initialized;

    private PacketUtils() {}

    public static synchronized void init(Logger logger) {
        // The flag is set before any check, so a call after an unsupported version or a failed
        // load returns at once with backend still null; loading is never retried.
        if (initialized) return;
        initialized = true;
        String version = normalizeVersion(Bukkit.getBukkitVersion());
        // Unparseable input normalizes to unsupported, which fails this check like any unlisted
        // version.
        if (!SUPPORTED_VERSIONS.contains(version)) {
            logger.severe("[AxoDisplay] Esta compilación solo admite Minecraft 26.1.2, 26.2 o 26.3; versión detectada: "
                    + version.replace('_', '.') + '.');
            return;
        }
        // For example, "26_2" yields
        // org.bralevan.axodisplay.platform.nms.v26_2.PacketBackend26_2.
        String backendName = BACKEND_PREFIX + version + ".PacketBackend" + version;
        try {
            // Passing true runs the class's static initializers here, so failures in them surface
            // as LinkageError in the catch below.
            Class<?> backendClass = Class.forName(backendName, true, PacketUtils.class.getClassLoader());
            Object candidate = backendClass.getDeclaredConstructor().newInstance();
            // A loaded class that is not a PacketBackend is turned into an exception, so it takes
            // the same warning path as a missing class.
            if (!(candidate instanceof PacketBackend packetBackend)) {
                throw new IllegalStateException("El backend no implementa PacketBackend");
            }
            packetBackend.initialize(logger);
            if (packetBackend.isAvailable()) {
                backend = packetBackend;
                logger.info("[AxoDisplay] Backend de paquetes activo para Minecraft "
                        + version.replace('_', '.') + '.');
            } else {
                logger.warning("[AxoDisplay] El backend de paquetes no superó la verificación de compatibilidad.");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            logger.warning("[AxoDisplay] No hay backend de paquetes compatible con Minecraft "
                    + version.replace('_', '.') + " (" + failure.getClass().getSimpleName() + ").");
        }
    }

    /**
     * Trims the input, then turns the captured number into the underscore form; for example,
     * 26.2-R0.1-SNAPSHOT gives 26_2, while null or text that does not start with major.minor gives
     * unsupported.
     */
    static String normalizeVersion(String serverVersion) {
        if (serverVersion == null) return "unsupported";
        java.util.regex.Matcher matcher = MINECRAFT_VERSION.matcher(serverVersion.trim());
        if (!matcher.matches()) return "unsupported";
        return matcher.group(1).replace('.', '_');
    }

    public static boolean isSupportedServerVersion(String serverVersion) {
        return SUPPORTED_VERSIONS.contains(normalizeVersion(serverVersion));
    }

    public static boolean isAvailable() {
        PacketBackend current = backend;
        // The backend is asked again on each call, so a backend that later reports unavailable is
        // treated like none.
        return current != null && current.isAvailable();
    }

    private static PacketBackend requireBackend() {
        PacketBackend current = backend;
        // Applies the same null and isAvailable test as isAvailable but throws instead of
        // returning false; DisplayPacketManager catches this around its builders.
        if (current == null || !current.isAvailable()) {
            throw new IllegalStateException("No hay un backend NMS compatible inicializado");
        }
        return current;
    }

    public static VirtualDisplayHandle createVirtualDisplay(
            org.bukkit.World world, UUID entityUuid, double x, double y, double z
    ) {
        return requireBackend().createVirtualDisplay(world, entityUuid, x, y, z);
    }

    public static VirtualDisplayHandle createVirtualDisplay(
            org.bukkit.World world, UUID entityUuid,
            org.bralevan.axodisplay.config.DisplayLayerTemplate.Type type,
            double x, double y, double z
    ) {
        return requireBackend().createVirtualDisplay(world, entityUuid, type, x, y, z);
    }

    public static void setVirtualDisplayPosition(Object nativeDisplayHandle, double x, double y, double z) {
        requireBackend().setVirtualDisplayPosition(nativeDisplayHandle, x, y, z);
    }

    public static Object createSetPassengersPacket(int vehicleId, int[] passengerIds) {
        return requireBackend().createPassengerPacket(vehicleId, passengerIds);
    }

    public static Object createRemoveEntitiesPacket(int... entityIds) {
        return requireBackend().createDestroyPacket(entityIds);
    }

    public static Object createAddEntityPacket(int entityId, UUID entityUuid, double x, double y, double z) {
        return requireBackend().createSpawnPacket(entityId, entityUuid, x, y, z);
    }

    public static Object createAddEntityPacket(int entityId, UUID entityUuid,
                                               org.bralevan.axodisplay.config.DisplayLayerTemplate.Type type,
                                               double x, double y, double z) {
        return requireBackend().createSpawnPacket(entityId, entityUuid, type, x, y, z);
    }

    public static Object createEntityDataPacket(int entityId, Object nativeDisplayHandle) {
        return requireBackend().createMetadataPacket(entityId, nativeDisplayHandle);
    }

    public static boolean sendPacket(org.bukkit.entity.Player player, Object packet) {
        PacketBackend current = backend;
        // Unlike the builders, sending with no backend just reports false, and it does not recheck
        // isAvailable.
        return current != null && current.send(player, packet);
    }

    public static io.netty.channel.Channel getNettyChannel(org.bukkit.entity.Player player) {
        PacketBackend current = backend;
        // Returns null rather than throwing when init has not installed a backend.
        return current == null ? null : current.getChannel(player);
    }

    public static boolean isSetPassengersPacket(Object packet) {
        PacketBackend current = backend;
        return current != null && current.isPassengerPacket(packet);
    }

    public static int getPassengersVehicleId(Object packet) {
        // The matching is-method returns false without a backend, while this getter and the other
        // id getters throw IllegalStateException.
        return requireBackend().getVehicleId(packet);
    }

    public static int[] getPassengerIds(Object packet) {
        return requireBackend().getPassengerIds(packet);
    }

    public static boolean isRemoveEntitiesPacket(Object packet) {
        PacketBackend current = backend;
        return current != null && current.isRemoveEntitiesPacket(packet);
    }

    public static int[] getRemovedEntityIds(Object packet) {
        return requireBackend().getRemovedEntityIds(packet);
    }

    public static boolean isAddEntityPacket(Object packet) {
        PacketBackend current = backend;
        return current != null && current.isAddEntityPacket(packet);
    }

    public static int getAddEntityId(Object packet) {
        return requireBackend().getAddEntityId(packet);
    }
}
