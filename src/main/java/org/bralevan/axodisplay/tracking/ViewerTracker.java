/*
 * Keeps a two-way index between viewer and target UUIDs, plus a table of TrackingSession objects
 * keyed by viewer and target, all in ConcurrentHashMaps. registerViewing adds a pair to both
 * indexes, while sessions are created separately through getOrCreateSession. unregisterViewing,
 * removeTarget and removeViewer each edit both indexes and the session table for the pairs they
 * touch, and drop an index entry once its set is empty. Null UUIDs are ignored: lookups return
 * null, false or an empty set, and mutators do nothing.
 */
package org.bralevan.axodisplay.tracking;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mantiene relaciones thread-safe entre viewers y targets trackeados.
 *
 * <p>La tabla de sesiones usa {@code computeIfAbsent} de {@code ConcurrentHashMap} para evitar
 * creación duplicada bajo entradas/salidas concurrentes.</p>
 */
public final class ViewerTracker {

    /**
     * Record equality covers both UUIDs in order, so viewer A on target B and viewer B on target A
     * are separate sessions.
     */
    private record SessionKey(UUID viewer, UUID target) {}

    private final Map<UUID, Set<UUID>> viewersByTarget = new ConcurrentHashMap<>();
    /**
     * Inverse of viewersByTarget; every mutator updates both maps so isViewing, getViewers and
     * getTargets agree.
     */
    private final Map<UUID, Set<UUID>> targetsByViewer = new ConcurrentHashMap<>();
    private final Map<SessionKey, TrackingSession> sessions = new ConcurrentHashMap<>();

    public TrackingSession getOrCreateSession(UUID viewerUuid, UUID targetUuid) {
        if (viewerUuid == null || targetUuid == null) return null;
        // computeIfAbsent runs the factory at most once per key, so concurrent callers for the
        // same pair get the same session; creating a session does not register the pair in either
        // index.
        return sessions.computeIfAbsent(new SessionKey(viewerUuid, targetUuid), key -> new TrackingSession(viewerUuid, targetUuid));
    }

    public TrackingSession getSession(UUID viewerUuid, UUID targetUuid) {
        if (viewerUuid == null || targetUuid == null) return null;
        return sessions.get(new SessionKey(viewerUuid, targetUuid));
    }

    public boolean isViewing(UUID viewerUuid, UUID targetUuid) {
        if (viewerUuid == null || targetUuid == null) return false;
        // Only the viewer-side index is consulted, so a session alone does not count as viewing.
        Set<UUID> targets = targetsByViewer.get(viewerUuid);
        return targets != null && targets.contains(targetUuid);
    }

    public void registerViewing(UUID viewerUuid, UUID targetUuid) {
        if (viewerUuid == null || targetUuid == null) return;

        viewersByTarget.computeIfAbsent(targetUuid, key -> ConcurrentHashMap.newKeySet()).add(viewerUuid);
        targetsByViewer.computeIfAbsent(viewerUuid, key -> ConcurrentHashMap.newKeySet()).add(targetUuid);
    }

    public void unregisterViewing(UUID viewerUuid, UUID targetUuid) {
        if (viewerUuid == null || targetUuid == null) return;

        Set<UUID> viewers = viewersByTarget.get(targetUuid);
        if (viewers != null) {
            viewers.remove(viewerUuid);
            if (viewers.isEmpty()) {
                // The two-argument remove deletes the entry only while it still maps to this exact
                // set, so a set another thread has just put in its place is kept.
                viewersByTarget.remove(targetUuid, viewers);
            }
        }

        Set<UUID> targets = targetsByViewer.get(viewerUuid);
        if (targets != null) {
            targets.remove(targetUuid);
            if (targets.isEmpty()) {
                targetsByViewer.remove(viewerUuid, targets);
            }
        }
        // The session is removed even if the pair was never registered in the indexes.
        sessions.remove(new SessionKey(viewerUuid, targetUuid));
    }

    public Set<UUID> getViewers(UUID targetUuid) {
        if (targetUuid == null) return Collections.emptySet();
        Set<UUID> viewers = viewersByTarget.get(targetUuid);
        // Hands back the set stored in the map rather than a copy, so callers see later changes;
        // the empty fallback is immutable.
        return viewers != null ? viewers : Collections.emptySet();
    }

    public Set<UUID> getTargets(UUID viewerUuid) {
        if (viewerUuid == null) return Collections.emptySet();
        Set<UUID> targets = targetsByViewer.get(viewerUuid);
        return targets != null ? targets : Collections.emptySet();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public void removeTarget(UUID targetUuid) {
        if (targetUuid == null) return;

        // The whole viewer set is detached first; if the target had no registered viewers this
        // returns early and any sessions for it stay in the table.
        Set<UUID> viewers = viewersByTarget.remove(targetUuid);
        if (viewers == null) return;

        for (UUID viewer : viewers) {
            Set<UUID> targets = targetsByViewer.get(viewer);
            if (targets != null) {
                targets.remove(targetUuid);
                if (targets.isEmpty()) {
                    targetsByViewer.remove(viewer, targets);
                }
            }
            sessions.remove(new SessionKey(viewer, targetUuid));
        }
    }

    public void removeViewer(UUID viewerUuid) {
        if (viewerUuid == null) return;

        // Mirror of removeTarget: detaches the viewer's target set, then cleans each target's
        // viewer set and the matching session.
        Set<UUID> targets = targetsByViewer.remove(viewerUuid);
        if (targets == null) return;

        for (UUID target : targets) {
            Set<UUID> viewers = viewersByTarget.get(target);
            if (viewers != null) {
                viewers.remove(viewerUuid);
                if (viewers.isEmpty()) {
                    viewersByTarget.remove(target, viewers);
                }
            }
            sessions.remove(new SessionKey(viewerUuid, target));
        }
    }

    public void clear() {
        viewersByTarget.clear();
        targetsByViewer.clear();
        sessions.clear();
    }
}
