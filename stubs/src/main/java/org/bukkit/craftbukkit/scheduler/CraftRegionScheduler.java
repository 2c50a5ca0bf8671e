// Stand-in for Paper's schedulers on a server without regions (Paper, not Folia): the global,
// region, async and entity schedulers all hand their tasks to the one tick-driven Bukkit scheduler,
// so everything "region owned" runs on the main thread.
package org.bukkit.craftbukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftRegionScheduler implements GlobalRegionScheduler, AsyncScheduler, RegionScheduler {
    private final BukkitScheduler scheduler;

    public CraftRegionScheduler(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        scheduler.runTask(plugin, run);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        Task handle = new Task();
        // Delays below one tick are raised to one, where Paper throws IllegalArgumentException.
        handle.task = scheduler.runTaskLater(plugin, () -> task.accept(handle), Math.max(1L, delayTicks));
        return handle;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        Task handle = new Task();
        // Only the first delay is raised to one; Paper rejects a delay or period below one with
        // IllegalArgumentException.
        handle.task = scheduler.runTaskTimer(plugin, () -> task.accept(handle), Math.max(1L, initialDelayTicks), periodTicks);
        return handle;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task handle = new Task();
        // The task starts at the next tick, not at once as with Paper's async scheduler.
        handle.task = scheduler.runTaskAsynchronously(plugin, () -> task.accept(handle));
        return handle;
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        scheduler.runTask(plugin, run);
    }

    /** The scheduler of one entity: its tasks retire when the entity is removed (a player who left). */
    public EntityScheduler forEntity(Entity entity) {
        return new EntityTasks(entity);
    }

    private static boolean retired(Entity entity) {
        return entity instanceof Player player ? !player.isOnline() : !entity.isValid();
    }

    public final class EntityTasks implements EntityScheduler {
        private final Entity entity;

        EntityTasks(Entity entity) {
            this.entity = entity;
        }

        @Override
        public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delayTicks) {
            return runDelayed(plugin, ignored -> run.run(), retired, delayTicks) != null;
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            if (retired(entity)) return null;
            Task handle = new Task();
            handle.task = scheduler.runTaskLater(plugin, () -> {
                if (!retired(entity)) task.accept(handle);
                else if (retired != null) retired.run();
            }, Math.max(1L, delayTicks));
            return handle;
        }
    }

    public static final class Task implements ScheduledTask {
        private volatile BukkitTask task;
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
            BukkitTask running = task;
            if (running != null) running.cancel();
        }

        @Override
        public boolean isCancelled() {
            return cancelled || (task != null && task.isCancelled());
        }
    }
}
