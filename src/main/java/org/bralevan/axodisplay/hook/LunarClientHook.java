/*
 * Hides players' nametags on Lunar clients by one of two paths picked in init: reflective calls
 * into the Apollo API when its ModSetting or Nametag module resolves, or else a lightweight path
 * that registers the lunar:apollo and apollo:json plugin channels and sends hand-built JSON
 * messages to each client listening on lunar:apollo. disableLunarNametag and resetLunarNametag
 * keep hiddenTargets current, so viewers activated later still get the hide messages, and
 * forgetPlayer drops a player from both sets. shutdown resets tracked nametags, clears all static
 * state and schedules a channel unregistration that a later init cancels through
 * lifecycleGeneration. All state is static and shared, and the public methods do nothing useful
 * until init has run.
 */
package org.bralevan.axodisplay.hook;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Compatibilidad opcional con Lunar Client/Apollo.
 *
 * Con Apollo disponible se usan los modulos ModSetting/Nametag de su API para ocultar
 * el nametag de los jugadores indicados.
 *
 * Sin Apollo se activa un fallback ligero: el plugin escucha su canal, habilita
 * ModSetting/Nametag del cliente y envia paquetes JSON equivalentes.
 * Ambos metodos se resuelven con reflexion; los errores de la API opcional se ignoran en silencio.
 */
public class LunarClientHook {

    /**
     * True only when Apollo yielded at least one of its two modules; volatile so reads outside the
     * synchronized init and shutdown see the latest write.
     */
    private static volatile boolean available = false;
    /**
     * True while the JSON path is active; init turns it on only when available is false, so after
     * init at most one of the two paths is live.
     */
    private static volatile boolean lightweightRegistered = false;
    /**
     * Tracks the Bukkit channel registration separately because it outlives shutdown until the
     * deferred unregister runs, letting a quick re-init skip registering the channels again.
     */
    private static boolean lightweightChannelsRegistered = false;

    private static AxoDisplayPlugin plugin;
    private static Object modSettingModule;
    private static Object nametagModule;
    private static Object recipientsEveryone;
    private static Object hiddenNametag;
    private static ClassLoader apolloClassLoader;
    private static Method getApolloPlayerMethod;

    // Métodos reflectivos resueltos en init
    private static Method getOptionsMethod;
    private static Method setOptionMethod;
    private static Method overrideNametagMethod;
    private static Method resetNametagMethod;

    private static final List<Object> falseModOptions = new ArrayList<>();
    private static final List<Object> trueModOptions = new ArrayList<>();
    /**
     * Viewers already sent the enable and settings messages; a false result from add is what keeps
     * activation to once per viewer.
     */
    private static final Set<UUID> lightweightPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Players whose nametag is currently hidden, replayed to newly activated viewers and reset on
     * shutdown.
     */
    private static final Set<UUID> hiddenTargets = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by every init and shutdown; the deferred unregister in shutdown runs only if this
     * value has not moved since.
     */
    private static long lifecycleGeneration;

    /**
     * Sent first to each lightweight viewer so the mod_setting and nametag modules are enabled
     * before the following messages reach them.
     */
    private static final String ENABLE_LIGHTWEIGHT_MODULES = "{"
            + "\"@type\":\"type.googleapis.com/lunarclient.apollo.configurable.v1.OverrideConfigurableSettingsMessage\","
            + "\"configurable_settings\":["
            + "{\"apollo_module\":\"mod_setting\",\"enable\":true,\"properties\":{}},"
            + "{\"apollo_module\":\"nametag\",\"enable\":true,\"properties\":{}}"
            + "]}";
    /**
     * Same effect as the Apollo path: the three nametag options set to false and the F5 passenger
     * option set to true, matching falseModOptions and trueModOptions.
     */
    private static final String DISABLE_LUNAR_NAMETAG_SETTINGS = "{"
            + "\"@type\":\"type.googleapis.com/lunarclient.apollo.configurable.v1.ConfigurableSettings\","
            + "\"apollo_module\":\"mod_setting\",\"enable\":true,"
            + "\"properties\":{"
            + "\"nametag.enabled\":false,"
            + "\"nametag.nametag\":false,"
            + "\"nametag.toggle-nametags\":false,"
            + "\"nametag.hide-nametag-f5-passengers\":true"
            + "}}";
    /**
     * Same keys set to null, sent on shutdown to undo the DISABLE settings.
     */
    private static final String RESET_LUNAR_NAMETAG_SETTINGS = "{"
            + "\"@type\":\"type.googleapis.com/lunarclient.apollo.configurable.v1.ConfigurableSettings\","
            + "\"apollo_module\":\"mod_setting\",\"enable\":true,"
            + "\"properties\":{"
            + "\"nametag.enabled\":null,"
            + "\"nametag.nametag\":null,"
            + "\"nametag.toggle-nametags\":null,"
            + "\"nametag.hide-nametag-f5-passengers\":null"
            + "}}";

