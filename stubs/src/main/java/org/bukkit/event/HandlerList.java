// Stand-in for Bukkit's org.bukkit.event.HandlerList: the listeners of one event type, kept in
// priority order, plus the static unregisterAll used by plug-ins and the plug-in manager.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    /** Snapshot in call order, rebuilt after each change; read without the lock. */
    private volatile RegisteredListener[] ordered = new RegisteredListener[0];

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        slot.add(listener);
        rebuild();
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener)) rebuild();
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            // Listeners are matched here by identity (==), while Bukkit's HandlerList compares
            // them with equals; the two differ only for a Listener class that overrides equals.
            changed |= slot.removeIf(registered -> registered.getListener() == listener);
        }
        if (changed) rebuild();
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            changed |= slot.removeIf(registered -> registered.getPlugin().equals(plugin));
        }
        if (changed) rebuild();
    }

    /** The listeners in the order they are called: LOWEST first, MONITOR last. */
    public RegisteredListener[] getRegisteredListeners() {
        return ordered;
    }

    private void rebuild() {
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> slot : slots.values()) all.addAll(slot);
        ordered = all.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : allLists()) list.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : allLists()) list.unregister(plugin);
    }

    private static List<HandlerList> allLists() {
        synchronized (ALL_LISTS) {
            return new ArrayList<>(ALL_LISTS);
        }
    }
}
