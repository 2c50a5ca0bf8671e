// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: only the members
// AxoDisplay calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
