/*
 * Keeps the registry of live per-player displays and routes creation, refresh, visibility and
 * layer requests to DisplayFactory, DisplayUpdater and TrackingManager. Two concurrent maps index
 * the same PlayerDisplay objects, one by player UUID and one by vehicle entity id; a third map
 * holds at most one pending delayed refresh per player. The running flag gates creation and
 * refreshes: start sets it and starts the updater, and stop clears it before tearing everything
 * down. Visibility flags live in the plugin's preferences store, and every change there is
 * followed by a tracking update run on the player's entity scheduler.
 */
package org.bralevan.axodisplay.display;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.config.GroupTemplate;
import org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics;
import org.bralevan.axodisplay.model.DisplayLayerInstance;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.packet.DisplayPacketManager;
import org.bralevan.axodisplay.packet.PassengerPacketManager;
import org.bralevan.axodisplay.tracking.PlayerTrackingAccess;
import org.bralevan.axodisplay.tracking.TrackingManager;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Lleva el registro de los displays vivos y centraliza las operaciones publicas sobre ellos.
 */
public final class DisplayManager {
    private final AxoDisplayPlugin plugin;
    private final DisplayFactory displayFactory;
    private final DisplayPacketManager displayPacketManager;
    private final PassengerPacketManager passengerPacketManager;
    private final TrackingManager trackingManager;
    private final DisplayUpdater displayUpdater;
    private final Logger logger;

    private final Map<UUID, PlayerDisplay> activeDisplays = new ConcurrentHashMap<>();
    /**
     * Secondary index for lookups by vehicle entity id. It is kept in step with activeDisplays by
     * getOrCreateDisplay and remove.
     */
    private final Map<Integer, PlayerDisplay> displaysByVehicleId = new ConcurrentHashMap<>();
    /**
     * Holds at most one handle per player, because scheduleRefresh cancels the previous handle
     * before storing a new one.
     */
    private final Map<UUID, SchedulerUtil.TaskHandle> pendingRefreshes = new ConcurrentHashMap<>();
    /**
     * Volatile so that tasks running on other scheduler threads see a stop immediately.
     */
    private volatile boolean running;

    public DisplayManager(AxoDisplayPlugin plugin, DisplayFactory displayFactory,
            DisplayPacketManager displayPacketManager, PassengerPacketManager passengerPacketManager,
            TrackingManager trackingManager, Logger logger,
            RuntimeDiagnostics diagnostics) {
        this.plugin = plugin;
        this.displayFactory = displayFactory;
        this.displayPacketManager = displayPacketManager;
        this.passengerPacketManager = passengerPacketManager;
        this.trackingManager = trackingManager;
        this.logger = logger;
        // The updater is built here with the tracking manager's viewer tracker. The manager then
        // registers itself so TrackingManager can call back into this registry.
        this.displayUpdater = new DisplayUpdater(plugin, this, displayPacketManager,
                trackingManager.getViewerTracker(), logger, diagnostics);
        this.trackingManager.setDisplayManager(this);
    }

    public void start() {
        running = true;
        displayUpdater.start();
    }

    /**
     * Running is cleared first, so any refresh or getOrCreateDisplay call reached during teardown
     * returns early instead of rebuilding displays.
     */
    public void stop() {
        running = false;
        displayUpdater.stop();
        removeAllDisplays();
    }

    // --- CRUD ---

    public PlayerDisplay getOrCreateDisplay(Player player) {
        // Returns null when the manager is stopped, the player is null or offline, or the player's
        // preferences are not loaded yet. No display is ever built before preferences are loaded.
        if (!running || player == null || !player.isOnline()) {
            return null;
        }
        UUID uuid = player.getUniqueId();
        if (!plugin.getPreferencesStore().isLoaded(uuid)) {
            return null;
        }
        UUID worldUuid = player.getWorld().getUID();
        PlayerDisplay existing = activeDisplays.get(uuid);
        // An existing display is reused only if it is valid, matches the player's current entity
        // id and belongs to the current world. After a world change, for example, belongsToWorld
        // fails, so the old display is removed and a new one is built.
        if (existing != null && existing.isValid()
                && existing.getVehicleEntityId() == player.getEntityId()
                && existing.belongsToWorld(worldUuid)) {
            return existing;
        }
        if (existing != null) {
            remove(player);
        }

        // The layer set comes from the player's group at creation time. A group change therefore
        // needs a refresh to take effect.
        GroupTemplate group = plugin.getGroupManager().getGroupForPlayer(player);
        PlayerDisplay created = displayFactory.createDisplay(player, group.displayLayers());
        // A failed creation registers nothing, so the next call tries again from scratch.
        if (created != null) {
            activeDisplays.put(uuid, created);
            displaysByVehicleId.put(created.getVehicleEntityId(), created);
            displayUpdater.updateText(player);
        }
        return created;
    }

