// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: only the members
// AxoDisplay calls. A task of an entity that was removed runs its retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delayTicks);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
