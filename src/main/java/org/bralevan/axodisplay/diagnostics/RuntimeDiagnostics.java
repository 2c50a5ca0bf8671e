/*
 * Gathers thread-safe counters and timings for display text updates and display packets, and turns
 * them into an immutable Snapshot on request. Each packet record adds to its packet type's total
 * and also to a per-viewer counter keyed by UUID, which forgetViewer removes. Four Timing objects
 * keep call counts, total nanoseconds and the maximum for separate phases. snapshot reads each
 * counter on its own, so figures taken while recording goes on need not agree exactly with each
 * other.
 */
package org.bralevan.axodisplay.diagnostics;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class RuntimeDiagnostics {

    private final LongAdder textUpdates = new LongAdder();
    private final LongAdder textUpdateNanos = new LongAdder();
    private final LongAdder skippedUnobservedTargets = new LongAdder();
    private final LongAdder spawnPackets = new LongAdder();
    private final LongAdder metadataPackets = new LongAdder();
    private final LongAdder destroyPackets = new LongAdder();
    private final LongAdder passengerPackets = new LongAdder();
    /**
     * Entries build up for every viewer that received a packet until forgetViewer removes them.
     */
    private final Map<UUID, ViewerCounter> packetsByViewer = new ConcurrentHashMap<>();
    private final Timing refreshPass = new Timing();
    private final Timing trackingReconcile = new Timing();
    private final Timing observerRender = new Timing();
    private final Timing metadataSend = new Timing();

    public void recordRefreshPass(long nanos) { refreshPass.record(nanos); }
    public void recordTrackingReconcile(long nanos) { trackingReconcile.record(nanos); }
    public void recordObserverRender(long nanos) { observerRender.record(nanos); }
    public void recordMetadataSend(long nanos) { metadataSend.record(nanos); }

    public void recordTextUpdate(long elapsedNanos) {
        textUpdates.increment();
        // Negative durations are clamped to zero so a backwards clock reading cannot lower the
        // total.
        textUpdateNanos.add(Math.max(0L, elapsedNanos));
    }

    public void recordSkippedUnobservedTarget() {
        skippedUnobservedTargets.increment();
    }

    public void recordSpawnPacket(UUID viewerId, String viewerName) {
        spawnPackets.increment();
        recordViewerPacket(viewerId, viewerName);
    }

    public void recordMetadataPacket(UUID viewerId, String viewerName) {
        metadataPackets.increment();
        recordViewerPacket(viewerId, viewerName);
    }

    public void recordDestroyPacket(UUID viewerId, String viewerName) {
        destroyPackets.increment();
        recordViewerPacket(viewerId, viewerName);
    }

    public void recordPassengerPacket(UUID viewerId, String viewerName) {
        passengerPackets.increment();
        recordViewerPacket(viewerId, viewerName);
    }

    public void forgetViewer(UUID viewerId) {
        if (viewerId != null) {
            packetsByViewer.remove(viewerId);
        }
    }

    /**
     * A negative topViewerLimit acts as zero. With five viewers and a limit of 3, the three
     * highest packet counts are returned, highest first.
     */
    public Snapshot snapshot(int activeDisplays, int trackingSessions, int onlinePlayers, int topViewerLimit) {
        List<ViewerPackets> viewers = packetsByViewer.entrySet().stream()
                .map(entry -> new ViewerPackets(entry.getKey(), entry.getValue().name, entry.getValue().packets.sum()))
                .sorted(Comparator.comparingLong(ViewerPackets::packets).reversed())
                .limit(Math.max(0, topViewerLimit))
                .toList();
        return new Snapshot(
                textUpdates.sum(),
                textUpdateNanos.sum(),
                skippedUnobservedTargets.sum(),
                spawnPackets.sum(),
                metadataPackets.sum(),
                destroyPackets.sum(),
                passengerPackets.sum(),
                activeDisplays,
                trackingSessions,
                onlinePlayers,
                viewers,
                refreshPass.snapshot(),
                trackingReconcile.snapshot(),
                observerRender.snapshot(),
                metadataSend.snapshot()
        );
    }

    private void recordViewerPacket(UUID viewerId, String viewerName) {
        // Packets with no viewer id still count in the per-type totals but in no viewer's entry.
        if (viewerId == null) return;
        ViewerCounter counter = packetsByViewer.computeIfAbsent(viewerId, ignored -> new ViewerCounter(viewerName));
        // The newest non-null name replaces the stored one, while a null name keeps the earlier
        // one.
        counter.name = viewerName == null ? counter.name : viewerName;
        counter.packets.increment();
    }

    private static final class ViewerCounter {
        private volatile String name;
        private final LongAdder packets = new LongAdder();

        private ViewerCounter(String name) {
            // "?" is shown when a viewer is first seen without a name.
            this.name = name == null ? "?" : name;
        }
    }

    public record ViewerPackets(UUID viewerId, String name, long packets) {}

    private static final class Timing {
        final LongAdder calls = new LongAdder();
        final LongAdder nanos = new LongAdder();
        final AtomicLong maximum = new AtomicLong();

        void record(long elapsed) {
            long duration = Math.max(0L, elapsed);
            calls.increment();
            nanos.add(duration);
            // Updating with Math::max keeps the maximum correct across threads without a lock.
            maximum.accumulateAndGet(duration, Math::max);
        }

        TimingSnapshot snapshot() {
            return new TimingSnapshot(calls.sum(), nanos.sum(), maximum.get());
        }
    }

    public record TimingSnapshot(long calls, long totalNanos, long maximumNanos) {
        /**
         * Uses integer division, so 3 calls totalling 4,500,000 ns give 1,500,000 / 1000 = 1500
         * µs, and fractions are dropped.
         */
        public long averageMicros() { return calls == 0 ? 0 : totalNanos / calls / 1000L; }
        public long maximumMicros() { return maximumNanos / 1000L; }
    }

    public record Snapshot(
            long textUpdates,
            long textUpdateNanos,
            long skippedUnobservedTargets,
            long spawnPackets,
            long metadataPackets,
            long destroyPackets,
            long passengerPackets,
            int activeDisplays,
            int trackingSessions,
            int onlinePlayers,
            List<ViewerPackets> topViewers,
            TimingSnapshot refreshPass,
            TimingSnapshot trackingReconcile,
            TimingSnapshot observerRender,
            TimingSnapshot metadataSend
    ) {
        /**
         * For callers that have no timing data, this fills all four timings with zeros.
         */
        public Snapshot(
                long textUpdates,
                long textUpdateNanos,
                long skippedUnobservedTargets,
                long spawnPackets,
                long metadataPackets,
                long destroyPackets,
                long passengerPackets,
                int activeDisplays,
                int trackingSessions,
                int onlinePlayers,
                List<ViewerPackets> topViewers
        ) {
            this(textUpdates, textUpdateNanos, skippedUnobservedTargets, spawnPackets, metadataPackets,
                    destroyPackets, passengerPackets, activeDisplays, trackingSessions, onlinePlayers, topViewers,
                    new TimingSnapshot(0, 0, 0), new TimingSnapshot(0, 0, 0),
                    new TimingSnapshot(0, 0, 0), new TimingSnapshot(0, 0, 0));
        }
        /**
         * A null list becomes empty, and the copy makes the snapshot's viewer list immutable.
         */
        public Snapshot { topViewers = List.copyOf(topViewers == null ? List.of() : topViewers); }
        public long totalDisplayPackets() { return spawnPackets + metadataPackets + destroyPackets + passengerPackets; }
        /**
         * Truncates like averageMicros: 4 updates totalling 10,000 ns give 2500 / 1000 = 2 µs.
         */
        public long averageTextUpdateMicros() { return textUpdates == 0 ? 0 : textUpdateNanos / textUpdates / 1000L; }
    }
}