    /**
     * Bumping the generation first makes any unregister still pending from an earlier shutdown
     * skip itself; the Apollo path is tried first and the JSON fallback only runs if it gave no
     * module.
     */
    public static synchronized void init(AxoDisplayPlugin pluginInstance) {
        lifecycleGeneration++;
        plugin = pluginInstance;
        var logger = pluginInstance.getLogger();
        try {
            var apolloPlugin = findApolloPlugin();
            // Apollo classes resolve through the Apollo plugin's loader; without that plugin this
            // hook's loader is used, and if the classes are not visible there,
            // ClassNotFoundException sends init to the lightweight path.
            apolloClassLoader = apolloPlugin == null
                    ? LunarClientHook.class.getClassLoader() : apolloPlugin.getClass().getClassLoader();

            // Apollo.getModuleManager()
            Class<?> apolloClass = loadApolloClass("com.lunarclient.apollo.Apollo");
            // Invoked with a null target because getModuleManager is called as a static method.
            Object moduleManager = apolloClass.getMethod("getModuleManager").invoke(null);

            // Apollo.getPlayerManager()
            Object playerManager = apolloClass.getMethod("getPlayerManager").invoke(null);
            // Resolved once on the manager's runtime class and reused by getApolloPlayer for every
            // lookup.
            getApolloPlayerMethod = playerManager.getClass().getMethod("getPlayer", UUID.class);

            initModSettingModule(moduleManager);
            initNametagModule(moduleManager);
            // Each helper nulls only its own fields on failure, so one module failing leaves the
            // other usable.
            available = modSettingModule != null || nametagModule != null;

            if (available) {
                logger.info("[AxoDisplay] Apollo detectado — ocultamiento de nametag Lunar activado.");
            } else {
                logger.info("[AxoDisplay] Apollo detectado, pero sin módulos ModSetting/Nametag compatibles.");
            }
        } catch (ClassNotFoundException ignored) {
            // available stays false here, so the check below turns on the JSON integration.
            logger.info("[AxoDisplay] Apollo API no detectada; activando integración JSON ligera para Lunar Client.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            logger.info("[AxoDisplay] Apollo API no disponible para Lunar Client: "
                    + error.getClass().getSimpleName());
        }

        // Also covers Apollo being present but yielding neither module.
        if (!available) {
            registerLightweightIntegration(logger);
        }
    }

    /**
     * Gets the module by class, then finds the options setter by scanning methods, because its
     * parameter types are only known at run time.
     */
    private static void initModSettingModule(Object moduleManager) {
        try {
            Class<?> moduleClass = loadApolloClass("com.lunarclient.apollo.module.modsetting.ModSettingModule");
            modSettingModule = moduleManager.getClass().getMethod("getModule", Class.class).invoke(moduleManager, moduleClass);
            getOptionsMethod = modSettingModule.getClass().getMethod("getOptions");
            Object options = getOptionsMethod.invoke(modSettingModule);
            for (Method method : options.getClass().getMethods()) {
                // The first public three-argument set wins; it is later called as (player, option,
                // value). If none exists, setOptionMethod stays null and applyModSettings returns
                // early.
                if (method.getName().equals("set") && method.getParameterCount() == 3) {
                    setOptionMethod = method;
                    break;
                }
            }

            // Each ModNametag constant is looked up on its own, so a missing one only skips that
            // option.
            Class<?> optionsClass = loadApolloClass("com.lunarclient.apollo.mods.impl.ModNametag");
            addOptionIfPresent(optionsClass, "ENABLED", falseModOptions);
            addOptionIfPresent(optionsClass, "NAMETAG", falseModOptions);
            addOptionIfPresent(optionsClass, "TOGGLE_NAMETAGS", falseModOptions);
            addOptionIfPresent(optionsClass, "HIDE_NAMETAG_F5PASSENGERS", trueModOptions);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Clears everything, including partially filled option lists, so no half-initialised
            // module state is left for applyModSettings.
            modSettingModule = null;
            getOptionsMethod = null;
            setOptionMethod = null;
            falseModOptions.clear();
            trueModOptions.clear();
        }
    }

