/*
 * Shows each player's virtual display to nearby viewers and takes it away again, by sending spawn,
 * metadata, mount and destroy packets and recording each viewer-target pair in the ViewerTracker.
 * A show runs in two steps. On the target's side it checks eligibility and builds an immutable
 * snapshot of position, layers and metadata packets; on the viewer's side it checks the viewer,
 * sends the packets and records the session. Hides destroy the entity ids stored in the session.
 * Reconciling a target works out its candidate viewers from the players tracking it, hides the
 * others, and then either rechecks or shows each candidate. setDisplayManager must be called
 * before any display can appear.
 */
package org.bralevan.axodisplay.tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.command.CommandPermissions;
import org.bralevan.axodisplay.display.DisplayManager;
import org.bralevan.axodisplay.hook.VanishHook;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.model.VirtualDisplayHandle;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.packet.DisplayPacketManager;
import org.bralevan.axodisplay.packet.PacketUtils;
import org.bralevan.axodisplay.packet.PassengerPacketManager;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Orchestrates tracking by coordinating display ownership and packet delivery.
 *
 * <p>Target-owned state is prepared on the target's region and then handed
 * to the viewer region for transport.</p>
 */
public final class TrackingManager {

    private final AxoDisplayPlugin plugin;
    private final ViewerTracker viewerTracker;
    private final DisplayPacketManager displayPacketManager;
    private final PassengerPacketManager passengerPacketManager;
    private final Logger logger;
    /**
     * Not final and null until setDisplayManager runs; several paths check for null before using
     * it.
     */
    private DisplayManager displayManager;
    /**
     * Shared by reconcileTick and clearReconcileQueue; each poll hands out the batch of online
     * player UUIDs to reconcile for that tick.
     */
    private final ReconcileQueue<UUID> reconcileQueue = new ReconcileQueue<>(100);

