// Stand-in for CraftBukkit's scheduler: a tick-driven BukkitScheduler for the stand-in server.
// The server calls tick() once per game tick; that thread is the main thread. Sync tasks that are
// due run on it, in order of due tick then of scheduling; async tasks that are due are handed to
// worker threads. A task scheduled during a tick runs at a later tick, never the same one.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private final Object lock = new Object();
    private final PriorityQueue<CraftTask> queue = new PriorityQueue<>(
        Comparator.comparingLong((CraftTask task) -> task.nextRun).thenComparingInt(CraftTask::getTaskId));
    /** Tasks scheduled since the current tick began; they join the queue at the next tick. */
    private final List<CraftTask> pending = new ArrayList<>();
    private final Map<Integer, CraftTask> live = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerNumber = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + workerNumber.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int asyncRunning;
    private volatile Thread mainThread = Thread.currentThread();

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // As in Bukkit, a period of 0 means every tick and a negative one means no repetition.
        return schedule(plugin, task, delay, period == 0L ? 1L : period, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, false);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<CraftTask> owned;
        synchronized (lock) {
            owned = live.values().stream().filter(task -> task.owner.equals(plugin)).toList();
        }
        owned.forEach(CraftTask::cancel);
    }

    /** Advances one tick: runs the due sync tasks on this thread and starts the due async ones. */
    public void tick() {
        mainThread = Thread.currentThread();
        List<CraftTask> due = new ArrayList<>();
        long now;
        synchronized (lock) {
            now = ++currentTick;
            queue.addAll(pending);
            pending.clear();
            while (!queue.isEmpty() && queue.peek().nextRun <= now) due.add(queue.poll());
        }
        for (CraftTask task : due) {
            if (task.isCancelled()) continue;
            if (task.sync) {
                task.runReporting();
            } else {
                startAsync(task);
            }
            synchronized (lock) {
                if (task.period > 0L && !task.isCancelled()) {
                    task.nextRun = now + task.period;
                    queue.add(task);
                } else {
                    live.remove(task.id);
                }
            }
        }
    }

    /** The number of ticks run so far. */
    public long getCurrentTick() {
        synchronized (lock) {
            return currentTick;
        }
    }

    /** True on the thread that runs tick() (before the first tick: the thread that built the scheduler). */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Waits until no async task is running; false when the timeout passed first. */
    public boolean awaitAsyncIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (asyncRunning > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) return false;
                lock.wait(left);
            }
            return true;
        }
    }

    /** Cancels every task and stops the worker threads, waiting a little for running ones. */
    public void shutdown() throws InterruptedException {
        List<CraftTask> all;
        synchronized (lock) {
            all = new ArrayList<>(live.values());
        }
        all.forEach(CraftTask::cancel);
        workers.shutdown();
        workers.awaitTermination(5, TimeUnit.SECONDS);
    }

    private CraftTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        CraftTask scheduled = new CraftTask(ids.incrementAndGet(), plugin, task, sync, period);
        synchronized (lock) {
            scheduled.nextRun = currentTick + Math.max(0L, delay);
            pending.add(scheduled);
            live.put(scheduled.id, scheduled);
        }
        return scheduled;
    }

    private void startAsync(CraftTask task) {
        synchronized (lock) {
            asyncRunning++;
        }
        try {
            workers.execute(() -> {
                try {
                    task.runReporting();
                } finally {
                    finishAsync();
                }
            });
        } catch (RuntimeException rejected) {
            finishAsync();
            throw rejected;
        }
    }

    private void finishAsync() {
        synchronized (lock) {
            asyncRunning--;
            lock.notifyAll();
        }
    }

    private final class CraftTask implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile boolean cancelled;
        /** The tick at which the task is due; guarded by the scheduler's lock. */
        private long nextRun;

        private CraftTask(int id, Plugin owner, Runnable body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        private void runReporting() {
            try {
                body.run();
            } catch (Throwable error) {
                owner.getLogger().log(Level.WARNING,
                    "Task #" + id + " for " + owner.getName() + " generated an exception", error);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (lock) {
                queue.remove(this);
                pending.remove(this);
                live.remove(id);
            }
        }
    }
}