    /**
     * Builds one hidden Nametag, with a single empty line and the HIDDEN override, that is reused
     * for every player.
     */
    private static void initNametagModule(Object moduleManager) {
        try {
            Class<?> moduleClass = loadApolloClass("com.lunarclient.apollo.module.nametag.NametagModule");
            nametagModule = moduleManager.getClass().getMethod("getModule", Class.class)
                    .invoke(moduleManager, moduleClass);

            Class<?> recipientsClass = loadApolloClass("com.lunarclient.apollo.recipients.Recipients");
            recipientsEveryone = recipientsClass.getMethod("ofEveryone").invoke(null);

            Class<?> nametagClass = loadApolloClass("com.lunarclient.apollo.module.nametag.Nametag");
            Class<?> overrideType = loadApolloClass("com.lunarclient.apollo.module.nametag.NametagVisibilityOverride");
            // enumValue returns null for a non-enum type, and invokeBuilderMethod then skips the
            // call; an unknown constant name throws IllegalArgumentException, caught below.
            Object hidden = enumValue(overrideType, "HIDDEN");
            Object builder = nametagClass.getMethod("builder").invoke(null);
            invokeBuilderMethod(builder, "lines", List.of(Component.empty()));
            invokeBuilderMethod(builder, "visibilityOverride", hidden);
            hiddenNametag = builder.getClass().getMethod("build").invoke(builder);

            // Matched by name and arity because parameter types are not known: overrideNametag
            // takes (recipients, uuid, nametag) and resetNametag takes (recipients, uuid), as they
            // are invoked later.
            for (Method method : nametagModule.getClass().getMethods()) {
                if (method.getName().equals("overrideNametag") && method.getParameterCount() == 3) {
                    overrideNametagMethod = method;
                } else if (method.getName().equals("resetNametag") && method.getParameterCount() == 2) {
                    resetNametagMethod = method;
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Resets every nametag field so the null checks in overrideNametagHidden and
            // resetLunarNametag turn those calls into no-ops.
            nametagModule = null;
            recipientsEveryone = null;
            hiddenNametag = null;
            overrideNametagMethod = null;
            resetNametagMethod = null;
        }
    }

    /**
     * Reads a public static field; a missing field or a null value adds nothing and raises no
     * error.
     */
    private static void addOptionIfPresent(Class<?> optionsClass, String name, List<Object> target) {
        try {
            Object option = optionsClass.getField(name).get(null);
            if (option != null) target.add(option);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Calls the first public one-argument method with this name whose parameter type accepts the
     * value's runtime class; for example, the list from List.of matches a List parameter. If
     * nothing matches, nothing is called and no error is raised.
     */
    private static void invokeBuilderMethod(Object builder, String name, Object value)
            throws ReflectiveOperationException {
        if (builder == null || value == null) return;

        for (Method method : builder.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(value.getClass())) {
                method.invoke(builder, value);
                return;
            }
        }

    }

    /**
     * asSubclass gives Enum.valueOf a typed class; the raw-type call is what needs the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static Object enumValue(Class<?> enumType, String name) {
        if (enumType == null || !enumType.isEnum()) return null;
        return Enum.valueOf(enumType.asSubclass(Enum.class), name);
    }

    /**
     * True on either path, so callers need not know which one is active.
     */
    public static boolean isAvailable() {
        return available || lightweightRegistered;
    }

    /**
     * Oculta el nametag Lunar del jugador. Con Apollo cambia sus opciones de ModSetting
     * y aplica un override oculto; con la integración ligera envía el paquete de ocultación
     * a los clientes Lunar conocidos.
     */
    public static void disableLunarNametag(Player player) {
        if (player == null || (!available && !lightweightRegistered)) return;
        // A repeat call for an already hidden player still reapplies the Apollo settings but skips
        // the lightweight broadcast.
        boolean newlyHidden = hiddenTargets.add(player.getUniqueId());
        if (available) {
            applyModSettings(player);
            overrideNametagHidden(player);
        }
        if (lightweightRegistered && newlyHidden) {
            // Discovery schedules activations that replay hiddenTargets, which already holds this
            // player, so viewers found late still get the hide; the broadcast covers viewers
            // already active.
            discoverLightweightPlayers();
            broadcastLightweightPacket(createHideNametagPacket(player.getUniqueId()));
        }
    }

    public static void resetLunarNametag(Player player) {
        if (player == null) return;
        // Apollo reset for every recipient; each required handle is checked because either init
        // helper may have left its fields null.
        if (available && nametagModule != null && resetNametagMethod != null && recipientsEveryone != null) {
            try {
                resetNametagMethod.invoke(nametagModule, recipientsEveryone, player.getUniqueId());
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
        // The reset message goes out only if the player was actually hidden; the else branch still
        // drops the entry when only Apollo is in use.
        if (lightweightRegistered && hiddenTargets.remove(player.getUniqueId())) {
            broadcastLightweightPacket(createResetNametagPacket(player.getUniqueId()));
        } else {
            hiddenTargets.remove(player.getUniqueId());
        }
    }

    /**
     * Activa la integración ligera para un jugador que registra el canal lunar:apollo.
     */
    public static void handleRegisterChannel(Player player, String channel) {
        // Only acts in lightweight mode; the channel name is compared case-insensitively, as in
        // discoverLightweightPlayers.
        if (!lightweightRegistered || player == null || channel == null || !channel.equalsIgnoreCase("lunar:apollo")) return;
        activateLightweightPlayer(player);
    }

    /**
     * Drops the player from both sets without sending anything.
     */
    public static void forgetPlayer(Player player) {
        if (player == null) return;
        lightweightPlayers.remove(player.getUniqueId());
        hiddenTargets.remove(player.getUniqueId());
    }

    /**
     * Restaura los nametags ocultos y libera referencias. La generación evita que la baja
     * diferida de canales se aplique si el hook se reinicializa antes.
     */
    public static synchronized void shutdown() {
        // The pre-incremented value is captured for the deferred unregister to compare against
        // later.
        long shutdownGeneration = ++lifecycleGeneration;
        // Snapshots are taken because the fields are nulled below while the scheduled tasks run
        // later.
        var owner = plugin;
        var currentNametagModule = nametagModule;
        var currentRecipients = recipientsEveryone;
        var currentResetMethod = resetNametagMethod;
        var targets = List.copyOf(hiddenTargets);

        // Per-player Apollo resets are scheduled only while the owning plugin is still enabled.
        if (owner != null && owner.isEnabled()
                && available && currentNametagModule != null && currentRecipients != null && currentResetMethod != null) {
            for (UUID targetId : targets) {
                Player target = Bukkit.getPlayer(targetId);
                if (target == null || !target.isOnline()) continue;
                // Runs on the target's entity scheduler, using the captured locals so it still
                // works after the fields are cleared.
                SchedulerUtil.executeEntity(owner, target, () -> {
                    try {
                        currentResetMethod.invoke(currentNametagModule, currentRecipients, targetId);
                    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    }
                });
            }
        }

        // Each online viewer gets one reset per hidden target plus the settings reset; for
        // example, 3 viewers and 2 targets queue 3 × (2 + 1) = 9 messages.
        boolean unregisterLightweightChannels = owner != null && lightweightChannelsRegistered;
        if (unregisterLightweightChannels) {
            for (UUID viewerId : List.copyOf(lightweightPlayers)) {
                Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer == null || !viewer.isOnline()) continue;
                for (UUID targetId : targets) {
                    // Passes owner explicitly so the send does not depend on the plugin field,
                    // which is cleared a few lines below.
                    sendLightweightPacket(owner, viewer, createResetNametagPacket(targetId));
                }
                sendLightweightPacket(owner, viewer, RESET_LUNAR_NAMETAG_SETTINGS);
            }
        }

        lightweightPlayers.clear();
        hiddenTargets.clear();
        lightweightRegistered = false;
        available = false;
        modSettingModule = null;
        nametagModule = null;
        recipientsEveryone = null;
        hiddenNametag = null;
        apolloClassLoader = null;
        getApolloPlayerMethod = null;
        getOptionsMethod = null;
        setOptionMethod = null;
        overrideNametagMethod = null;
        resetNametagMethod = null;
        falseModOptions.clear();
        trueModOptions.clear();
        plugin = null;

        // Unregistration is deferred by 5, letting the reset messages queued above run while
        // apollo:json is still registered.
        if (unregisterLightweightChannels && SchedulerUtil.runGlobalLater(owner, () -> {
            synchronized (LunarClientHook.class) {
                // If init ran in the meantime, the generation has moved on and the re-initialised
                // hook keeps its channels.
                if (lifecycleGeneration != shutdownGeneration) return;
                Bukkit.getMessenger().unregisterIncomingPluginChannel(owner, "lunar:apollo");
                Bukkit.getMessenger().unregisterOutgoingPluginChannel(owner, "apollo:json");
                lightweightChannelsRegistered = false;
            }
        }, 5L) == null) {
            // A null result means nothing was scheduled, so the flag is cleared right away.
            lightweightChannelsRegistered = false;
        }
    }

    /** Reinicia el hook sólo si cambia la instancia del plugin. */
    public static synchronized void reload(AxoDisplayPlugin pluginInstance) {
        // Identity comparison: reloading with the same instance keeps the current state and
        // channels.
        if (plugin != pluginInstance) {
            shutdown();
            init(pluginInstance);
        }
    }

    /**
     * With all four constants present this makes three set calls with false and one with true for
     * this player.
     */
    private static void applyModSettings(Player player) {
        if (modSettingModule == null || getOptionsMethod == null || setOptionMethod == null) return;
        try {
            Optional<?> apolloPlayer = getApolloPlayer(player);
            // Players without an Apollo session are skipped.
            if (apolloPlayer.isEmpty()) return;

            Object options = getOptionsMethod.invoke(modSettingModule);
            Object lunarPlayer = apolloPlayer.get();
            for (Object option : falseModOptions) setOptionMethod.invoke(options, lunarPlayer, option, false);
            for (Object option : trueModOptions) setOptionMethod.invoke(options, lunarPlayer, option, true);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    private static void overrideNametagHidden(Player player) {
        if (nametagModule == null || overrideNametagMethod == null || recipientsEveryone == null || hiddenNametag == null) return;
        try {
            overrideNametagMethod.invoke(nametagModule, recipientsEveryone, player.getUniqueId(), hiddenNametag);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * The player manager is fetched again on each call; a result that is not an Optional counts as
     * empty.
     */
    private static Optional<?> getApolloPlayer(Player player) throws ReflectiveOperationException {
        Class<?> apolloClass = loadApolloClass("com.lunarclient.apollo.Apollo");
        Object playerManager = apolloClass.getMethod("getPlayerManager").invoke(null);
        Object result = getApolloPlayerMethod.invoke(playerManager, player.getUniqueId());
        if (result instanceof Optional<?> optional) return optional;
        return Optional.empty();
    }

    /**
     * Channels are registered only once while lightweightChannelsRegistered stays true; on a
     * RuntimeException lightweightRegistered stays false and only the exception's class name is
     * logged.
     */
    private static void registerLightweightIntegration(Logger logger) {
        if (plugin == null || lightweightRegistered) return;
        try {
            if (!lightweightChannelsRegistered) {
                Bukkit.getMessenger().registerIncomingPluginChannel(plugin, "lunar:apollo", (channel, player, message) -> {
                    // Sólo se registra el canal; los mensajes entrantes se ignoran.
                });
                Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "apollo:json");
                lightweightChannelsRegistered = true;
            }
            lightweightRegistered = true;
            logger.info("[AxoDisplay] Integración JSON ligera de Lunar Client inicializada correctamente.");
            // Scheduled so players already online are checked for the channel too.
            SchedulerUtil.executeGlobal(plugin, LunarClientHook::discoverLightweightPlayers);
        } catch (RuntimeException error) {
            logger.warning("[AxoDisplay] No se pudo inicializar la integración ligera de Lunar Client: "
                    + error.getClass().getSimpleName());
        }
    }

    /** Descubre jugadores cuyo cliente ya anunció el canal Apollo, incluso si entraron antes de activar el plugin. */
    private static void discoverLightweightPlayers() {
        // Each player is checked on its own entity scheduler; activateLightweightPlayer ignores
        // players who are already active.
        if (!lightweightRegistered) return;
        for (Player online : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.executeEntity(plugin, online, () -> {
                boolean supported = online.getListeningPluginChannels().stream()
                        .anyMatch(channel -> channel.equalsIgnoreCase("lunar:apollo"));
                if (supported) activateLightweightPlayer(online);
            });
        }
    }

    private static void activateLightweightPlayer(Player viewer) {
        // A false result from add stops a second activation for the same viewer.
        if (!lightweightRegistered || viewer == null || !viewer.isOnline()
                || !lightweightPlayers.add(viewer.getUniqueId())) return;
        // Order matters: modules enabled first, then the settings, then a hide for each current
        // target.
        sendLightweightPacket(viewer, ENABLE_LIGHTWEIGHT_MODULES);
        sendLightweightPacket(viewer, DISABLE_LUNAR_NAMETAG_SETTINGS);
        for (UUID targetId : List.copyOf(hiddenTargets)) {
            sendLightweightPacket(viewer, createHideNametagPacket(targetId));
        }
    }

    /**
     * Iterates over a copy so offline viewers can be pruned from the set during the loop.
     */
    private static void broadcastLightweightPacket(String packetJson) {
        for (UUID viewerId : List.copyOf(lightweightPlayers)) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer == null || !viewer.isOnline()) {
                lightweightPlayers.remove(viewerId);
                continue;
            }
            sendLightweightPacket(viewer, packetJson);
        }
    }

    private static void sendLightweightPacket(Player viewer, String packetJson) {
        sendLightweightPacket(plugin, viewer, packetJson);
    }

    private static void sendLightweightPacket(AxoDisplayPlugin owner, Player viewer, String packetJson) {
        // Checked here and again inside the task, since the viewer may leave before it runs.
        if (owner == null || viewer == null || !viewer.isOnline()) return;
        // El envío fallido de un viewer no debe impedir procesar al resto del lote.
        SchedulerUtil.executeEntity(owner, viewer, () -> {
            if (!viewer.isOnline()) return;
            try {
                viewer.sendPluginMessage(owner, "apollo:json", packetJson.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * The single nametag line is Adventure JSON for empty text, escaped twice because it sits
     * inside a JSON string.
     */
    private static String createHideNametagPacket(UUID targetId) {
        return "{"
                + "\"@type\":\"type.googleapis.com/lunarclient.apollo.nametag.v1.OverrideNametagMessage\","
                + "\"player_uuid\":" + createUuidJson(targetId) + ","
                + "\"adventure_json_lines\":[\"{\\\"text\\\":\\\"\\\"}\"],"
                + "\"visibility_override\":\"NAMETAG_VISIBILITY_OVERRIDE_HIDDEN\""
                + "}";
    }

    private static String createResetNametagPacket(UUID targetId) {
        return "{"
                + "\"@type\":\"type.googleapis.com/lunarclient.apollo.nametag.v1.ResetNametagMessage\","
                + "\"player_uuid\":" + createUuidJson(targetId)
                + "}";
    }

    /**
     * Splits the 128-bit UUID into two 64-bit halves written as unsigned decimal strings; for
     * example, bits equal to -1 become "18446744073709551615".
     */
    private static String createUuidJson(UUID uuid) {
        return "{"
                + "\"high64\":\"" + Long.toUnsignedString(uuid.getMostSignificantBits()) + "\","
                + "\"low64\":\"" + Long.toUnsignedString(uuid.getLeastSignificantBits()) + "\""
                + "}";
    }

    /**
     * Returns the first enabled plugin among the three names; disabled matches are skipped.
     */
    private static Plugin findApolloPlugin() {
        for (String name : List.of("Apollo-Bukkit", "Apollo", "apollo")) {
            Plugin candidate = Bukkit.getPluginManager().getPlugin(name);
            if (candidate != null && candidate.isEnabled()) return candidate;
        }
        return null;
    }

    // Usa el classloader de Apollo si se detectó el plugin; si no, el de este hook.
    private static Class<?> loadApolloClass(String className) throws ClassNotFoundException {
        ClassLoader loader = apolloClassLoader == null ? LunarClientHook.class.getClassLoader() : apolloClassLoader;
        return Class.forName(className, true, loader);
    }

}
