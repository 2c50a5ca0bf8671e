/*
 * Hides and restores player nametags through TAB's API, reached entirely by reflection through
 * TAB's own class loader. init resolves the API instance, the nametag manager, its hide, show and
 * hidden-check methods and the event bus, stores them in static fields, and registers a proxy
 * handler for TAB's PlayerLoadEvent. tabAvailable becomes true only after all of that succeeds.
 * hideNametag records whether TAB already had the nametag hidden before hiding it, and showNametag
 * only undoes a hide that found it visible. Requests that arrive before TAB knows the player are
 * queued in pendingVisibility and applied by onPlayerLoad on the player's entity thread, while
 * shutdown restores nametags, unregisters the handler and clears every field.
 */
package org.bralevan.axodisplay.hook;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Puente con TAB mediante su API, accedida por reflexión.
 *
 * <p>AxoDisplay no modifica teams de Bukkit mientras TAB esté instalado;
 * solicita a TAB ocultar o restaurar el nametag.</p>
 */
public final class TabPluginHook {

    /**
     * True only once every reflected reference is stored and the load handler is registered;
     * volatile because hideNametag, showNametag and onPlayerLoad read it without holding the class
     * lock.
     */
    private static volatile boolean tabAvailable;
    private static volatile boolean initialized;
    private static AxoDisplayPlugin plugin;
    private static Object tabApiInstance;
    private static Object teamManager;
    private static Object eventBus;
    private static Object playerLoadHandler;

    private static Method getPlayerMethod;
    private static Method hideNameTagMethod;
    private static Method showNameTagMethod;
    private static Method hasHiddenNameTagMethod;
    private static Method tabPlayerUniqueIdMethod;

    /**
     * Per player, whether TAB already reported the nametag hidden when this class first hid it;
     * showNametag restores only when the stored value is false.
     */
    private static final Map<UUID, Boolean> originalHiddenState = new ConcurrentHashMap<>();
    /**
     * TRUE means a hide requested before TAB could apply it; FALSE means a show queued for
     * onPlayerLoad, paired with a FALSE original state.
     */
    private static final Map<UUID, Boolean> pendingVisibility = new ConcurrentHashMap<>();

    public static synchronized void init(AxoDisplayPlugin pluginInstance) {
        plugin = pluginInstance;
        // Returns early after a successful attempt, or when TAB is absent. While TAB is enabled
        // but not yet usable, each call repeats the whole resolution, which lets hideNametag and
        // showNametag retry lazily.
        if (initialized && (tabAvailable || !isTabEnabled())) {
            return;
        }

        initialized = true;
        tabAvailable = false;

        Plugin tabPlugin = Bukkit.getPluginManager().getPlugin("TAB");
        if (tabPlugin == null || !tabPlugin.isEnabled()) {
            // Stale reflected references from an earlier TAB instance are dropped so nothing calls
            // into a disabled plugin.
            clearApiReferences();
            pluginInstance.getLogger().info(
                    "[AxoDisplay] TAB no está instalado; se usará el scoreboard nativo para ocultar nametags.");
            return;
        }

        Logger logger = pluginInstance.getLogger();
        try {
            ClassLoader tabLoader = tabPlugin.getClass().getClassLoader();
            // Resolved through TAB's class loader so the lookup finds the classes TAB itself
            // loaded.
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI", true, tabLoader);
            Object api = tabApiClass.getMethod("getInstance").invoke(null);
            // A null instance means TAB has not finished starting; leaving tabAvailable false
            // makes the next call retry.
            if (api == null) {
                initialized = false;
                logger.warning("[AxoDisplay] TabAPI.getInstance() aún no está disponible; se volverá a intentar.");
                return;
            }

            Object manager = resolveNameTagManager(tabApiClass, api);
            // Nothing is stored on this path, so tabAvailable stays false and later calls fall
            // back to queueing requests.
            if (manager == null) {
                logger.warning(
                        "[AxoDisplay] TAB NameTagManager es null; comprueba que scoreboard-teams.enabled esté activado en TAB. "
                                + "No se usará scoreboard nativo mientras TAB esté instalado.");
                return;
            }

            Class<?> playerType = Class.forName("me.neznamy.tab.api.TabPlayer", true, tabLoader);
            Method hide = findPlayerMethod(manager.getClass(), "hideNametag", playerType);
            Method show = findPlayerMethod(manager.getClass(), "showNametag", playerType);
            // The hidden-state check is optional: when it is absent, readHiddenState treats every
            // nametag as visible.
            Method hasHidden = findPlayerMethod(manager.getClass(), "hasHiddenNametag", playerType,
                    "hasHiddenNameTag");
            if (hide == null || show == null) {
                logger.warning("[AxoDisplay] TAB NameTagManager no expone hideNametag/showNametag; no se usará scoreboard nativo.");
                return;
            }

            Class<?> loadEventClass = Class.forName("me.neznamy.tab.api.event.player.PlayerLoadEvent", true, tabLoader);
            Object bus = tabApiClass.getMethod("getEventBus").invoke(api);
            if (bus == null) {
                logger.warning("[AxoDisplay] TAB EventBus es null; no se usará scoreboard nativo.");
                return;
            }

            // The handler interface is taken from the bus's register(Class, X) signature rather
            // than looked up by name.
            Class<?> eventHandlerType = findEventHandlerType(bus.getClass());
            Method getUniqueId = playerType.getMethod("getUniqueId");

            if (eventHandlerType == null) {
                logger.warning("[AxoDisplay] No se pudo registrar PlayerLoadEvent de TAB.");
                return;
            }

            // References are stored before registration because onPlayerLoad reads
            // tabPlayerUniqueIdMethod. tabAvailable is set last, so other methods ignore these
            // fields until registration succeeds.
            tabApiInstance = api;
            teamManager = manager;
            getPlayerMethod = tabApiClass.getMethod("getPlayer", UUID.class);
            hideNameTagMethod = hide;
            showNameTagMethod = show;
            hasHiddenNameTagMethod = hasHidden;
            tabPlayerUniqueIdMethod = getUniqueId;

            registerPlayerLoadHandler(bus, loadEventClass, eventHandlerType, logger);

            tabAvailable = true;
            logger.info("[AxoDisplay] Integración con TAB lista mediante NameTagManager y PlayerLoadEvent.");
        } catch (Exception | LinkageError error) {
            logger.warning("[AxoDisplay] No se pudo inicializar la API de TAB: "
                    + error.getClass().getSimpleName()
                    + (error.getMessage() == null ? "" : " - " + error.getMessage()));
        }
    }