    public TrackingManager(AxoDisplayPlugin plugin,
                          ViewerTracker viewerTracker,
                          DisplayPacketManager displayPacketManager,
                          PassengerPacketManager passengerPacketManager,
                          Logger logger) {
        this.plugin = plugin;
        this.viewerTracker = viewerTracker;
        this.displayPacketManager = displayPacketManager;
        this.passengerPacketManager = passengerPacketManager;
        this.logger = logger;
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public ViewerTracker getViewerTracker() {
        return viewerTracker;
    }

    // ===== Show / Hide cycle =====

    public void show(Player target, Player viewer) {
        // Only the viewer's UUID is captured, so the viewer is looked up again after the
        // target-side step.
        if (target == null || viewer == null) return;
        UUID viewerUuid = viewer.getUniqueId();
        // The eligibility and snapshot work must run on the target's side, because it reads the
        // target's location, passengers and display.
        SchedulerUtil.executeEntity(plugin, target, () -> prepareShow(target, viewerUuid));
    }

    private void prepareShow(Player target, UUID viewerUuid) {
        UUID targetUuid = target.getUniqueId();
        boolean self = targetUuid.equals(viewerUuid);
        // A self view skips the isTrackedBy check; any other viewer must be among the target's
        // tracked players, or any display they already have is torn down.
        if (!isTargetEligible(target) || (!self && !isTrackedBy(target, viewerUuid))) {
            hideForViewer(targetUuid, viewerUuid);
            return;
        }
        prepareTrackedViewer(target, viewerUuid);
    }

    private void prepareTrackedViewer(Player target, UUID viewerUuid) {
        UUID targetUuid = target.getUniqueId();
        if (displayManager == null) {
            logger.warning("[AxoDisplay] No se puede mostrar un display: DisplayManager no está inicializado.");
            return;
        }
        // Read before getOrCreateDisplay so that a non-null value means the display already
        // existed and is being reused rather than newly built.
        PlayerDisplay previousDisplay = displayManager.getDisplay(target);
        PlayerDisplay display = displayManager.getOrCreateDisplay(target);
        if (display == null || !display.isValid()) return;

        // Viewers that already have the display spawned only need their eligibility rechecked.
        TrackingSession existingSession = viewerTracker.getSession(viewerUuid, targetUuid);
        if (existingSession != null && existingSession.isSpawned() && viewerTracker.isViewing(viewerUuid, targetUuid)) {
            // This path only rechecks the viewer on its own side and hides on failure; it never
            // respawns or resends metadata.
            revalidateViewer(viewerUuid, capturePosition(target, display));
            return;
        }

        // A reused display still has its text applied once before a new spawn.
        if (previousDisplay != null && (existingSession == null || !existingSession.isSpawned())) {
            displayManager.getDisplayUpdater().updateText(target);
        }

        Location targetLocation = target.getLocation();
        List<LayerSnapshot> layers = new ArrayList<>();
        boolean bedrockViewer = plugin.getBedrockHook().isBedrockPlayer(viewerUuid);
        for (VirtualDisplayHandle layer : display.getVisibleHandles(bedrockViewer)) {
            // Each layer handle is moved to the target's current coordinates before its metadata
            // packet is built.
            PacketUtils.setVirtualDisplayPosition(
                    layer.nativeHandle(),
                    targetLocation.getX(),
                    targetLocation.getY(),
                    targetLocation.getZ()
            );
            Object metadata = displayPacketManager.createMetadataPacket(layer);
            // If any layer fails to produce a metadata packet, the whole show is abandoned:
            // nothing is sent and no session is recorded.
            if (metadata == null) return;
            layers.add(new LayerSnapshot(layer, metadata));
        }
        int[] passengerIds = passengerPacketManager.getRealPassengerIds(target);
        // The snapshot copies the coordinates and ids, so the viewer-side step never has to read
        // the target's live state.
        TargetSnapshot snapshot = new TargetSnapshot(
                targetUuid,
                target.getWorld().getUID(),
                targetLocation.getX(),
                targetLocation.getY(),
                targetLocation.getZ(),
                target.getEntityId(),
                passengerIds,
                display,
                List.copyOf(layers)
        );
        Player viewer = Bukkit.getPlayer(viewerUuid);
        // If the viewer went offline in the meantime, nothing is scheduled and the tracker is left
        // unchanged.
        if (viewer != null) {
            SchedulerUtil.executeEntity(plugin, viewer,
                    () -> finishShow(viewer, snapshot));
        }
    }

    private void finishShow(Player viewer, TargetSnapshot target) {
        UUID viewerUuid = viewer.getUniqueId();
        // Eligibility is checked again with the snapshot coordinates, because the viewer may have
        // moved or lost permission since the target-side step.
        if (!isViewerEligible(viewer, target)) {
            hideOnViewer(target.targetUuid(), viewer);
            return;
        }

        TrackingSession existing = viewerTracker.getSession(viewerUuid, target.targetUuid());
        // Another show may have spawned the layers between scheduling and now, and spawning twice
        // would duplicate the entities.
        if (existing != null && existing.isSpawned()) {
            return;
        }
        Location spawnLocation = new Location(viewer.getWorld(), target.x(), target.y(), target.z());
        List<Integer> spawned = new ArrayList<>();
        boolean success = true;
        for (LayerSnapshot layer : target.layers()) {
            // Spawn then metadata for each layer. An id is recorded once its spawn succeeds, so a
            // layer whose metadata send fails is still destroyed. For example, with layers A and B
            // where B's metadata fails, spawned is [A, B] and both are destroyed.
            if (!displayPacketManager.sendSpawn(viewer, layer.handle(), spawnLocation)) {
                success = false;
                break;
            }
            spawned.add(layer.handle().entityId());
            if (!displayPacketManager.sendPrepared(viewer, layer.metadataPacket())) {
                success = false;
                break;
            }
        }
        // The mount is tried only when every layer went out. It puts the layer ids on the target's
        // entity id together with the target's real passenger ids.
        boolean mounted = success && passengerPacketManager.mount(
                viewer,
                target.vehicleEntityId(),
                target.passengerIds(),
                target.layers().stream()
                        .mapToInt(layer -> layer.handle().entityId())
                        .toArray()
        );
        if (!mounted) {
            // Rolls back whatever was spawned, so a failed show leaves no stray entities and no
            // session.
            displayPacketManager.sendDestroy(viewer, spawned.stream().mapToInt(Integer::intValue).toArray());
            return;
        }

        // The session is created and marked only after every packet succeeded; markSpawned stores
        // a copy of the ids and setMounted stamps the mount time.
        TrackingSession session = viewerTracker.getOrCreateSession(viewerUuid, target.targetUuid());
        session.markSpawned(target.layers().stream()
                .mapToInt(layer -> layer.handle().entityId())
                .toArray());
        session.setMounted(true);
        viewerTracker.registerViewing(viewerUuid, target.targetUuid());

        // Refresh the text once on the target's region now that this viewer sees the display.
        Player targetPlayer = Bukkit.getPlayer(target.targetUuid());
        if (targetPlayer != null) {
            SchedulerUtil.executeEntity(plugin, targetPlayer, () -> {
                // The display may have been replaced or the viewer unregistered between scheduling
                // and running, so the refresh runs only if both still hold.
                if (target.display().isValid()
                        && displayManager.getDisplay(targetPlayer) == target.display()
                        && viewerTracker.isViewing(viewerUuid, target.targetUuid())) {
                    displayManager.getDisplayUpdater().updateText(targetPlayer);
                }
            });
        }
    }

    private boolean isTargetEligible(Player target) {
        // Any false result makes the callers hide the target from viewers; the checks cover online
        // and alive, hidden game modes, disabled worlds, permission, cinematic mode and the
        // display manager's hide and toggle flags.
        if (!target.isOnline() || target.isDead()) return false;
        GameMode gameMode = target.getGameMode();
        if (plugin.getConfigManager().isHideInSpectator()
                && gameMode == GameMode.SPECTATOR) return false;
        if (plugin.getConfigManager().isHideInCreative()
                && gameMode == GameMode.CREATIVE) return false;
        if (plugin.getConfigManager().getDisabledWorlds()
                .contains(target.getWorld().getName())) return false;
        if (!target.hasPermission("axodisplay.player.use")) return false;
        UUID targetUuid = target.getUniqueId();
        if (plugin.getClientCompatibilityHook().cinematic(targetUuid)) return false;
        if (displayManager != null && (displayManager.isAdminHidden(targetUuid)
                || displayManager.isToggledOff(targetUuid) || displayManager.isSelfHidden(targetUuid))) {
            return false;
        }
        // Returns true unless the vanish module is enabled, the config hides vanished players, and
        // the target is vanished.
        return !plugin.isModuleEnabled(PluginModule.VANISH)
                || !plugin.getConfigManager().isHideInVanish()
                || !VanishHook.isVanished(target);
    }

    private boolean isViewerEligible(Player viewer, TargetSnapshot target) {
        // Turns the snapshot into a TargetPosition so that the show path and the recheck path
        // share one eligibility check.
        return isViewerEligible(viewer, new TargetPosition(
                target.targetUuid(),
                target.worldUuid(),
                target.x(),
                target.y(),
                target.z(),
                target.display()));
    }

    private boolean isViewerEligible(Player viewer, TargetPosition target) {
        if (!viewer.isOnline() || !target.display().isValid()) return false;
        if (plugin.getClientCompatibilityHook().cinematic(viewer.getUniqueId())) return false;
        boolean selfView = viewer.getUniqueId().equals(target.targetUuid());
        // Seeing yourself needs both the show-self config and the self variant of the see
        // permission; other viewers need the non-self variant.
        if (selfView) {
            if (!plugin.getConfigManager().isShowSelf() || !hasSeePermission(viewer, true)) return false;
        } else if (!hasSeePermission(viewer, false)) {
            return false;
        }
        Location viewerLocation = viewer.getLocation();
        // The last check is the world and distance test against the configured tracking distance,
        // using the viewer's live position.
        return target.contains(
                viewer.getWorld().getUID(),
                viewerLocation.getX(),
                viewerLocation.getY(),
                viewerLocation.getZ(),
                plugin.getConfigManager().getTrackingDistance());
    }

    private TargetPosition capturePosition(Player target, PlayerDisplay display) {
        Location location = target.getLocation();
        // Captures the target's live position with the display it was paired with, for a later
        // recheck on the viewer's side.
        return new TargetPosition(
                target.getUniqueId(),
                target.getWorld().getUID(),
                location.getX(),
                location.getY(),
                location.getZ(),
                display);
    }

    private void revalidateViewer(UUID viewerUuid, TargetPosition position) {
        Player viewer = Bukkit.getPlayer(viewerUuid);
        // An offline viewer cannot receive packets, so only the tracker entry is dropped.
        if (viewer == null) {
            viewerTracker.unregisterViewing(viewerUuid, position.targetUuid());
            return;
        }
        SchedulerUtil.executeEntity(plugin, viewer, () -> {
            // Skips the check when the display has been invalidated or replaced, since a newer
            // show or sync owns the state now.
            if (!position.display().isValid()
                    || displayManager.getDisplay(position.targetUuid()) != position.display()) return;
            // A recheck only ever hides; a viewer who passes keeps the entities it already has.
            if (!isViewerEligible(viewer, position)) hideOnViewer(position.targetUuid(), viewer);
        });
    }

    private boolean hasSeePermission(Player viewer, boolean isSelf) {
        return CommandPermissions.canSee(viewer, isSelf);
    }

    private boolean isTrackedBy(Player target, UUID viewerUuid) {
        // A linear scan of the target's tracked players, comparing by UUID.
        for (Player player : PlayerTrackingAccess.trackedPlayers(target)) {
            if (player.getUniqueId().equals(viewerUuid)) return true;
        }
        return false;
    }

    public void hide(Player target, Player viewer) {
        if (target == null || viewer == null) return;
        hide(target.getUniqueId(), viewer);
    }

    public void onViewerLostVehicle(UUID viewerUuid, int vehicleEntityId) {
        // Looks up the target by vehicle id through the passenger manager first, then through the
        // display's vehicle id. If neither finds it, nothing changes.
        UUID targetUuid = passengerPacketManager.getPlayerUuidByVehicle(vehicleEntityId);
        if (targetUuid == null && displayManager != null) {
            PlayerDisplay display = displayManager.getDisplayByVehicleId(vehicleEntityId);
            if (display != null) {
                targetUuid = display.getOwnerUuid();
            }
        }
        if (targetUuid != null) {
            // Only the tracker entry is removed here and no destroy packet is sent.
            viewerTracker.unregisterViewing(viewerUuid, targetUuid);
        }
    }

    private void hide(UUID targetUuid, Player viewer) {
        // Destroy packets for a viewer are always sent from the viewer's side.
        SchedulerUtil.executeEntity(plugin, viewer, () -> hideOnViewer(targetUuid, viewer));
    }

    private void hideOnViewer(UUID targetUuid, Player viewer) {
        UUID viewerUuid = viewer.getUniqueId();
        // The ids are read before unregisterViewing, so they are in hand whatever unregistering
        // does to the session.
        TrackingSession session = viewerTracker.getSession(viewerUuid, targetUuid);
        boolean spawned = session != null && session.isSpawned();
        if (spawned) {
            int[] entityIds = session.getDisplayEntityIds();
            viewerTracker.unregisterViewing(viewerUuid, targetUuid);
            // A destroy is skipped for an offline viewer or an empty id set.
            if (viewer.isOnline() && entityIds.length > 0) {
                displayPacketManager.sendDestroy(viewer, entityIds);
            }
            return;
        }

        // A session that was never spawned, or no session at all, still has its tracker entry
        // removed.
        viewerTracker.unregisterViewing(viewerUuid, targetUuid);
    }

    private void hideForViewer(UUID targetUuid, UUID viewerUuid) {
        Player viewer = Bukkit.getPlayer(viewerUuid);
        // An online viewer is torn down on its own side; an offline one only needs its tracker
        // entry dropped.
        if (viewer != null) {
            hide(targetUuid, viewer);
        } else {
            viewerTracker.unregisterViewing(viewerUuid, targetUuid);
        }
    }

    public void hideFromAll(Player target) {
        if (target == null) return;
        UUID targetUuid = target.getUniqueId();
        // Iterates over a copy, because hideForViewer can unregister viewers straight away and so
        // change the live viewer set.
        for (UUID viewerUuid : new HashSet<>(viewerTracker.getViewers(targetUuid))) {
            hideForViewer(targetUuid, viewerUuid);
        }
    }

    /**
     * Reconciles the exact visible layer set for every active session.
     *
     * <p>Only newly visible layers are spawned, previously visible ones remain
     * untouched, and only obsolete identities are destroyed.</p>
     */
    public void syncVisibleLayers(Player target, PlayerDisplay display) {
        // The layer set is worked out per viewer, because Bedrock viewers can get a different set
        // of visible handles.
        if (target == null || display == null || !display.isValid()) return;
        UUID targetUuid = target.getUniqueId();
        Location location = target.getLocation();
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        int vehicleEntityId = target.getEntityId();
        viewers:
        for (UUID viewerUuid : Set.copyOf(viewerTracker.getViewers(targetUuid))) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            if (viewer == null) continue;
            boolean bedrockViewer = plugin.getBedrockHook().isBedrockPlayer(viewerUuid);
            List<LayerSnapshot> desiredLayers = new ArrayList<>();
            for (VirtualDisplayHandle layer : display.getVisibleHandles(bedrockViewer)) {
                Object metadata = displayPacketManager.createMetadataPacket(layer);
                // A null metadata packet skips that viewer entirely, leaving its current entities
                // untouched.
                if (metadata == null) continue viewers;
                desiredLayers.add(new LayerSnapshot(layer, metadata));
            }
            int[] desiredEntityIds = desiredLayers.stream()
                    .mapToInt(layer -> layer.handle().entityId())
                    .toArray();
            // Passenger ids are read on the target's side, where the target's state is read.
            int[] passengerIds = passengerPacketManager.getRealPassengerIds(target);
            SchedulerUtil.executeEntity(plugin, viewer, () -> {
                TrackingSession session = viewerTracker.getSession(viewerUuid, targetUuid);
                // Only viewers that are already spawned and registered are brought up to date;
                // others get their layers from a full show.
                if (session == null || !session.isSpawned()
                        || !viewerTracker.isViewing(viewerUuid, targetUuid)) return;
                Set<Integer> current = new HashSet<>();
                for (int id : session.getDisplayEntityIds()) current.add(id);
                Set<Integer> desired = new HashSet<>();
                for (int id : desiredEntityIds) desired.add(id);
                // Example: current {10, 11} and desired {11, 12} give obsolete [10]. Layer 12 is
                // then spawned, the mount is sent with [11, 12], and the session stores [11, 12].
                int[] obsolete = current.stream()
                        .filter(id -> !desired.contains(id))
                        .mapToInt(Integer::intValue)
                        .toArray();
                if (obsolete.length > 0) displayPacketManager.sendDestroy(viewer, obsolete);

                // Newly added layers spawn at the target coordinates captured before scheduling.
                Location spawnLocation = new Location(viewer.getWorld(), x, y, z);
                List<Integer> added = new ArrayList<>();
                boolean success = true;
                for (LayerSnapshot layer : desiredLayers) {
                    int id = layer.handle().entityId();
                    // Layers the viewer already has are not spawned or sent metadata again.
                    if (current.contains(id)) continue;
                    if (!displayPacketManager.sendSpawn(viewer, layer.handle(), spawnLocation)
                            || !displayPacketManager.sendPrepared(viewer, layer.metadataPacket())) {
                        success = false;
                        break;
                    }
                    added.add(id);
                }
                // The mount is sent again with the full desired set, because the layers riding the
                // vehicle have changed.
                if (!success || !passengerPacketManager.mount(viewer, vehicleEntityId,
                        passengerIds, desiredEntityIds)) {
                    // On failure only the layers added in this pass are destroyed, and the session
                    // keeps the ids it had before.
                    if (!added.isEmpty()) {
                        displayPacketManager.sendDestroy(viewer,
                                added.stream().mapToInt(Integer::intValue).toArray());
                    }
                    return;
                }
                session.replaceDisplayEntityIds(desiredEntityIds);
            });
        }
    }

