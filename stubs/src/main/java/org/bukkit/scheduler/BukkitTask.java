// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a task handed out by the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
