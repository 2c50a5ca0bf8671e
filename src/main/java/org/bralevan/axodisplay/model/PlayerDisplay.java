/*
 * Tracks the runtime state of one player's virtual display: a base text entity identified by
 * entityId, plus extra layers keyed by template id. Adding or removing a layer rebuilds an
 * unmodifiable sorted list. Per-tick readers such as getLayers, getAllEntityIds and the visibility
 * queries iterate that snapshot without sorting. The visibility queries always put the base entity
 * first and filter layers by their visible flag and by BedrockDisplayPolicy. The class also caches
 * the last position, text, settings, background colour, cosmetic offset and per-viewer text, so
 * callers can skip unchanged sends.
 */
package org.bralevan.axodisplay.model;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.hook.BedrockDisplayPolicy;
import org.bukkit.Color;
import org.bukkit.entity.TextDisplay;

/**
 * Estado runtime de la visualización de un jugador. {@code entityId} apunta a la capa base.
 */
public final class PlayerDisplay {

    /**
     * Sorts by ascending order, then by descending priority, then by id in string order. Example:
     * two layers with order 1 and priorities 5 and 10 put the priority-10 layer first.
     */
    private static final Comparator<DisplayLayerInstance> LAYER_COMPARATOR =
            Comparator
                    .comparingInt((final DisplayLayerInstance layer) -> layer.template().order())
                    .thenComparing(Comparator.comparingInt((final DisplayLayerInstance layer) -> layer.template().priority()).reversed())
                    .thenComparing(layer -> layer.template().id());

    private final UUID ownerUuid;
    private final UUID worldUuid;
    private final int vehicleEntityId;
    private final int entityId;
    private final UUID entityUuid;
    private final Object nativeHandle;
    private final TextDisplay bukkitDisplay;

    private final Map<String, DisplayLayerInstance> layers = new ConcurrentHashMap<>();
    /**
     * This list is replaced as a whole and never mutated, because toList yields an unmodifiable
     * list; volatile lets readers see each new list.
     */
    private volatile List<DisplayLayerInstance> cachedSortedLayers = List.of();
    /**
     * NaN means no position yet: Double.compare(NaN, x) is nonzero for any non-NaN x, so the first
     * real position always counts as a change.
     */
    private volatile double lastX = Double.NaN;
    private volatile double lastY = Double.NaN;
    private volatile double lastZ = Double.NaN;

    // Último estado aplicado.
    private volatile String lastRenderedText;
    private volatile DisplaySettings lastAppliedSettings;
    private volatile Color lastAppliedBackgroundColor;
    private volatile float lastAppliedCosmeticYOffset;

    private volatile boolean valid = true;

    private final Map<UUID, String> lastViewerRenderedText = new ConcurrentHashMap<>();

    public PlayerDisplay(final UUID ownerUuid, final UUID worldUuid, final int vehicleEntityId,
                         final int entityId, final UUID entityUuid,
                         final Object nativeHandle, final TextDisplay bukkitDisplay) {
        this.ownerUuid = ownerUuid;
        this.worldUuid = worldUuid;
        this.vehicleEntityId = vehicleEntityId;
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.nativeHandle = nativeHandle;
        this.bukkitDisplay = bukkitDisplay;
    }

    public UUID getOwnerUuid() { return this.ownerUuid; }
    public UUID getWorldUuid() { return this.worldUuid; }
    public boolean belongsToWorld(final UUID candidateWorldUuid) { return this.worldUuid.equals(candidateWorldUuid); }
    public int getEntityId() { return this.entityId; }

    /** IDs de entidad virtuales de esta instancia: base (si es positiva) y layers. */
    public int[] getAllEntityIds() {
        // The volatile list is read once, so the array size and the loop use the same snapshot
        // even if layers change meanwhile.
        final List<DisplayLayerInstance> currentLayers = this.cachedSortedLayers;
        // The base id counts only when it is positive. Example: base id 0 with two layers yields
        // an array of length 2.
        final int size = currentLayers.size() + (this.entityId > 0 ? 1 : 0);
        final int[] result = new int[size];

        int i = 0;
        if (this.entityId > 0) result[i++] = this.entityId;
        for (final DisplayLayerInstance layer : currentLayers) result[i++] = layer.handle().entityId();
        return result;
    }

    public int getVehicleEntityId() { return this.vehicleEntityId; }
    public UUID getEntityUuid() { return this.entityUuid; }
    public Object getNativeHandle() { return this.nativeHandle; }
    public TextDisplay getBukkitDisplay() { return this.bukkitDisplay; }

    public void addLayer(final DisplayLayerInstance layer) {
        if (layer != null) {
            // A layer whose template id is already present replaces the earlier one.
            this.layers.put(layer.template().id(), layer);
            updateSortedLayers();
        }
    }

