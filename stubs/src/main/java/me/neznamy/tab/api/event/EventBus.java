// Stand-in for TAB's me.neznamy.tab.api.event.EventBus: handlers registered per event type, each
// called with the events of that type the TAB stand-in fires.
package me.neznamy.tab.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private record Registration(Class<?> type, EventHandler<?> handler) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <E> void register(Class<E> type, EventHandler<E> handler) {
        registrations.add(new Registration(type, handler));
    }

    public void unregister(EventHandler<?> handler) {
        registrations.removeIf(registration -> registration.handler() == handler);
    }

    @SuppressWarnings("unchecked")
    public void fire(Object event) {
        for (Registration registration : registrations) {
            if (registration.type().isInstance(event)) ((EventHandler<Object>) registration.handler()).handle(event);
        }
    }
}
