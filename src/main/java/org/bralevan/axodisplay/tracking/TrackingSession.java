package org.bralevan.axodisplay.tracking;

import java.util.UUID;

/**
 * Mutable tracking state for a single viewer-target relationship.
 * Tracks whether the display has been spawned and mounted for this
 * viewer-target pair.
 */
public final class TrackingSession {

    private final UUID viewerUuid;
    private final UUID targetUuid;

    private volatile boolean spawned;
    private volatile boolean mounted;
    /**
     * Always mirrors the first entry of displayEntityIds, and is -1 while that array is empty.
     */
    private volatile int displayEntityId;
    private volatile int[] displayEntityIds;
    private volatile long lastMountNanos;

    public TrackingSession(UUID viewerUuid, UUID targetUuid) {
        this.viewerUuid = viewerUuid;
        this.targetUuid = targetUuid;
        this.spawned = false;
        this.mounted = false;
        this.displayEntityId = -1;
        this.displayEntityIds = new int[0];
        this.lastMountNanos = 0L;
    }

    public UUID getViewerUuid() {
        return viewerUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public boolean isSpawned() {
        return spawned;
    }

    /**
     * Clearing the flag also drops mounted and every ID but keeps lastMountNanos; reset() clears
     * that too.
     */
    public void setSpawned(boolean spawned) {
        this.spawned = spawned;
        if (!spawned) {
            this.mounted = false;
            this.displayEntityId = -1;
            this.displayEntityIds = new int[0];
        }
    }

    public void markSpawned(int displayEntityId) {
        markSpawned(new int[] { displayEntityId });
    }

    /**
     * The array is cloned, so later changes by the caller never reach the session. A null array
     * counts as empty, which still marks the session as spawned.
     */
    public void markSpawned(int[] displayEntityIds) {
        int[] ids = displayEntityIds == null ? new int[0] : displayEntityIds.clone();
        this.displayEntityIds = ids;
        this.displayEntityId = ids.length == 0 ? -1 : ids[0];
        this.spawned = true;
    }

    /**
     * Returns every spawned packet display for this viewer/target relationship.
     */
    public int[] getDisplayEntityIds() {
        // Returns a copy, so callers can hold or change the result without affecting the session.
        return displayEntityIds.clone();
    }

    /**
     * Replaces the exact packet-display set after streaming a delta.
     */
    public void replaceDisplayEntityIds(int[] entityIds) {
        int[] ids = entityIds == null ? new int[0] : entityIds.clone();
        this.displayEntityIds = ids;
        this.displayEntityId = ids.length == 0 ? -1 : ids[0];
    }

    /**
     * Returns the packet ID of the first spawned display, or {@code -1} if none has spawned.
     */
    public int getDisplayEntityId() {
        return displayEntityId;
    }

    public boolean isMounted() {
        return mounted;
    }

    /**
     * Unmounting keeps the last mount time; only mounting refreshes it.
     */
    public void setMounted(boolean mounted) {
        this.mounted = mounted;
        if (mounted) {
            this.lastMountNanos = System.nanoTime();
        }
    }

    public long getLastMountNanos() {
        return lastMountNanos;
    }

    /**
     * Resets the session to its initial state.
     */
    public void reset() {
        this.spawned = false;
        this.mounted = false;
        this.displayEntityId = -1;
        this.displayEntityIds = new int[0];
        this.lastMountNanos = 0L;
    }
}
