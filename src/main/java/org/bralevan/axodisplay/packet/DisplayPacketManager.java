/*
 * Builds spawn, metadata and destroy packets for display entities through the static PacketUtils
 * backend, sends them through the injected PacketSender, and counts each successful send per
 * viewer in a RuntimeDiagnostics instance. Every public path first drops offline or null viewers
 * and missing arguments, returning false or null instead of throwing. Building packets needs
 * PacketUtils.init to have installed an available backend; otherwise the backend lookup throws
 * IllegalStateException, which the spawn, metadata and destroy builders catch and log. The
 * metadata overloads that take text or settings change the Bukkit TextDisplay only while the
 * packet is created, and put the given values back in a finally block.
 */
package org.bralevan.axodisplay.packet;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics;
import org.bralevan.axodisplay.model.DisplaySettings;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bralevan.axodisplay.util.TextUtil;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Genera y envía los paquetes de creación, metadatos y destrucción del TextDisplay. */
public final class DisplayPacketManager {
    private final PacketSender packetSender;
    private final Logger logger;
    private final RuntimeDiagnostics diagnostics;

    public DisplayPacketManager(PacketSender packetSender, Logger logger) {
        this(packetSender, logger, new RuntimeDiagnostics());
    }

    public DisplayPacketManager(PacketSender packetSender, Logger logger, RuntimeDiagnostics diagnostics) {
        this.packetSender = packetSender;
        this.logger = logger;
        // A null diagnostics argument is replaced here, so the record calls below never need a
        // null check.
        this.diagnostics = diagnostics == null ? new RuntimeDiagnostics() : diagnostics;
    }