    public void discardViewer(Player viewer) {
        // Only bookkeeping on the calling thread: no destroy packets are sent, unlike clearViewer.
        if (viewer == null) return;
        UUID viewerUuid = viewer.getUniqueId();
        for (UUID target : new HashSet<>(viewerTracker.getTargets(viewerUuid))) {
            viewerTracker.unregisterViewing(viewerUuid, target);
        }
        viewerTracker.removeViewer(viewerUuid);
    }

    public void clearViewer(Player viewer) {
        if (viewer == null) return;
        // Runs on the viewer's side, so each target's entities are destroyed through hideOnViewer
        // before the viewer's tracker entries are removed.
        SchedulerUtil.executeEntity(plugin, viewer, () -> {
            UUID viewerUuid = viewer.getUniqueId();
            for (UUID target : new HashSet<>(viewerTracker.getTargets(viewerUuid))) {
                hideOnViewer(target, viewer);
            }
            viewerTracker.removeViewer(viewerUuid);
        });
    }

    public void updateTrackingForViewer(Player viewer) {
        if (viewer == null) return;
        SchedulerUtil.executeEntity(plugin, viewer, () -> updateViewerOnOwningRegion(viewer));
    }

    private void updateViewerOnOwningRegion(Player viewer) {
        if (!viewer.isOnline()) return;
        UUID viewerUuid = viewer.getUniqueId();
        for (UUID targetUuid : new HashSet<>(viewerTracker.getTargets(viewerUuid))) {
            // Targets that are no longer online are dropped for this viewer.
            if (Bukkit.getPlayer(targetUuid) == null) hideOnViewer(targetUuid, viewer);
        }
        if (plugin.getConfigManager().isShowSelf()) {
            // The self view goes through the full show path, with the viewer acting as its own
            // target.
            show(viewer, viewer);
        } else {
            hideOnViewer(viewerUuid, viewer);
        }
    }