    public PlayerDisplay getDisplay(Player player) {
        return player == null ? null : activeDisplays.get(player.getUniqueId());
    }

    public PlayerDisplay getDisplay(UUID uuid) {
        return uuid == null ? null : activeDisplays.get(uuid);
    }

    public PlayerDisplay getDisplayByVehicleId(int vehicleEntityId) {
        PlayerDisplay display = displaysByVehicleId.get(vehicleEntityId);
        // Invalidated displays still in the map are reported as null.
        return display != null && display.isValid() ? display : null;
    }

    /**
     * Order matters. The pending refresh is cancelled first so it cannot rebuild the display right
     * away. Viewers are hidden while the display is still registered. Only then is the display
     * dropped from both maps and invalidated, and finally the player's own viewer state is
     * cleared.
     */
    public void remove(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        cancelPendingRefresh(uuid);
        trackingManager.hideFromAll(player);
        PlayerDisplay display = activeDisplays.remove(uuid);
        displayUpdater.forget(uuid);
        if (display != null) {
            // The two-argument remove only drops the entry if it still maps to this same display
            // object, leaving a newer display under that id untouched.
            displaysByVehicleId.remove(display.getVehicleEntityId(), display);
            display.invalidate();
        }
        trackingManager.clearViewer(player);
    }

    /**
     * Performs a full rebuild: the old entities are destroyed, new ones are created, and the set
     * of viewers who see them is recomputed.
     */
    public void refresh(Player player) {
        if (!running || player == null || !player.isOnline()) {
            return;
        }
        remove(player);
        getOrCreateDisplay(player);
        trackingManager.updateTrackingForTarget(player);
    }

    /**
     * Agrupa varias peticiones de refresco en un unico recreate:
     * cada llamada cancela el refresco pendiente anterior.
     */
    public void scheduleRefresh(Player player, long delayTicks) {
        // Debounces refresh requests. For example, calls at tick 0 and tick 3 with a delay of 5
        // cancel the first task, and a single refresh runs at tick 8.
        if (!running || player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        cancelPendingRefresh(uuid);
        SchedulerUtil.TaskHandle task = SchedulerUtil.runEntityLater(plugin,
                player, () -> {
                    // The task removes its own entry first. Otherwise refresh, through remove and
                    // cancelPendingRefresh, would cancel the very handle that is running.
                    pendingRefreshes.remove(uuid);
                    if (!player.isOnline()) {
                        return;
                    }
                    refresh(player);
                    // After the rebuild, what the player sees as a viewer is recomputed too, not
                    // only who sees the player.
                    trackingManager.updateTrackingForViewer(player);
                    // Without native tracking, a full reconcile of all players runs one tick later
                    // on the global scheduler.
                    if (!PlayerTrackingAccess.hasNativeTracking()) {
                        SchedulerUtil.runGlobalLater(plugin,
                                trackingManager::reconcileAll, 1L);
                    }
                }, () -> pendingRefreshes.remove(uuid), delayTicks);
        // A null handle means nothing was scheduled, so nothing is recorded.
        if (task != null) {
            pendingRefreshes.put(uuid, task);
        }
    }

    /**
     * Clears session data only (pending refresh, tags, preference session). The display itself is
     * left to remove.
     */
    public void forgetPlayer(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        cancelPendingRefresh(uuid);
        plugin.getTagManager().forgetPlayer(uuid);
        plugin.getPreferencesStore().endSession(uuid);
    }

    private void cancelPendingRefresh(UUID uuid) {
        SchedulerUtil.TaskHandle pending = pendingRefreshes.remove(uuid);
        if (pending != null && !pending.isCancelled()) {
            pending.cancel();
        }
    }

    public void updateText(Player player) {
        if (!running || player == null) {
            return;
        }
        // Rendering runs on the player's entity scheduler rather than on the caller's thread.
        SchedulerUtil.executeEntity(plugin, player,
                () -> displayUpdater.updateText(player));
    }

    // --- Tracking ---

    public void show(Player target, Player viewer) {
        trackingManager.show(target, viewer);
    }

    public void hide(Player target, Player viewer) {
        trackingManager.hide(target, viewer);
    }

    // --- Estado de visibilidad ---

    public boolean isToggledOff(UUID uuid) {
        // The three hidden states are independent flags read from the same preferences record.
        return plugin.getPreferencesStore().get(uuid).toggledOff();
    }

    public boolean isAdminHidden(UUID uuid) {
        return plugin.getPreferencesStore().get(uuid).adminHidden();
    }

    public boolean isSelfHidden(UUID uuid) {
        return plugin.getPreferencesStore().get(uuid).selfHidden();
    }

    /** Alterna la preferencia del jugador. Devuelve true si el display quedo visible. */
    public boolean toggleDisplay(Player player) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // update returns the stored record, and its new flag drives both the visibility change and
        // the result.
        boolean off = plugin.getPreferencesStore().update(uuid,
                current -> current.withToggledOff(!current.toggledOff()))
                .toggledOff();
        updateVisibility(player, off);
        return !off;
    }

