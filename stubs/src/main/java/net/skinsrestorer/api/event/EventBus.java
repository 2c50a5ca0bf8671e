// Stand-in for SkinsRestorer's API event bus net.skinsrestorer.api.event.EventBus:
// subscribers by event type, called in order for each event posted.
package net.skinsrestorer.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {
    private record Subscription(Object plugin, Class<?> type, Consumer<Object> handler) {
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void subscribe(Object plugin, Class<E> eventClass, Consumer<E> listener) {
        subscriptions.add(new Subscription(plugin, eventClass, (Consumer<Object>) listener));
    }

    /** Calls every subscriber of the event's type (used by the SkinsRestorer stand-in). */
    public void post(Object event) {
        for (Subscription subscription : subscriptions) {
            if (subscription.type().isInstance(event)) subscription.handler().accept(event);
        }
    }
}
