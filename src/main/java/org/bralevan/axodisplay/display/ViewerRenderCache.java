/*
 * Tracks, per viewer UUID, the last session and key actually delivered and the latest ones
 * requested. A caller can skip resending an unchanged render and can check whether a pending one
 * is still the latest request. unchanged records the request and delivered records the send.
 * Sessions are compared by identity and keys by equals.
 */
package org.bralevan.axodisplay.display;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ViewerRenderCache<K> {

    private record Sent<K>(Object session, K key) {
    }

    private final Map<UUID, Sent<K>> sent = new ConcurrentHashMap<>();
    private final Map<UUID, Sent<K>> desired = new ConcurrentHashMap<>();

    boolean unchanged(UUID viewer, Object session, K key) {
        desired.put(viewer, new Sent<>(session, key));
        Sent<K> previous = sent.get(viewer);
        // A null session is never reported as unchanged, because delivered never stores one.
        return session != null
                && previous != null
                && previous.session() == session
                && Objects.equals(previous.key(), key);
    }

    boolean isDesired(UUID viewer, Object session, K key) {
        Sent<K> current = desired.get(viewer);
        return current != null
                && current.session() == session
                && Objects.equals(current.key(), key);
    }

    void delivered(UUID viewer, Object session, K key) {
        if (session != null) sent.put(viewer, new Sent<>(session, key));
    }

    void retain(Set<UUID> viewers) {
        sent.keySet().retainAll(viewers);
        desired.keySet().retainAll(viewers);
    }

    void clear() {
        sent.clear();
        desired.clear();
    }
}
