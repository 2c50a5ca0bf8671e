// Stand-in for Bukkit's SimplePluginManager (with Paper's case-insensitive name look-up): the
// PluginManager of the stand-in server. It keeps the loaded plug-ins by name, the permissions they
// declare and the commands they register, enables and disables them, registers listeners (by
// @EventHandler reflection or with an executor) and calls events in priority order.
package org.bukkit.craftbukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.craftbukkit.command.BasicCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public final class CraftPluginManager implements PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final BasicCommandMap commandMap = new BasicCommandMap();

    public CraftPluginManager(Server server) {
        this.server = server;
    }

    /**
     * Adds a loaded (init-ed, not yet enabled) plug-in and the permissions its descriptor declares.
     * Throws IllegalArgumentException when a plug-in of that name is already present.
     */
    public synchronized void addPlugin(Plugin plugin) {
        String key = key(plugin.getName());
        if (plugins.containsKey(key)) throw new IllegalArgumentException("Ambiguous plugin name `" + plugin.getName() + "'");
        plugins.put(key, plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) addPermission(permission);
    }

    public BasicCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(key(name));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Runs onEnable, then fires PluginEnableEvent. A plug-in whose onEnable throws is logged and
     * disabled again; one that disabled itself during onEnable gets no PluginEnableEvent.
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        JavaPlugin javaPlugin = asJavaPlugin(plugin);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * Fires PluginDisableEvent, runs onDisable, then drops the plug-in's tasks, services, listeners,
     * channels and commands.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        JavaPlugin javaPlugin = asJavaPlugin(plugin);
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            callEvent(new PluginDisableEvent(plugin));
            javaPlugin.setEnabled(false);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                + plugin.getDescription().getFullName() + " (Is it up to date?)", error);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
        commandMap.unregisterAll(plugin);
    }

    /** Disables every plug-in, the last added first. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /**
     * Sync events only on the main thread, async events only off it, as on Paper. A handler that
     * throws is logged and the next one still runs; handlers of disabled plug-ins are skipped.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
            }
            fireEvent(event);
        } else {
            if (!server.isPrimaryThread()) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
            }
            fireEvent(event);
        }
    }

    private void fireEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            Plugin owner = registration.getPlugin();
            if (!owner.isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable error) {
                Throwable cause = error instanceof EventException && error.getCause() != null ? error.getCause() : error;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + owner.getDescription().getFullName(), cause);
            }
        }
    }

    /**
     * Registers every method of the listener annotated with @EventHandler that takes one event,
     * under the handler list of that event type.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        requireEnabled(plugin, listener);
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                    + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                    + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException thrown) {
                    throw new EventException(thrown.getCause());
                } catch (IllegalAccessException unreachable) {
                    throw new EventException(unreachable);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (listener == null || priority == null || executor == null) {
            throw new IllegalArgumentException("Listener, priority and executor cannot be null");
        }
        requireEnabled(plugin, event);
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    /** Throws IllegalArgumentException when the node is already defined. */
    @Override
    public synchronized void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) throw new IllegalArgumentException("The permission " + name + " is already defined!");
        // The node is only stored; Bukkit also sorts it into the default-permission sets for ops
        // and non-ops.
        permissions.put(name, permission);
    }

    /**
     * The handler list is taken from the static getHandlerList() of the event class or of its nearest
     * superclass that declares one.
     */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> owner = type;
        while (owner != null && owner != Event.class && Event.class.isAssignableFrom(owner)) {
            try {
                Method getter = owner.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException absent) {
                owner = owner.getSuperclass();
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException broken) {
                throw new IllegalPluginAccessException("Unable to read the handler list of event " + type.getName());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
            + ". Static getHandlerList method required!");
    }

    private static void requireEnabled(Plugin plugin, Object what) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + what + " while not enabled");
        }
    }

    private static JavaPlugin asJavaPlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin)) {
            throw new IllegalArgumentException("Plugin is not a JavaPlugin: " + plugin.getName());
        }
        return javaPlugin;
    }

    private static String key(String name) {
        return name.replace(' ', '_').toLowerCase(Locale.ROOT);
    }
}
