/*
 * Guards the active configuration. publish swaps it under a fair write lock, and read runs actions
 * under the read lock so they never overlap a publish. If activate throws, the previous value is
 * put back, restore runs with any failure of its own attached as suppressed, and the original
 * error is re-thrown. current and initialize take no lock and rely on the volatile field.
 */
package org.bralevan.axodisplay.config;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ConfigurationGate<T> {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private volatile T active;

    public T current() { return active; }
    public void read(Runnable action) { lock.readLock().lock(); try { action.run(); } finally { lock.readLock().unlock(); } }
    public void initialize(T value) { active = value; }

    public void publish(T candidate, Runnable activate, Runnable restore) {
        lock.writeLock().lock();
        T previous = active;
        try {
            active = candidate;
            activate.run();
        } catch (RuntimeException | LinkageError failure) {
            active = previous;
            try { restore.run(); } catch (RuntimeException | LinkageError restoreFailure) { failure.addSuppressed(restoreFailure); }
            throw failure;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