    public static synchronized void reload(AxoDisplayPlugin pluginInstance) {
        // A full teardown first shows the nametags this class hid and unregisters the old handler
        // before resolving again.
        shutdown();
        init(pluginInstance);
    }

    public static synchronized void shutdown() {
        AxoDisplayPlugin owner = plugin;
        // Restoring runs only while the API is ready and this plugin is still enabled; each
        // showNametag call consumes that player's bookkeeping.
        if (tabAvailable && owner != null && owner.isEnabled()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                showNametag(player);
            }
        }
        unregisterPlayerLoadHandler();
        originalHiddenState.clear();
        pendingVisibility.clear();
        tabAvailable = false;
        initialized = false;
        plugin = null;
        clearApiReferences();
    }

    public static boolean isAvailable() {
        return tabAvailable;
    }

    public static boolean isInstalled() {
        return isTabEnabled();
    }

    /**
     * Returns true only when TAB accepted the hide. For example, if a player joins before TAB has
     * created their TabPlayer, getPlayer returns null, TRUE is queued, and onPlayerLoad hides the
     * nametag when TAB fires the load event.
     */
    public static boolean hideNametag(Player player) {
        if (player == null || !isInstalled()) {
            return false;
        }

        AxoDisplayPlugin owner = plugin;
        if (!tabAvailable) {
            if (owner != null) {
                init(owner);
            }
            if (!tabAvailable) {
                pendingVisibility.put(player.getUniqueId(), Boolean.TRUE);
                return false;
            }
        }

        UUID uuid = player.getUniqueId();
        // A stale queued request is cleared before the attempt; every failure path below queues it
        // again.
        pendingVisibility.remove(uuid);

        try {
            Object tabPlayer = getPlayerMethod.invoke(tabApiInstance, uuid);
            if (tabPlayer == null) {
                pendingVisibility.put(uuid, Boolean.TRUE);
                return false;
            }
            return hideNametag(tabPlayer, uuid);
        } catch (Exception error) {
            pendingVisibility.put(uuid, Boolean.TRUE);
            return false;
        }
    }

    /**
     * Only reverses a hide this plugin made. Both bookkeeping entries are removed up front, so
     * they are gone even when this method returns early, except that a show queued for TAB's load
     * keeps the original state for onPlayerLoad.
     */
    public static boolean showNametag(Player player) {
        if (player == null || !isInstalled()) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        Boolean pending = pendingVisibility.remove(uuid);
        Boolean wasHidden = originalHiddenState.remove(uuid);
        // Unlike hide, nothing is queued here, so a show made while the API is unavailable
        // discards the bookkeeping that was already removed.
        if (!tabAvailable) {
            AxoDisplayPlugin owner = plugin;
            if (owner != null) {
                init(owner);
            }
            if (!tabAvailable) {
                return false;
            }
        }

        try {
            Object tabPlayer = getPlayerMethod.invoke(tabApiInstance, uuid);
            if (tabPlayer == null) {
                // Only a show that would really restore something, meaning the original state was
                // visible, is queued for onPlayerLoad.
                if (Boolean.FALSE.equals(wasHidden)) {
                    pendingVisibility.put(uuid, Boolean.FALSE);
                    originalHiddenState.put(uuid, Boolean.FALSE);
                }
                return false;
            }

            // A pending TRUE means the hide was only queued and never reached TAB, so there is
            // nothing to undo.
            if (Boolean.TRUE.equals(pending) || wasHidden == null || wasHidden) {
                // No se restaura si el nametag ya estaba oculto antes o si
                // no consta que lo hayamos ocultado nosotros.
                return true;
            }
            showNameTagMethod.invoke(teamManager, tabPlayer);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Drops the bookkeeping without calling TAB, so a later showNametag for this UUID restores
     * nothing.
     */
    public static void forgetPlayer(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        originalHiddenState.remove(uuid);
        pendingVisibility.remove(uuid);
    }

    /**
     * Called by the proxy handler for each PlayerLoadEvent. The event's getPlayer is looked up
     * reflectively on every call, and the queued state is then applied on the player's own thread.
     */
    private static void onPlayerLoad(Object event) {
        AxoDisplayPlugin owner = plugin;
        if (!tabAvailable || owner == null || !owner.isEnabled()) {
            return;
        }

        try {
            Object tabPlayer = event.getClass().getMethod("getPlayer").invoke(event);
            UUID uuid = (UUID) tabPlayerUniqueIdMethod.invoke(tabPlayer);
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                return;
            }

            // Aplicar el estado pendiente en el hilo de la entidad.
            SchedulerUtil.executeEntity(owner, player, () -> {
                // Rechecked inside the task because the state can change before it runs; shutdown
                // nulls plugin, which makes plugin != owner true.
                if (!player.isOnline() || plugin != owner || !tabAvailable) {
                    return;
                }
                Boolean requested = pendingVisibility.remove(uuid);
                // When the suppression manager says nametags should be hidden, the hide is applied
                // even without a queued request.
                if (owner.getNameTagSuppressionManager().shouldHideNametag() || Boolean.TRUE.equals(requested)) {
                    hideNametag(tabPlayer, uuid);
                } else if (Boolean.FALSE.equals(requested)) {
                    // Matches showNametag's rule: the nametag is shown only when it was visible
                    // before this class hid it.
                    Boolean wasHidden = originalHiddenState.remove(uuid);
                    if (Boolean.FALSE.equals(wasHidden)) {
                        invokeShowNametag(tabPlayer);
                    }
                }
            });
        } catch (Exception ignored) {
            // Un evento que no se pueda leer se ignora.
        }
    }

    private static boolean hideNametag(Object tabPlayer, UUID uuid) {
        try {
            // putIfAbsent keeps the first reading, so a repeated hide does not record the hidden
            // state that this class caused. For example, a visible nametag records false; a second
            // hide reads true but keeps false, so show still restores it.
            originalHiddenState.putIfAbsent(uuid, readHiddenState(tabPlayer));
            hideNameTagMethod.invoke(teamManager, tabPlayer);
            return true;
        } catch (Exception error) {
            originalHiddenState.remove(uuid);
            return false;
        }
    }

    private static boolean invokeShowNametag(Object tabPlayer) {
        try {
            showNameTagMethod.invoke(teamManager, tabPlayer);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A missing method or a failed call both read as not hidden, so a later show will restore the
     * nametag.
     */
    private static boolean readHiddenState(Object tabPlayer) {
        if (hasHiddenNameTagMethod == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(hasHiddenNameTagMethod.invoke(teamManager, tabPlayer));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void registerPlayerLoadHandler(Object bus, Class<?> eventClass,
            Class<?> handlerType, Logger logger) throws Exception {
        // Registration is skipped when this bus already holds a handler.
        if (eventBus == bus && playerLoadHandler != null) {
            return;
        }

        unregisterPlayerLoadHandler();
        Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(),
                new Class[] { handlerType }, (proxy, method, args) -> {
                    // Object methods are answered locally so the bus can store and compare the
                    // proxy; equals is by identity.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "AxoDisplayTabPlayerLoadHandler";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == (args == null ? null : args[0]);
                            default -> null;
                        };
                    }
                    // Any one-argument method named handle is treated as the event callback.
                    if (method.getName().equals("handle") && args != null && args.length == 1) {
                        onPlayerLoad(args[0]);
                    }
                    return null;
                });

        // The second parameter may be any supertype of the handler interface.
        Method register = findEventRegistrationMethod(bus.getClass(), handlerType);
        if (register == null) {
            throw new NoSuchMethodException("EventBus.register(Class, EventHandler)");
        }

        register.invoke(bus, eventClass, handler);

        eventBus = bus;
        playerLoadHandler = handler;
        logger.fine("[AxoDisplay] Listener de TAB PlayerLoadEvent registrado.");
    }

    private static void unregisterPlayerLoadHandler() {
        if (eventBus == null || playerLoadHandler == null) {
            return;
        }

        try {
            // The proxy was created with exactly one interface, the handler type, so index 0 is
            // that interface.
            Class<?> handlerInterface = playerLoadHandler.getClass().getInterfaces()[0];
            for (Method method : eventBus.getClass().getMethods()) {
                if (method.getName().equals("unregister") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == handlerInterface) {
                    method.invoke(eventBus, playerLoadHandler);
                    break;
                }
            }
        } catch (Exception ignored) {
            // Un cambio interno de TAB no debe impedir apagar el plugin.
        }
        // Cleared even when unregistering failed or no matching method existed.
        eventBus = null;
        playerLoadHandler = null;
    }

    private static Class<?> findEventHandlerType(Class<?> busType) {
        for (Method method : busType.getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 2
                    && method.getParameterTypes()[0] == Class.class) {
                Class<?> handlerType = method.getParameterTypes()[1];
                if (handlerType.isInterface()) {
                    return handlerType;
                }
            }
        }
        return null;
    }

    private static Method findEventRegistrationMethod(Class<?> busType, Class<?> handlerType) {
        for (Method method : busType.getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 2
                    && method.getParameterTypes()[0] == Class.class
                    && method.getParameterTypes()[1].isAssignableFrom(handlerType)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Throws when neither getter exists; a null manager is passed back to init, which treats it as
     * unusable.
     */
    static Object resolveNameTagManager(Class<?> apiType, Object api) throws ReflectiveOperationException {
        Method getter = findNoArgMethod(apiType, "getNameTagManager", "getTeamManager");
        if (getter == null) {
            throw new NoSuchMethodException("TAB API: getNameTagManager/getTeamManager");
        }
        return getter.invoke(api);
    }

    /**
     * Names are tried in the given order and matched case-insensitively, so an earlier name wins
     * over a later one.
     */
    private static Method findNoArgMethod(Class<?> type, String... names) {
        for (String name : names) {
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 0 && method.getName().equalsIgnoreCase(name)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findPlayerMethod(Class<?> type, String name, Class<?> playerType,
            String... alternateNames) {
        for (Method method : type.getMethods()) {
            // The parameter must be exactly the TabPlayer type; subtypes or supertypes do not
            // match.
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != playerType) {
                continue;
            }
            if (method.getName().equalsIgnoreCase(name)) {
                return method;
            }
            for (String alternate : alternateNames) {
                if (method.getName().equalsIgnoreCase(alternate)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Checked live on every call, not cached.
     */
    private static boolean isTabEnabled() {
        Plugin tabPlugin = Bukkit.getPluginManager().getPlugin("TAB");
        return tabPlugin != null && tabPlugin.isEnabled();
    }

    private static void clearApiReferences() {
        tabApiInstance = null;
        teamManager = null;
        getPlayerMethod = null;
        hideNameTagMethod = null;
        showNameTagMethod = null;
        hasHiddenNameTagMethod = null;
        tabPlayerUniqueIdMethod = null;
    }
}
