// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: only the members AxoDisplay and the
// stand-in server call. Delays and periods are in server ticks; every method throws
// IllegalPluginAccessException when the plug-in is not enabled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Hands the task to a worker thread at the next tick. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