    /**
     * Reconciles visibility from the target's current state, independently of
     * Bukkit's per-player tracking events.
     */
    public void updateTrackingForTarget(Player target) {
        if (target == null) return;
        // All reconciling runs on the target's side, because it reads the target's tracked players
        // and position.
        SchedulerUtil.executeEntity(plugin, target, () -> updateTargetOnOwningRegion(target));
    }

    private void updateTargetOnOwningRegion(Player target) {
        long start = System.nanoTime();
        try {
            reconcileTarget(target);
        } finally {
            // Timing is recorded in finally, so a reconcile that throws is still measured.
            displayPacketManager.getDiagnostics().recordTrackingReconcile(System.nanoTime() - start);
        }
    }

    private void reconcileTarget(Player target) {
        // An offline or ineligible target is hidden from everyone who is currently registered.
        if (!target.isOnline() || !isTargetEligible(target)) {
            hideFromAll(target);
            return;
        }
        UUID targetUuid = target.getUniqueId();
        Set<UUID> candidates = new HashSet<>();
        for (Player viewer : PlayerTrackingAccess.trackedPlayers(target)) {
            candidates.add(viewer.getUniqueId());
        }
        // The target counts as its own candidate only when show-self is enabled.
        if (plugin.getConfigManager().isShowSelf()) candidates.add(targetUuid);
        for (UUID currentViewer : new HashSet<>(viewerTracker.getViewers(targetUuid))) {
            if (!candidates.contains(currentViewer)) {
                if (!currentViewer.equals(targetUuid)) {
                    // Viewers leaving the candidate set also have the target's vehicle forgotten
                    // for them; the target itself is exempt.
                    passengerPacketManager.forgetVehicle(currentViewer, target.getEntityId());
                }
                hideForViewer(targetUuid, currentViewer);
            }
        }
        PlayerDisplay display = displayManager == null ? null : displayManager.getDisplay(target);
        // With no display yet the position stays null, so every candidate goes through
        // prepareTrackedViewer, which creates the display.
        TargetPosition position = display == null ? null : capturePosition(target, display);
        for (UUID viewerUuid : candidates) {
            TrackingSession session = viewerTracker.getSession(viewerUuid, targetUuid);
            // Spawned, registered viewers are only rechecked; everyone else gets a full show
            // attempt.
            if (position != null && session != null && session.isSpawned()
                    && viewerTracker.isViewing(viewerUuid, targetUuid)) {
                revalidateViewer(viewerUuid, position);
            } else {
                prepareTrackedViewer(target, viewerUuid);
            }
        }
    }

