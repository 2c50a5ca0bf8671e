/*
 * Spreads a collection's items over a cycle of period ticks. At the start of each cycle it takes a
 * fresh snapshot, then hands out roughly equal batches on each poll call until the snapshot is
 * drained.
 */
package org.bralevan.axodisplay.tracking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

final class ReconcileQueue<T> {

    private final int period;
    private final ArrayDeque<T> pending = new ArrayDeque<>();
    private long cycleTick = Long.MIN_VALUE;
    private int batchSize;

    ReconcileQueue(int period) {
        this.period = Math.max(1, period);
    }

    List<T> poll(long tick, Supplier<? extends Collection<T>> snapshot) {
        // A new cycle starts when none has begun yet, when the tick moves backwards, or once
        // period ticks have passed. Items left over from the previous cycle are dropped.
        if (this.cycleTick == Long.MIN_VALUE || tick < this.cycleTick || tick - this.cycleTick >= this.period) {
            this.pending.clear();
            this.pending.addAll(snapshot.get());
            this.cycleTick = tick;
            // Uses ceiling division with a minimum of 1. For example, 25 items with a period of 10
            // gives a batch size of 3, so the snapshot is drained after 9 polls, with the last
            // poll returning 1 item.
            this.batchSize = Math.max(1, (this.pending.size() + this.period - 1) / this.period);
        }

        if (this.pending.isEmpty()) {
            return List.of();
        }

        List<T> batch = new ArrayList<>(Math.min(this.batchSize, this.pending.size()));
        for (int index = 0; index < this.batchSize && !this.pending.isEmpty(); index++) {
            batch.add(this.pending.removeFirst());
        }
        return batch;
    }

    /**
     * Resetting cycleTick makes the next poll take a fresh snapshot whatever tick it is given.
     */
    void clear() {
        this.pending.clear();
        this.cycleTick = Long.MIN_VALUE;
    }
}