    public boolean sendSpawn(Player viewer, PlayerDisplay display, Location location) {
        // These checks run before any backend call, so a null or offline viewer costs no packet
        // construction.
        if (viewer == null || !viewer.isOnline() || display == null || location == null) return false;
        try {
            Object spawnPacket = PacketUtils.createAddEntityPacket(
                    display.getEntityId(),
                    display.getEntityUuid(),
                    location.getX(),
                    location.getY(),
                    location.getZ()
            );
            boolean sent = packetSender.send(viewer, spawnPacket);
            // Counters move only when the sender reports success, so a failed send leaves
            // diagnostics unchanged.
            if (sent) diagnostics.recordSpawnPacket(viewer.getUniqueId(), viewer.getName());
            return sent;
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "[AxoDisplay] Error creando el paquete spawn del TextDisplay", e);
            return false;
        }
    }

    public boolean sendSpawn(Player viewer, VirtualDisplayHandle handle, Location location) {
        if (viewer == null || !viewer.isOnline() || handle == null || location == null) return false;
        try {
            // Passes the handle's layer type; with the default PacketBackend overload, any type
            // other than TEXT throws UnsupportedOperationException, which lands in the catch
            // below.
            Object packet = PacketUtils.createAddEntityPacket(
                    handle.entityId(), handle.entityUuid(), handle.type(),
                    location.getX(), location.getY(), location.getZ());
            boolean sent = packetSender.send(viewer, packet);
            if (sent) diagnostics.recordSpawnPacket(viewer.getUniqueId(), viewer.getName());
            return sent;
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "[AxoDisplay] Error creando spawn para capa " + handle.type(), e);
            return false;
        }
    }

    public boolean sendMetadata(Player viewer, PlayerDisplay display) {
        if (viewer == null || !viewer.isOnline() || display == null) return false;
        Object metadataPacket = createMetadataPacket(display);
        // A null packet means creation failed and was already logged, so it short-circuits to
        // false before sendPrepared.
        return metadataPacket != null && sendPrepared(viewer, metadataPacket);
    }

    /**
     * Turns the entity id and native handle into a metadata packet without changing the display;
     * the packet is returned unsent, so callers can send it later through sendPrepared.
     */
    public Object createMetadataPacket(PlayerDisplay display) {
        if (display == null) return null;
        try {
            return PacketUtils.createEntityDataPacket(display.getEntityId(), display.getNativeHandle());
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "[AxoDisplay] Error creando metadata del TextDisplay", e);
            return null;
        }
    }

    public Object createMetadataPacket(VirtualDisplayHandle handle) {
        if (handle == null) return null;
        try {
            return PacketUtils.createEntityDataPacket(handle.entityId(), handle.nativeHandle());
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "[AxoDisplay] Error creando metadata para capa " + handle.type(), e);
            return null;
        }
    }

    public Object createMetadataPacket(PlayerDisplay display, Component text, Component restoreText) {
        if (display == null || text == null) return null;
        try {
            // The temporary text is set before the packet is created, so the packet is built while
            // that text is applied; the finally block runs after creation, including when creation
            // returns null or TextUtil throws.
            TextUtil.setDisplayText(display.getBukkitDisplay(), text);
            return createMetadataPacket(display);
        } finally {
            // A null restoreText clears the text to Component.empty() instead of leaving the
            // temporary text in place.
            TextUtil.setDisplayText(display.getBukkitDisplay(),
                    restoreText == null ? Component.empty() : restoreText);
        }
    }

    /**
     * Crea el paquete de metadatos con ajustes y texto temporales y después
     * restaura los ajustes y el texto indicados en el display.
     */
    public Object createMetadataPacket(PlayerDisplay display, Component text, Component restoreText,
                                       DisplaySettings settings, org.bukkit.Color backgroundColor,
                                       DisplaySettings restoreSettings,
                                       org.bukkit.Color restoreBackgroundColor) {
        // Returns null before touching the display when settings are missing; restoreSettings may
        // be null, in which case the temporary settings stay on the display and only the text is
        // restored.
        if (display == null || text == null || settings == null) return null;
        org.bukkit.entity.TextDisplay wrapper = display.getBukkitDisplay();
        try {
            // Settings go on before the text, and both are in place before createMetadataPacket
            // runs.
            applySettings(wrapper, settings, backgroundColor);
            TextUtil.setDisplayText(wrapper, text);
            return createMetadataPacket(display);
        } finally {
            if (restoreSettings != null) {
                applySettings(wrapper, restoreSettings, restoreBackgroundColor);
            }
            TextUtil.setDisplayText(wrapper,
                    restoreText == null ? Component.empty() : restoreText);
        }
    }

    /**
     * Copies each visual property from settings onto the Bukkit display; the background color
     * comes from its own argument, not from settings.
     */
    private static void applySettings(org.bukkit.entity.TextDisplay display,
                                      DisplaySettings settings,
                                      org.bukkit.Color backgroundColor) {
        display.setBackgroundColor(backgroundColor);
        display.setSeeThrough(settings.seeThrough());
        display.setBillboard(settings.billboard());
        display.setShadowed(settings.textShadow());
        display.setLineWidth(settings.lineWidth());
        display.setViewRange(settings.viewRange());
        display.setTransformation(settings.transformation());
    }

    public boolean sendPrepared(Player viewer, Object packet) {
        if (viewer == null || !viewer.isOnline() || packet == null) return false;
        // The start time is taken before sending, so the finally block records the duration of
        // every attempt, whether it succeeds, fails or throws; exceptions from the sender are not
        // caught here and reach the caller after the time is recorded.
        long started = System.nanoTime();
        try {
            boolean sent = packetSender.send(viewer, packet);
            if (sent) diagnostics.recordMetadataPacket(viewer.getUniqueId(), viewer.getName());
            return sent;
        } finally {
            diagnostics.recordMetadataSend(System.nanoTime() - started);
        }
    }

    public boolean sendDestroy(Player viewer, int entityId) {
        // Ids of zero or below are rejected here; a call such as sendDestroy(viewer, 5) resolves
        // to this overload rather than the varargs one, because Java tries non-varargs candidates
        // first.
        if (viewer == null || !viewer.isOnline() || entityId <= 0) return false;
        try {
            Object destroyPacket = PacketUtils.createRemoveEntitiesPacket(entityId);
            boolean sent = packetSender.send(viewer, destroyPacket);
            if (sent) diagnostics.recordDestroyPacket(viewer.getUniqueId(), viewer.getName());
            return sent;
        } catch (Exception e) {
            // Failures are logged only at fine level, and only when a logger was supplied.
            if (logger != null) logger.fine("[AxoDisplay] Error creando paquete de destrucción: " + e.getMessage());
            return false;
        }
    }

    public boolean sendDestroy(Player viewer, PlayerDisplay display) {
        if (display == null) return false;
        // Delegates to the single-id overload, so a display whose id is zero or negative also
        // yields false.
        return sendDestroy(viewer, display.getEntityId());
    }

    public boolean sendDestroy(Player viewer, int... entityIds) {
        // Unlike the single-id overload, this one only checks that the array is non-empty, not the
        // value of each id; all ids travel in one removal packet.
        if (viewer == null || !viewer.isOnline() || entityIds == null || entityIds.length == 0) return false;
        try {
            boolean sent = packetSender.send(viewer, PacketUtils.createRemoveEntitiesPacket(entityIds));
            if (sent) diagnostics.recordDestroyPacket(viewer.getUniqueId(), viewer.getName());
            return sent;
        } catch (Exception | LinkageError e) {
            if (logger != null) logger.fine("[AxoDisplay] Error destruyendo capas virtuales: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the same instance the counters are written to, including the one created when none
     * was supplied.
     */
    public RuntimeDiagnostics getDiagnostics() { return diagnostics; }
}
