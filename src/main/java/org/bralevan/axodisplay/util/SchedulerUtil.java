/*
 * Schedules plugin tasks on whichever scheduler the running server offers. Region-aware schedulers
 * are found by reflection, and the classic Bukkit scheduler is used when they are absent. Each
 * public entry first checks for an enabled plugin and a non-null task, then tries the reflective
 * scheduler, and falls back to Bukkit only when no scheduler object comes back. Most tasks are
 * wrapped so they run inside the configuration scope of an AxoDisplayPlugin. Scheduling failures
 * are reported as false or a null handle. Delayed and repeating calls return a TaskHandle that can
 * cancel either kind of task.
 */
package org.bralevan.axodisplay.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerUtil {
    // Region-aware scheduler methods, looked up reflectively; null when the server does not provide them
    private static final Method GLOBAL_SCHEDULER = findMethod(Bukkit.class, "getGlobalRegionScheduler");
    private static final Method ASYNC_SCHEDULER = findMethod(Bukkit.class, "getAsyncScheduler");
    private static final Method REGION_SCHEDULER = findMethod(Bukkit.class, "getRegionScheduler");
    private static final Method ENTITY_SCHEDULER = findMethod(Entity.class, "getScheduler");
    private static final Method OWNED_BY_CURRENT_REGION = findMethod(Bukkit.class, "isOwnedByCurrentRegion", Entity.class);
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private SchedulerUtil() {
    }

    /**
     * Returns false for a null or disabled plugin (but see runWhileDisabling), a null task, or a
     * scheduling call that threw.
     */
    public static boolean executeGlobal(Plugin plugin, Runnable task) {
        // A disabled plugin with a task can still run it inline through runWhileDisabling, but a
        // null plugin or a null task always yields false there.
        if (!canSchedule(plugin) || task == null) {
            return runWhileDisabling(plugin, task);
        }
        // A null scheduler means either that the method is absent or that invoking it failed,
        // since invokeNoArgs turns both into null, so either case takes the Bukkit path.
        Object scheduler = globalScheduler();
        if (scheduler != null) {
            try {
                invoke(scheduler, "execute", plugin, task);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        try {
            Bukkit.getScheduler().runTask(plugin, task);
            return true;
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return false;
        }
    }

    public static boolean executeRegion(Plugin plugin, Location location, Runnable task) {
        // Unlike executeGlobal, this has no disabling path: a disabled plugin or an incomplete
        // location simply gets false.
        if (!canSchedule(plugin) || location == null || location.getWorld() == null || task == null) {
            return false;
        }
        Object scheduler = invokeNoArgs(Bukkit.class, REGION_SCHEDULER);
        if (scheduler != null) {
            try {
                // Shifting block coordinates right by 4 gives chunk coordinates, with floor
                // rounding for negatives: block x 37 becomes chunk 2, and block x -1 becomes chunk
                // -1.
                invoke(scheduler, "execute", plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        try {
            // The Bukkit fallback ignores the location and runs the task on the main thread on a
            // later tick.
            Bukkit.getScheduler().runTask(plugin, task);
            return true;
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return false;
        }
    }

    public static boolean executeAsync(Plugin plugin, Runnable task) {
        if (!canSchedule(plugin) || task == null) {
            return false;
        }
        Object scheduler = invokeNoArgs(Bukkit.class, ASYNC_SCHEDULER);
        if (scheduler != null) {
            try {
                // runNow hands the consumer the scheduled task object, which this wrapper discards
                // before running the plain task.
                invoke(scheduler, "runNow", plugin, (Consumer<Object>) value -> task.run());
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return true;
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return false;
        }
    }

    public static TaskHandle runGlobalLater(Plugin plugin, Runnable task, long delayTicks) {
        if (!canSchedule(plugin) || task == null) {
            return null;
        }
        // The guarded runnable is built once and reused by both the region-aware path and the
        // Bukkit fallback.
        Runnable guarded = guardConfiguration(plugin, task);
        Object scheduler = globalScheduler();
        if (scheduler != null) {
            try {
                // The delay is clamped to at least one tick, so 0 or a negative value becomes 1 on
                // both paths.
                return wrap(invoke(scheduler, "runDelayed", plugin, (Consumer<Object>) value -> guarded.run(), Math.max(1L, delayTicks)));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        try {
            return wrap(Bukkit.getScheduler().runTaskLater(plugin, guarded, Math.max(1L, delayTicks)));
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return null;
        }
    }

    public static TaskHandle runGlobalRepeating(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        // A period below one tick is rejected outright, while the initial delay is clamped
        // instead. For example, a delay of 0 and a period of 20 give a first run after 1 tick and
        // then one every 20 ticks.
        if (!canSchedule(plugin) || task == null || periodTicks < 1L) {
            return null;
        }
        Runnable guarded = guardConfiguration(plugin, task);
        Object scheduler = globalScheduler();
        if (scheduler != null) {
            try {
                return wrap(invoke(scheduler, "runAtFixedRate", plugin, (Consumer<Object>) value -> guarded.run(), Math.max(1L, initialDelayTicks), periodTicks));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        try {
            return wrap(Bukkit.getScheduler().runTaskTimer(plugin, guarded, Math.max(1L, initialDelayTicks), periodTicks));
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return null;
        }
    }

    public static boolean executeEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!canSchedule(plugin) || entity == null || task == null) {
            // A null entity always gives false. With an entity but a disabled plugin, the task may
            // still run inline on the main thread.
            return entity != null && runWhileDisabling(plugin, task);
        }
        Runnable guarded = guardConfiguration(plugin, task);
        Object scheduler = entityScheduler(entity);
        if (scheduler != null) {
            // When the calling thread already owns the entity's region, the task runs inline
            // and is not queued; what it throws reaches the caller.
            if (isOwnedByCurrentRegion(entity)) {
                guarded.run();
                return true;
            }
            try {
                // The entity scheduler's execute is called with no retired callback and a 1-tick
                // delay. Only a Boolean TRUE result counts as scheduled; anything else is reported
                // as false.
                return Boolean.TRUE.equals(invoke(scheduler, "execute", plugin, guarded, null, 1L));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        try {
            // This fallback does not check whether the entity is still valid, unlike the delayed
            // variant below.
            Bukkit.getScheduler().runTask(plugin, guarded);
            return true;
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return false;
        }
    }

    public static TaskHandle runEntityLater(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks) {
        if (!canSchedule(plugin) || entity == null || task == null) {
            return null;
        }
        Runnable guarded = guardConfiguration(plugin, task);
        Object scheduler = entityScheduler(entity);
        if (scheduler != null) {
            try {
                // retired goes to the entity scheduler, which runs it in place of the task when
                // the entity has been removed.
                return wrap(invoke(scheduler, "runDelayed", plugin, (Consumer<Object>) value -> guarded.run(), retired, Math.max(1L, delayTicks)));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        try {
            // The Bukkit fallback rebuilds that behaviour by checking entity validity when the
            // task fires. If the entity is invalid and retired is null, nothing runs.
            return wrap(Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (entity.isValid()) {
                    guarded.run();
                } else if (retired != null) {
                    retired.run();
                }
            }, Math.max(1L, delayTicks)));
        } catch (IllegalPluginAccessException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Folia is told apart by its region-threaded server class, looked up once.
     */
    public static boolean isFolia() {
        return FOLIA;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, SchedulerUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    private static boolean canSchedule(Plugin plugin) {
        // A null plugin and a disabled plugin are treated alike: neither may schedule.
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Bukkit clears the enabled flag before onDisable, so the cleanup onDisable asks for on the main
     * thread (destroying displays, restoring name tags) runs at once, since no later tick would run
     * it. Anywhere else the task is still turned away with false.
     */
    private static boolean runWhileDisabling(Plugin plugin, Runnable task) {
        // Every condition must hold for the inline run: a known plugin that is already disabled, a
        // task, and the server's primary thread.
        if (plugin == null || plugin.isEnabled() || task == null || !Bukkit.getServer().isPrimaryThread()) {
            return false;
        }
        guardConfiguration(plugin, task).run();
        return true;
    }

    private static Runnable guardConfiguration(Plugin plugin, Runnable task) {
        // For an AxoDisplayPlugin, the task is run through withConfiguration. Any other plugin
        // gets the task unchanged.
        return plugin instanceof AxoDisplayPlugin axo ? () -> axo.withConfiguration(task) : task;
    }

    private static Object globalScheduler() {
        return invokeNoArgs(Bukkit.class, GLOBAL_SCHEDULER);
    }

    private static Object entityScheduler(Entity entity) {
        return invokeNoArgs(entity, ENTITY_SCHEDULER);
    }

    private static boolean isOwnedByCurrentRegion(Entity entity) {
        if (OWNED_BY_CURRENT_REGION == null) {
            return false;
        }
        try {
            // isOwnedByCurrentRegion is static on Bukkit, hence the null receiver. Any failure
            // counts as not owned, which sends the task through the scheduler instead of running
            // it inline.
            return Boolean.TRUE.equals(OWNED_BY_CURRENT_REGION.invoke(null, entity));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Object invokeNoArgs(Object target, Method method) {
        if (method == null || target == null) {
            return null;
        }
        try {
            // A Class target marks a static method, so the receiver is null. Otherwise, for
            // example an Entity or a scheduled task, the method is called on the instance.
            return method.invoke(target instanceof Class<?> ? null : target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        // The method is resolved on the scheduler's runtime class by name and by the argument
        // values. The caller passes these values in the parameter order the scheduler expects.
        Method method = ReflectionAccess.compatibleMethod(target.getClass(), name, args);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // A runtime exception thrown by the scheduler is rethrown unwrapped. Checked causes
            // and errors are rewrapped with the method name so callers can catch one checked type.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new ReflectiveOperationException("Scheduler invocation failed: " + name, cause);
        }
    }

    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, including inherited ones. When a method is
            // absent this returns null, which switches off the path that depends on it.
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static TaskHandle wrap(Object task) {
        if (task == null) {
            return null;
        }
        // Bukkit tasks are driven through their typed API. Any other task object has its cancel
        // and isCancelled methods looked up reflectively on each call.
        if (task instanceof BukkitTask bukkitTask) {
            return new TaskHandle() {
                @Override
                public void cancel() {
                    bukkitTask.cancel();
                }

                @Override
                public boolean isCancelled() {
                    return bukkitTask.isCancelled();
                }
            };
        }
        return new TaskHandle() {
            @Override
            public void cancel() {
                // If the lookup or the call fails, it is silently ignored, so cancel may leave the
                // task running.
                invokeNoArgs(task, findMethod(task.getClass(), "cancel"));
            }

            @Override
            public boolean isCancelled() {
                // If the state cannot be read, the task is reported as not cancelled.
                return Boolean.TRUE.equals(invokeNoArgs(task, findMethod(task.getClass(), "isCancelled")));
            }
        };
    }

    /**
     * The common handle returned by the delayed and repeating schedulers. Callers keep it to stop
     * a task whichever scheduler ran it.
     */
    public interface TaskHandle {
        void cancel();

        boolean isCancelled();
    }
}