    public DisplayLayerInstance getLayer(final String id) { return id == null ? null : this.layers.get(id); }

    public DisplayLayerInstance removeLayer(final String id) {
        if (id == null) return null;
        final DisplayLayerInstance removed = this.layers.remove(id);
        // The list is re-sorted only when something was actually removed; the removed instance, or
        // null, is returned.
        if (removed != null) updateSortedLayers();
        return removed;
    }

    private void updateSortedLayers() {
        this.cachedSortedLayers = this.layers.values().stream()
                .sorted(LAYER_COMPARATOR)
                .toList();
    }

    /**
     * Returns the unmodifiable snapshot itself; later adds and removals swap in a new list instead
     * of changing this one.
     */
    public Collection<DisplayLayerInstance> getLayers() {
        // Cache ordenada para evitar sort en cada tick.
        return this.cachedSortedLayers;
    }

    public int[] getVisibleEntityIds() {
        // The no-argument variant treats the viewer as non-Bedrock.
        return getVisibleEntityIds(false);
    }

    public int[] getVisibleEntityIds(final boolean bedrockViewer) {
        // Unlike getAllEntityIds, the base id is added without the positive check; visible layers
        // follow in sorted order.
        return Stream.concat(Stream.of(this.entityId),
                        this.cachedSortedLayers.stream()
                                .filter(DisplayLayerInstance::visible)
                                .filter(layer -> BedrockDisplayPolicy.supports(layer.template(), bedrockViewer))
                                .map(layer -> layer.handle().entityId()))
                .mapToInt(Integer::intValue)
                .toArray();
    }

    public Collection<VirtualDisplayHandle> getVisibleHandles() {
        // The no-argument variant treats the viewer as non-Bedrock.
        return getVisibleHandles(false);
    }

    public Collection<VirtualDisplayHandle> getVisibleHandles(final boolean bedrockViewer) {
        return Stream.concat(
                        // La capa base se incluye siempre.
                        Stream.of(new VirtualDisplayHandle(this.entityId, this.entityUuid,
                                this.nativeHandle, this.bukkitDisplay, DisplayLayerTemplate.Type.TEXT)),
                        this.cachedSortedLayers.stream()
                                .filter(DisplayLayerInstance::visible)
                                .filter(layer -> BedrockDisplayPolicy.supports(layer.template(), bedrockViewer))
                                .map(DisplayLayerInstance::handle)
                )
                .toList();
    }

    public boolean updatePosition(final double x, final double y, final double z) {
        // Double.compare is used instead of ==, so NaN matches NaN and -0.0 differs from 0.0. A
        // true result means the new position was stored.
        if (Double.compare(this.lastX, x) == 0
                && Double.compare(this.lastY, y) == 0
                && Double.compare(this.lastZ, z) == 0) {
            return false;
        }

        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
        return true;
    }

    public String getLastRenderedText() { return this.lastRenderedText; }
    public void setLastRenderedText(final String lastRenderedText) { this.lastRenderedText = lastRenderedText; }
    public DisplaySettings getLastAppliedSettings() { return this.lastAppliedSettings; }
    public void setLastAppliedSettings(final DisplaySettings lastAppliedSettings) { this.lastAppliedSettings = lastAppliedSettings; }
    public float getLastAppliedCosmeticYOffset() { return this.lastAppliedCosmeticYOffset; }
    public void setLastAppliedCosmeticYOffset(final float lastAppliedCosmeticYOffset) { this.lastAppliedCosmeticYOffset = lastAppliedCosmeticYOffset; }
    public Color getLastAppliedBackgroundColor() { return this.lastAppliedBackgroundColor; }
    public void setLastAppliedBackgroundColor(final Color lastAppliedBackgroundColor) { this.lastAppliedBackgroundColor = lastAppliedBackgroundColor; }

    public String getLastViewerRenderedText(final UUID viewerUuid) {
        return this.lastViewerRenderedText.get(viewerUuid);
    }

    public void setLastViewerRenderedText(final UUID viewerUuid, final String text) {
        // Null viewer or text is ignored, because ConcurrentHashMap rejects nulls.
        if (viewerUuid == null || text == null) return;
        this.lastViewerRenderedText.put(viewerUuid, text);
    }

    // Descarta los renders de espectadores que ya no están en el conjunto actual.
    public void retainViewerRenders(final Set<UUID> currentViewers) {
        // A null or empty set clears every cached text; otherwise viewers outside the set are
        // dropped.
        if (currentViewers == null || currentViewers.isEmpty()) {
            this.lastViewerRenderedText.clear();
        } else {
            this.lastViewerRenderedText.keySet().retainAll(currentViewers);
        }
    }

    public boolean isValid() { return this.valid; }
    /**
     * One-way: nothing in this class sets valid back to true.
     */
    public void invalidate() { this.valid = false; }
}
