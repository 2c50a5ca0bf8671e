// Stand-in for TAB's me.neznamy.tab.api.event.EventHandler: what the event bus calls.
package me.neznamy.tab.api.event;

public interface EventHandler<E> {
    void handle(E event);
}
