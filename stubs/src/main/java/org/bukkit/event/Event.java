// Stand-in for Bukkit's org.bukkit.event.Event: only the members AxoDisplay and the stand-in server use.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** True for events fired off the main thread; the plug-in manager enforces the thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