    /** Fija el ocultado de admin. Devuelve false si ya tenia ese valor. */
    public boolean setAdminHidden(Player player, boolean hide) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // Returns early when the flag already has that value, which skips both the store write and
        // the tracking work. setSelfHidden follows the same pattern.
        if (isAdminHidden(uuid) == hide) {
            return false;
        }
        plugin.getPreferencesStore().update(uuid,
                current -> current.withAdminHidden(hide));
        updateVisibility(player, hide);
        return true;
    }

    /** Fija el auto-ocultado. Devuelve false si ya tenia ese valor. */
    public boolean setSelfHidden(Player player, boolean hide) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        if (isSelfHidden(uuid) == hide) {
            return false;
        }
        plugin.getPreferencesStore().update(uuid,
                current -> current.withSelfHidden(hide));
        updateVisibility(player, hide);
        return true;
    }

    /** Alterna el ocultado de admin. Devuelve true si queda visible. */
    public boolean toggleAdminDisplay(Player player) {
        if (player == null) {
            return false;
        }
        // Unlike setAdminHidden, this always writes and always triggers a tracking update.
        boolean hide = plugin.getPreferencesStore().update(player.getUniqueId(),
                current -> current.withAdminHidden(!current.adminHidden()))
                .adminHidden();
        updateVisibility(player, hide);
        return !hide;
    }

    /**
     * Hiding removes the player's display from every viewer. Showing does not force visibility; it
     * recomputes tracking for the player as a target.
     */
    private void updateVisibility(Player player, boolean hide) {
        SchedulerUtil.executeEntity(plugin, player, () -> {
            if (hide) {
                trackingManager.hideFromAll(player);
            } else {
                trackingManager.updateTrackingForTarget(player);
            }
        });
    }

    // --- Estado y utilidades ---

    public void removeAllDisplays() {
        // Pending refreshes are cancelled first so none of them can rebuild a display during
        // teardown.
        for (SchedulerUtil.TaskHandle task : pendingRefreshes.values()) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        pendingRefreshes.clear();
        // Online players go through the full remove sequence. Entries left over for players no
        // longer online are only invalidated before both maps are cleared.
        for (Player player : Bukkit.getOnlinePlayers()) {
            remove(player);
        }
        for (PlayerDisplay display : activeDisplays.values()) {
            display.invalidate();
        }
        activeDisplays.clear();
        displaysByVehicleId.clear();
        trackingManager.getViewerTracker().clear();
    }

    public TrackingManager getTrackingManager() {
        return trackingManager;
    }

    public AxoDisplayPlugin getPlugin() {
        return plugin;
    }

    public PassengerPacketManager getPassengerPacketManager() {
        return passengerPacketManager;
    }

    public DisplayUpdater getDisplayUpdater() {
        return displayUpdater;
    }

    /**
     * May create the display first. Returns false if no display can be obtained or the factory
     * rejects the template, for example because of a duplicate id. On success the text is
     * re-rendered and viewers are synced to the new layer set.
     */
    public boolean addLayer(Player player, DisplayLayerTemplate template) {
        PlayerDisplay display = getOrCreateDisplay(player);
        if (display == null || !displayFactory.addLayer(player, display, template)) {
            return false;
        }
        displayUpdater.updateText(player);
        trackingManager.syncVisibleLayers(player, display);
        return true;
    }

    /**
     * Works only on an existing display and never creates one. Viewers are synced only when a
     * layer was actually removed.
     */
    public boolean removeLayer(Player player, String layerId) {
        PlayerDisplay display = getDisplay(player);
        if (display == null) {
            return false;
        }
        DisplayLayerInstance removed = display.removeLayer(layerId);
        if (removed == null) {
            return false;
        }
        displayUpdater.updateText(player);
        trackingManager.syncVisibleLayers(player, display);
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public int getActiveDisplayCount() {
        return activeDisplays.size();
    }
}