    /**
     * Reconciles the batch of online players handed out by the reconcile queue for this tick.
     */
    public void reconcileTick(long tick) {
        // The supplier gives the queue the current online UUIDs, and the queue hands back this
        // tick's batch.
        for (UUID targetUuid : reconcileQueue.poll(tick, () -> Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getUniqueId).toList())) {
            Player target = Bukkit.getPlayer(targetUuid);
            // Players who went offline between polling and lookup are skipped.
            if (target != null) updateTrackingForTarget(target);
        }
    }

    public void clearReconcileQueue() {
        // Drops any pending batch state in the queue.
        reconcileQueue.clear();
    }

    public void reconcileAll() {
        // Schedules every online player at once, without the queue's batching.
        for (Player target : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.executeEntity(plugin, target, () -> updateTargetOnOwningRegion(target));
        }
    }

    /**
     * Built on the target's side and read on the viewer's side. vehicleEntityId is the target's
     * own entity id, and the layers list is unmodifiable.
     */
    private record TargetSnapshot(
            UUID targetUuid,
            UUID worldUuid,
            double x,
            double y,
            double z,
            int vehicleEntityId,
            int[] passengerIds,
            PlayerDisplay display,
            List<LayerSnapshot> layers) {
    }

    /**
     * Pairs each layer with its prebuilt metadata packet, so the viewer side only has to send it.
     */
    private record LayerSnapshot(VirtualDisplayHandle handle, Object metadataPacket) {
    }

    /**
     * The minimum needed to recheck a viewer without touching the target's live state.
     */
    record TargetPosition(
            UUID targetUuid,
            UUID worldUuid,
            double x,
            double y,
            double z,
            PlayerDisplay display) {
        boolean contains(UUID viewerWorld, double viewerX, double viewerY, double viewerZ, double distance) {
            // A different world, a non-finite distance or a negative distance always fails.
            if (!worldUuid.equals(viewerWorld) || !Double.isFinite(distance) || distance < 0) return false;
            double dx = viewerX - x;
            double dy = viewerY - y;
            double dz = viewerZ - z;
            // Compares squared lengths and so needs no square root, and the boundary counts as
            // inside. With distance 50 and offsets of 30, 0 and 40, the squared length is 2500,
            // which is within 2500, so the viewer is in range.
            return dx * dx + dy * dy + dz * dz <= distance * distance;
        }
    }
}
