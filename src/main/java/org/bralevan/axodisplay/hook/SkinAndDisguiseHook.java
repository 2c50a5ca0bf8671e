/*
 * Asks the display manager to refresh a player whenever a disguise or skin plugin reports a
 * change. It links to those plugins only through reflection, so absent ones are skipped silently.
 * Bukkit events from three disguise plugins and SkinsRestorer are each bound with an empty
 * listener, and SkinsRestorer's own event bus is also subscribed. All static state is shared under
 * LOCK, and refresh does nothing while no plugin is active.
 */
package org.bralevan.axodisplay.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Refresca al jugador cuando cambia una skin o disfraz. Los plugins de skins y
 * disfraces se enlazan por reflexión para evitar una dependencia dura.
 */
public final class SkinAndDisguiseHook {

    /**
     * Each class name is looked up, and a player is read through getEntity on every one of these
     * events.
     */
    private static final String[] DISGUISE_EVENT_CLASSES = {
            "me.libraryaddict.disguise.events.DisguiseEvent",
            "me.libraryaddict.disguise.events.UndisguiseEvent",
            "pgDev.bukkit.DisguiseCraft.disguise.DisguiseEvent",
            "pgDev.bukkit.DisguiseCraft.disguise.UndisguiseEvent",
            "de.robingrether.idisguise.events.DisguiseEvent",
            "de.robingrether.idisguise.events.UndisguiseEvent"
    };

    private static final Object LOCK = new Object();
    /**
     * The empty listeners used as handles, so disable can unregister every Bukkit binding.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static volatile AxoDisplayPlugin activePlugin;
    /**
     * Stays true after disable, because the event bus subscription is not undone there; refresh
     * ignores its events while activePlugin is null.
     */
    private static boolean eventBusSubscribed;

    private SkinAndDisguiseHook() {
    }

    public static void enable(AxoDisplayPlugin plugin) {
        synchronized (LOCK) {
            // Only the first non-null plugin binds until disable resets activePlugin.
            if (activePlugin != null || plugin == null) {
                return;
            }
            activePlugin = plugin;
            for (String className : DISGUISE_EVENT_CLASSES) {
                registerBukkitEvent(plugin, className, "getEntity");
            }
            registerBukkitEvent(plugin, "net.skinsrestorer.bukkit.events.SkinApplyEvent", "getPlayer");
            subscribeSkinsRestorerEventBus(plugin);
        }
    }

    public static void disable() {
        synchronized (LOCK) {
            activePlugin = null;
            for (Listener listener : LISTENERS) {
                HandlerList.unregisterAll(listener);
            }
            LISTENERS.clear();
        }
    }

    /**
     * Non-players and players who are offline are ignored, so disguised mobs trigger nothing.
     */
    private static void refresh(Object entity) {
        AxoDisplayPlugin plugin = activePlugin;
        if (plugin == null || !(entity instanceof Player player) || !player.isOnline()) {
            return;
        }
        plugin.withConfiguration(() -> {
            if (plugin.getDisplayManager().isRunning()) {
                // Asks for a refresh with a delay of 2, only while the display manager is running.
                plugin.getDisplayManager().scheduleRefresh(player, 2L);
            }
        });
    }

    private static void registerBukkitEvent(AxoDisplayPlugin plugin, String className, String accessor) {
        try {
            // The class is looked up without initialising it; classes that are not Bukkit events
            // are skipped.
            Class<?> eventType = Class.forName(className, false, plugin.getClass().getClassLoader());
            if (!Event.class.isAssignableFrom(eventType)) {
                return;
            }
            Method getter = eventType.getMethod(accessor);
            Listener listener = new Listener() {
            };
            // The final true makes Bukkit skip cancelled events, so only changes that went through
            // cause a refresh.
            plugin.getServer().getPluginManager().registerEvent(eventType.asSubclass(Event.class), listener, EventPriority.MONITOR,
                    (ignored, event) -> {
                        try {
                            refresh(getter.invoke(event));
                        } catch (ReflectiveOperationException | RuntimeException ignoredEventFailure) {
                            // Un fallo al refrescar no debe interrumpir el evento ajeno.
                        }
                    }, plugin, true);
            LISTENERS.add(listener);
            plugin.getLogger().info("[AxoDisplay] Integración registrada para: " + className);
        } catch (ClassNotFoundException expectedWhenAbsent) {
            // Complemento no instalado; no se mantiene una dependencia dura.
        } catch (NoSuchMethodException | LinkageError incompatibleApi) {
            // API incompatible; la integración se omite.
        }
    }

    private static void subscribeSkinsRestorerEventBus(AxoDisplayPlugin plugin) {
        if (eventBusSubscribed) {
            return;
        }
        try {
            ClassLoader loader = plugin.getClass().getClassLoader();
            Class<?> providerClass = Class.forName("net.skinsrestorer.api.SkinsRestorerProvider", false, loader);
            Object skinsRestorer = providerClass.getMethod("get").invoke(null);
            if (skinsRestorer == null) {
                return;
            }
            Object eventBus = skinsRestorer.getClass().getMethod("getEventBus").invoke(skinsRestorer);
            Class<?> applyEventClass = Class.forName("net.skinsrestorer.api.event.SkinApplyEvent", false, loader);
            Method subscribe = findSubscribe(eventBus);
            if (subscribe == null) {
                return;
            }

            Consumer<Object> consumer = event -> {
                try {
                    refresh(resolvePlayer(event));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // El refresco es complementario y no debe afectar a SkinsRestorer.
                }
            };

            // The three-parameter form takes the plugin first; findSubscribe accepts only these
            // two shapes.
            if (subscribe.getParameterCount() == 3) {
                subscribe.invoke(eventBus, plugin, applyEventClass, consumer);
            } else {
                subscribe.invoke(eventBus, applyEventClass, consumer);
            }
            eventBusSubscribed = true;
            plugin.getLogger().info("[AxoDisplay] Integración registrada para SkinsRestorer (API EventBus).");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absentOrChanged) {
            // API de SkinsRestorer ausente o incompatible; la integración se omite.
        }
    }

    /**
     * Returns the first public subscribe whose last two parameters are a Class and a type that
     * accepts a Consumer, either with two parameters or with one extra leading one. It returns
     * null when none fits.
     */
    private static Method findSubscribe(Object eventBus) {
        for (Method method : eventBus.getClass().getMethods()) {
            if (!method.getName().equals("subscribe")) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            int count = parameters.length;
            if ((count == 3 || count == 2) && parameters[count - 2] == Class.class
                    && parameters[count - 1].isAssignableFrom(Consumer.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * It prefers getPlayer(Class) with Player.class. Otherwise it looks the player up by
     * getUniqueId and returns null when that is not a UUID or the player is offline.
     */
    private static Object resolvePlayer(Object event) throws ReflectiveOperationException {
        try {
            Method getPlayer = event.getClass().getMethod("getPlayer", Class.class);
            return getPlayer.invoke(event, Player.class);
        } catch (NoSuchMethodException noTypedPlayer) {
            Object uuid = event.getClass().getMethod("getUniqueId").invoke(event);
            return uuid instanceof UUID id ? Bukkit.getPlayer(id) : null;
        }
    }
}
