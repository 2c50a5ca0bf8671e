/*
 * Main plugin class that boots every subsystem in dependency order, wires them into a module
 * manager, and rebuilds the configuration on reload. Enabling checks the server version, migrates
 * and loads config files, opens preference storage, builds the managers and the packet and display
 * stack, registers the API and modules, then catches up players already online. An async reload
 * loads the files into a ConfigurationSnapshot off-thread, applies any requested change to it, and
 * publishes it on the global scheduler through configurationGate. The five configuration managers
 * are shared fields that activate replaces, so code that must see one consistent set reads them
 * through withConfiguration.
 */
package org.bralevan.axodisplay;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;

import org.bralevan.axodisplay.animation.AnimationManager;
import org.bralevan.axodisplay.api.AxoDisplayApi;
import org.bralevan.axodisplay.api.AxoDisplayApiImpl;
import org.bralevan.axodisplay.command.AxoDisplayCommand;
import org.bralevan.axodisplay.config.ConfigManager;
import org.bralevan.axodisplay.config.ConfigMigrationService;
import org.bralevan.axodisplay.config.ConfigurationCandidate;
import org.bralevan.axodisplay.config.ConfigurationGate;
import org.bralevan.axodisplay.config.ConfigurationSnapshot;
import org.bralevan.axodisplay.config.GroupManager;
import org.bralevan.axodisplay.config.GroupTemplate;
import org.bralevan.axodisplay.config.TagManager;
import org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics;
import org.bralevan.axodisplay.display.DisplayFactory;
import org.bralevan.axodisplay.display.DisplayManager;
import org.bralevan.axodisplay.hook.BedrockHook;
import org.bralevan.axodisplay.hook.ClientCompatibilityHook;
import org.bralevan.axodisplay.hook.CosmeticHeightHook;
import org.bralevan.axodisplay.hook.ECosmeticsHook;
import org.bralevan.axodisplay.hook.LunarClientHook;
import org.bralevan.axodisplay.hook.MiniPlaceholdersHook;
import org.bralevan.axodisplay.hook.PlaceholderHook;
import org.bralevan.axodisplay.hook.SkinAndDisguiseHook;
import org.bralevan.axodisplay.hook.TabPluginHook;
import org.bralevan.axodisplay.hook.VanishHook;
import org.bralevan.axodisplay.hook.VoiceChatStatusProvider;
import org.bralevan.axodisplay.lang.LanguageManager;
import org.bralevan.axodisplay.listener.PlayerDeathListener;
import org.bralevan.axodisplay.listener.PlayerJoinListener;
import org.bralevan.axodisplay.listener.PlayerQuitListener;
import org.bralevan.axodisplay.listener.PlayerRespawnListener;
import org.bralevan.axodisplay.listener.PlayerStateListener;
import org.bralevan.axodisplay.listener.PlayerTeleportListener;
import org.bralevan.axodisplay.listener.PlayerWorldChangeListener;
import org.bralevan.axodisplay.module.ModuleManager;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.netty.NettyPipelineManager;
import org.bralevan.axodisplay.packet.DisplayPacketManager;
import org.bralevan.axodisplay.packet.NmsPacketSender;
import org.bralevan.axodisplay.packet.PacketSender;
import org.bralevan.axodisplay.packet.PacketUtils;
import org.bralevan.axodisplay.packet.PassengerPacketManager;
import org.bralevan.axodisplay.preferences.PlayerDataStorage;
import org.bralevan.axodisplay.preferences.PlayerPreferencesLifecycle;
import org.bralevan.axodisplay.preferences.PreferencesStore;
import org.bralevan.axodisplay.suppression.NameTagSuppressionManager;
import org.bralevan.axodisplay.tracking.TrackingManager;
import org.bralevan.axodisplay.tracking.ViewerTracker;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoDisplayPlugin extends JavaPlugin {

    /**
     * Printed line by line with a legacy colour-code prefix by printConsoleBanner; the doubled
     * backslashes are Java escapes for single ones.
     */
    private static final List<String> CONSOLE_BANNER = List.of(
        "    ___               ____  _            __",
        "   /   |  _  ______  / __ \\(_)________  / /___ ___  __",
        "  / /| | | |/_/ __ \\/ / / / / ___/ __ \\/ / __ `/ / / /",
        " / ___ |_>  </ /_/ / /_/ / (__  ) /_/ / / /_/ / /_/ /",
        "/_/  |_/_/|_|\\____/_____/_/____/ .___/_/\\__,_/\\__, /",
        "                              /_/            /____/"
    );

    /**
     * This field and the next four configuration managers are replaced by activate when a reload
     * is published, so a reference kept across a reload points at the previous manager.
     */
    private ConfigManager configManager;
    private ConfigMigrationService configMigrationService;
    private GroupManager groupManager;
    private TagManager tagManager;
    private AnimationManager animationManager;
    private LanguageManager languageManager;
    private BedrockHook bedrockHook;
    private PlaceholderHook placeholderHook;
    private ECosmeticsHook eCosmeticsHook;
    private CosmeticHeightHook cosmeticHeightHook;
    private ClientCompatibilityHook clientCompatibilityHook;
    private PacketSender packetSender;
    private DisplayPacketManager displayPacketManager;
    private PassengerPacketManager passengerPacketManager;
    private ViewerTracker viewerTracker;
    private TrackingManager trackingManager;
    private DisplayFactory displayFactory;
    private DisplayManager displayManager;
    private AxoDisplayApiImpl api;
    private RuntimeDiagnostics runtimeDiagnostics;
    private NettyPipelineManager nettyPipelineManager;
    private NameTagSuppressionManager nameTagSuppressionManager;
    /**
     * Stays null until the voicechat plugin is enabled and the reflective load succeeds; a failed
     * load leaves it null so a later enable or reload tries again.
     */
    private VoiceChatStatusProvider simpleVoiceChatHook;
    private ModuleManager moduleManager;
    private PreferencesStore preferencesStore;
    /**
     * Listeners, scheduled tasks and commands read the managers under its read lock; a reload
     * swaps them under the write lock.
     */
    private final ConfigurationGate<ConfigurationSnapshot> configurationGate = new ConfigurationGate<>();
    /**
     * Empty whenever the display module is stopped; registerRuntimeListeners treats a non-empty
     * list as already registered and does nothing.
     */
    private List<Listener> runtimeListeners = List.of();

    /**
     * Each early return after disablePlugin leaves the later fields null, which is why onDisable
     * and isModuleEnabled check them for null.
     */
    @Override
    public void onEnable() {
        String serverVersion = Bukkit.getBukkitVersion();
        // Checked before any file, storage or packet work, so an unsupported server changes
        // nothing on disk.
        if (!PacketUtils.isSupportedServerVersion(serverVersion)) {
            getLogger().severe("AxoDisplay requiere Minecraft 26.2; versión detectada: " + serverVersion
                + ". Plugin desactivado.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config.yml only when none exists; migration then runs on the files on
        // disk before ConfigManager reads them.
        saveDefaultConfig();
        configMigrationService = new ConfigMigrationService(getDataFolder().toPath(), getLogger());
        configMigrationService.migrateAll();

        configManager = new ConfigManager(this);
        try {
            // The store gets getConfig as a supplier, so it reads the active snapshot's YAML after
            // each reload; the executor turns a refused async schedule into
            // RejectedExecutionException instead of dropping the task.
            preferencesStore = new PreferencesStore(PlayerDataStorage.open(getDataFolder(), getConfig()), this::getConfig,
                task -> { if (!SchedulerUtil.executeAsync(this, task)) throw new RejectedExecutionException(); }, getLogger());
        } catch (SQLException | RuntimeException error) {
            getLogger().severe("No se pudo abrir el almacenamiento de preferencias: " + error.getMessage()
                + ". Plugin desactivado.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        groupManager = new GroupManager(this);
        tagManager = new TagManager(this);
        animationManager = new AnimationManager(this);
        languageManager = new LanguageManager(this);
        bedrockHook = new BedrockHook(getLogger());
        placeholderHook = new PlaceholderHook(this);
        eCosmeticsHook = new ECosmeticsHook(this);
        cosmeticHeightHook = new CosmeticHeightHook(this);
        cosmeticHeightHook.reload();
        // Until the gate holds a snapshot, the getConfig override falls back to super.getConfig();
        // from here on it returns this snapshot's YAML.
        configurationGate.initialize(new ConfigurationSnapshot(super.getConfig(), configManager, groupManager,
            tagManager, animationManager, languageManager));

        // The packet stack is built bottom-up: sender, the two packet managers sharing one
        // diagnostics instance, the tracking manager over them, and finally the display manager
        // over all of them.
        packetSender = new NmsPacketSender();
        runtimeDiagnostics = new RuntimeDiagnostics();
        displayPacketManager = new DisplayPacketManager(packetSender, getLogger(), runtimeDiagnostics);
        passengerPacketManager = new PassengerPacketManager(packetSender, getLogger(), runtimeDiagnostics);
        viewerTracker = new ViewerTracker();
        trackingManager = new TrackingManager(this, viewerTracker, displayPacketManager, passengerPacketManager, getLogger());
        displayFactory = new DisplayFactory(getLogger());
        displayManager = new DisplayManager(this, displayFactory, displayPacketManager, passengerPacketManager,
            trackingManager, getLogger(), runtimeDiagnostics);

        api = new AxoDisplayApiImpl(this);
        // Exposed through Bukkit's services manager at Normal priority; onDisable unregisters the
        // same instance.
        getServer().getServicesManager().register(AxoDisplayApi.class, api, this, ServicePriority.Normal);

        nettyPipelineManager = new NettyPipelineManager(displayManager, bedrockHook, getLogger());
        nameTagSuppressionManager = new NameTagSuppressionManager(this, getLogger());
        // The lambda reads the configManager field on each call, so after activate replaces it the
        // new configuration decides which modules are enabled.
        moduleManager = new ModuleManager(getLogger(), module -> configManager.isModuleEnabled(module));
        registerModules();
        registerCommand();
        // Modules are registered and the command is in place before start, so a module enabled
        // here can rely on both.
        moduleManager.start();

        // The updater is started only when the display module actually came up; a failed or
        // disabled DISPLAY module leaves it stopped.
        if (displayManager.isRunning()) {
            displayManager.getDisplayUpdater().start();
        }
        clientCompatibilityHook = new ClientCompatibilityHook(this);
        clientCompatibilityHook.enable();
        // Passing false keeps existing displays and only injects and restores players already
        // online when the plugin enables.
        refreshRuntime(false);
        SkinAndDisguiseHook.enable(this);
        printConsoleBanner();
        getLogger().info("AxoDisplay v" + getDescription().getVersion() + " habilitado correctamente.");
    }

    private void printConsoleBanner() {
        for (String line : CONSOLE_BANNER) {
            getServer().getConsoleSender().sendMessage("§5" + line);
        }
        getServer().getConsoleSender().sendMessage("§dAxoDisplay v" + getDescription().getVersion());
    }

    /**
     * The Paper registrar is loaded by name so its classes are touched only here;
     * ClassNotFoundException or LinkageError means that API is absent and the plugin.yml command
     * is used, while any other reflective failure aborts enabling.
     */
    private void registerCommand() {
        try {
            Class<?> registrar = Class.forName("org.bralevan.axodisplay.platform.paper.PaperCommandRegistrar",
                true, getClass().getClassLoader());
            registrar.getMethod("register", AxoDisplayPlugin.class).invoke(null, this);
        } catch (ClassNotFoundException | LinkageError noPaperLifecycleApi) {
            registerBukkitCommand();
        } catch (ReflectiveOperationException reflectionFailure) {
            throw new IllegalStateException("No se pudo registrar el comando de AxoDisplay", reflectionFailure);
        }
    }

    /**
     * Needs axodisplay declared in plugin.yml; one AxoDisplayCommand instance serves as both
     * executor and tab completer.
     */
    private void registerBukkitCommand() {
        PluginCommand command = getCommand("axodisplay");
        if (command == null) {
            throw new IllegalStateException("Falta declarar /axodisplay en plugin.yml");
        }
        AxoDisplayCommand executor = new AxoDisplayCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    @Override
    public void onDisable() {
        // Services go first so no other plugin reaches the API while the modules below are shut
        // down.
        if (api != null) getServer().getServicesManager().unregister(AxoDisplayApi.class, api);
        if (moduleManager != null) moduleManager.shutdown();
        SkinAndDisguiseHook.disable();
        if (clientCompatibilityHook != null) clientCompatibilityHook.close();
        if (cosmeticHeightHook != null) cosmeticHeightHook.close();
        // Saved on this thread, since the scheduler refuses a disabled plugin.
        if (preferencesStore != null) preferencesStore.close();
        getLogger().info("AxoDisplay deshabilitado correctamente.");
    }

    private void registerModules() {
        // Shared no-op reload for a module whose reload has nothing to redo.
        Runnable nothing = () -> {};
        // Each entry is enable, disable, reload. Method references bind their receiver now, so
        // every manager must already be constructed; a null receiver fails right here. Managers
        // that a reload replaces are reached through lambdas, which read the current field. The
        // DISPLAY reload only calls start, so listeners stay as they were.
        moduleManager.register(PluginModule.DISPLAY, this::enableDisplayModule, this::disableDisplayModule,
            displayManager::start);
        moduleManager.register(PluginModule.ANIMATIONS, () -> animationManager.reload(),
            () -> animationManager.disable(), () -> animationManager.reload());
        moduleManager.register(PluginModule.TAGS, () -> tagManager.reload(), () -> tagManager.disable(),
            () -> tagManager.reload());
        // The hook fields bound by these method references are never replaced by activate, so
        // binding them once stays valid across reloads.
        moduleManager.register(PluginModule.PLACEHOLDER_API, placeholderHook::enable, placeholderHook::disable,
            placeholderHook::reload);
        // Reload for MiniPlaceholders simply runs init again.
        moduleManager.register(PluginModule.MINI_PLACEHOLDERS, () -> MiniPlaceholdersHook.init(getLogger()),
            MiniPlaceholdersHook::shutdown, () -> MiniPlaceholdersHook.init(getLogger()));
        moduleManager.register(PluginModule.BEDROCK, bedrockHook::enable, bedrockHook::disable, bedrockHook::reload);
        moduleManager.register(PluginModule.VANISH, VanishHook::init, VanishHook::shutdown, VanishHook::reload);
        moduleManager.register(PluginModule.TAB, () -> TabPluginHook.init(this), TabPluginHook::shutdown,
            () -> TabPluginHook.reload(this));
        moduleManager.register(PluginModule.LUNAR_CLIENT, () -> LunarClientHook.init(this),
            LunarClientHook::shutdown, () -> LunarClientHook.reload(this));
        moduleManager.register(PluginModule.ECOSMETICS, eCosmeticsHook::enable, eCosmeticsHook::disable,
            eCosmeticsHook::reload);
        moduleManager.register(PluginModule.SIMPLE_VOICE_CHAT, this::enableSimpleVoiceChat,
            this::disableSimpleVoiceChat, this::reloadSimpleVoiceChat);
        // Injection into players already online is done by refreshRuntime, so the netty module
        // needs no reload step of its own.
        moduleManager.register(PluginModule.NETTY_INTERCEPTOR, nettyPipelineManager::start,
            nettyPipelineManager::shutdown, nothing);
        moduleManager.register(PluginModule.NAMETAG_SUPPRESSION, nameTagSuppressionManager::start,
            nameTagSuppressionManager::stop, nameTagSuppressionManager::refreshAll);
    }

    /**
     * The hook class is loaded by reflection only when the voicechat plugin is enabled, so its
     * dependency classes are never touched otherwise. Once built it is cached and later calls only
     * enable it; a load failure is logged by exception class name and returns without enabling.
     */
    private void enableSimpleVoiceChat() {
        if (!Bukkit.getPluginManager().isPluginEnabled("voicechat")) return;
        if (simpleVoiceChatHook == null) {
            try {
                Class<?> hookClass = Class.forName("org.bralevan.axodisplay.hook.SimpleVoiceChatHook",
                    true, getClass().getClassLoader());
                Object hook = hookClass.getConstructor(AxoDisplayPlugin.class).newInstance(this);
                // Rejects a class that loaded but does not implement VoiceChatStatusProvider,
                // which the catch below logs like any other load failure.
                if (!(hook instanceof VoiceChatStatusProvider provider)) {
                    throw new IllegalStateException("la clase de integración no implementa el proveedor esperado");
                }
                simpleVoiceChatHook = provider;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
                getLogger().warning("[AxoDisplay] No se pudo cargar la integración de Simple Voice Chat: "
                    + error.getClass().getSimpleName());
                return;
            }
        }
        simpleVoiceChatHook.enable();
    }

    private void disableSimpleVoiceChat() {
        if (simpleVoiceChatHook != null) simpleVoiceChatHook.disable();
    }

    /**
     * Three cases: voicechat gone disables any hook, a hook never built is built and enabled, and
     * an existing hook is reloaded in place.
     */
    private void reloadSimpleVoiceChat() {
        if (!Bukkit.getPluginManager().isPluginEnabled("voicechat")) {
            disableSimpleVoiceChat();
        } else if (simpleVoiceChatHook == null) {
            enableSimpleVoiceChat();
        } else {
            simpleVoiceChatHook.reload();
        }
    }

    /**
     * PacketUtils.init must run before isAvailable; throwing here stops the enable before any
     * listener is registered or displays start.
     */
    private void enableDisplayModule() {
        PacketUtils.init(getLogger());
        if (!PacketUtils.isAvailable()) {
            throw new IllegalStateException("la versión actual de Paper/NMS no es compatible");
        }
        registerRuntimeListeners();
        displayManager.start();
    }

    /**
     * Displays stop before listeners are removed, and preference sessions of online players end
     * last.
     */
    private void disableDisplayModule() {
        displayManager.stop();
        unregisterRuntimeListeners();
        // No quit reaches the stopped module, so the sessions end here; refreshRuntime restores them.
        for (Player online : Bukkit.getOnlinePlayers()) preferencesStore.endSession(online.getUniqueId());
    }

    /**
     * Returns at once when listeners are already registered, so repeated enables never register a
     * listener twice.
     */
    private void registerRuntimeListeners() {
        if (!runtimeListeners.isEmpty()) return;
        List<Listener> listeners = new ArrayList<>(List.of(
            new PlayerJoinListener(this), new PlayerQuitListener(this), new PlayerTeleportListener(this),
            new PlayerWorldChangeListener(this), new PlayerRespawnListener(this),
            new PlayerDeathListener(this), new PlayerStateListener(this)
        ));
        try {
            ClassLoader loader = getClass().getClassLoader();
            // Loading with initialize false only probes that the Paper track and untrack events
            // exist, without running their static initializers.
            Class.forName("io.papermc.paper.event.player.PlayerTrackEntityEvent", false, loader);
            Class.forName("io.papermc.paper.event.player.PlayerUntrackEntityEvent", false, loader);
            Class<?> paperListener = Class.forName("org.bralevan.axodisplay.platform.paper.PaperTrackingListener",
                true, loader);
            Object instance = paperListener.getConstructor(AxoDisplayPlugin.class).newInstance(this);
            // An instance that is not a Listener is silently skipped, leaving only the portable
            // Bukkit listeners.
            if (instance instanceof Listener listener) listeners.add(listener);
        } catch (ClassNotFoundException | LinkageError expectedOutsidePaper) {
            /* Não-Paper preserva apenas os eventos portáveis do Bukkit. */
        } catch (ReflectiveOperationException reflectionFailure) {
            throw new IllegalStateException("No se pudo inicializar el tracking específico de Paper",
                reflectionFailure);
        }
        // Copied to an immutable list, which unregisterRuntimeListeners walks later.
        runtimeListeners = List.copyOf(listeners);
        for (Listener listener : runtimeListeners) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
    }

    private void unregisterRuntimeListeners() {
        // Unregisters each listener from every handler list, then the empty list re-arms
        // registerRuntimeListeners.
        for (Listener listener : runtimeListeners) HandlerList.unregisterAll(listener);
        runtimeListeners = List.of();
    }

    /**
     * Reloads the current manager objects in place, unlike the async path, which builds new ones.
     * Tags and animations reload through their module reload callbacks inside
     * moduleManager.reload; displays are then recreated for everyone online.
     */
    public void reloadPlugin() {
        if (configMigrationService != null) {
            configMigrationService.migrateAll();
        }
        configManager.reload();
        groupManager.reload();
        languageManager.reload();
        /* Reload reconciles all modules. */
        moduleManager.reload();
        if (displayManager.isRunning()) {
            displayManager.getDisplayUpdater().start();
        }
        refreshRuntime(true);
    }

    /** The outcome of a validated reload; message explains a refusal or a module that failed. */
    public record ReloadResult(boolean success, String message) {}

    /**
     * Runs the action under the gate's read lock, so a publish cannot replace the managers partway
     * through it.
     */
    public void withConfiguration(Runnable action) {
        configurationGate.read(action);
    }

    /**
     * The active snapshot's YAML, so every reader sees the files of the last published reload.
     */
    @Override
    public FileConfiguration getConfig() {
        ConfigurationSnapshot active = configurationGate.current();
        return active == null ? super.getConfig() : active.yaml();
    }

    /**
     * A change function that returns null is never a refusal, so this only reloads the files.
     */
    public CompletableFuture<ReloadResult> reloadPluginAsync() {
        return publishAsync(snapshot -> null);
    }

    /**
     * The group is matched whatever its case, since the command lower-cases it. The colour is
     * saved through the validated snapshot's group manager, so the running one is left alone.
     */
    public CompletableFuture<ReloadResult> changeGroupBackgroundAsync(String group, String color) {
        return publishAsync(snapshot -> {
            GroupTemplate template = snapshot.groups().getGroupTemplates().stream()
                .filter(candidate -> candidate.name().equalsIgnoreCase(group)).findFirst().orElse(null);
            if (template == null) return "el grupo '" + group + "' no existe";
            // parseColor returns the null default for a value it cannot read, which is turned into
            // a refusal here.
            if (ColorUtil.parseColor(color, null) == null) return "color inválido: " + color;
            // Saved under template.name(), the stored spelling, rather than the caller's
            // lower-cased name.
            return snapshot.groups().setGroupBackgroundColor(template.name(), color) ? null
                : "no se pudo guardar grupos.yml";
        });
    }

    /**
     * The validation and the change run off the caller's thread, which may hold the read lock.
     * The change is made on the validated snapshot, which is published on the global scheduler.
     * A refusal or a failed validation changes nothing.
     */
    private CompletableFuture<ReloadResult> publishAsync(Function<ConfigurationSnapshot, String> change) {
        // Every path completes this future: refusal, rejected scheduling, a thrown
        // RuntimeException, or publish on the global thread.
        CompletableFuture<ReloadResult> result = new CompletableFuture<>();
        boolean scheduled = SchedulerUtil.executeAsync(this, () -> {
            try {
                // Loaded from disk; animation names registered through the API come from the
                // running manager so the candidate can include them.
                ConfigurationCandidate candidate = ConfigurationCandidate.load(getDataFolder().toPath(),
                    configMigrationService, animationManager.getApiAnimationNames());
                // Prepared against the current snapshot; the running managers stay untouched until
                // publish.
                ConfigurationSnapshot snapshot = ConfigurationSnapshot.prepare(this, candidate,
                    configurationGate.current());
                String refusal = change.apply(snapshot);
                if (refusal != null) {
                    result.complete(new ReloadResult(false, refusal));
                    return;
                }
                // When the global scheduler refuses the task, the prepared snapshot is dropped and
                // nothing is published.
                if (!SchedulerUtil.executeGlobal(this, () -> publish(snapshot, result))) {
                    result.complete(new ReloadResult(false, "el plugin ya no está habilitado"));
                }
            } catch (RuntimeException failure) {
                result.complete(new ReloadResult(false, failure.getMessage()));
            }
        });
        if (!scheduled) result.complete(new ReloadResult(false, "el plugin ya no está habilitado"));
        return result;
    }

    /**
     * The gate gets an activate callback for the new snapshot and a rollback that reactivates the
     * previous one. A thrown failure reports that the old configuration was restored, while module
     * transition failures after a successful publish give success false yet leave the new
     * configuration applied.
     */
    private void publish(ConfigurationSnapshot snapshot, CompletableFuture<ReloadResult> result) {
        ConfigurationSnapshot previous = configurationGate.current();
        try {
            configurationGate.publish(snapshot, () -> activate(snapshot), () -> activate(previous));
        } catch (RuntimeException | LinkageError failure) {
            result.complete(new ReloadResult(false, "la recarga falló y se restauró la configuración anterior: "
                + failure.getMessage()));
            return;
        }
        List<String> failures = moduleManager.getTransitionFailures();
        result.complete(failures.isEmpty() ? new ReloadResult(true, "")
            : new ReloadResult(false, "configuración aplicada; módulos con errores: " + String.join(", ", failures)));
    }

    /**
     * Puts the snapshot's managers in place, then reconciles the modules and rebuilds the
     * displays against them.
     */
    private void activate(ConfigurationSnapshot snapshot) {
        // These fields change together; per the gate's field comment, readers holding the read
        // lock see either the old set or the new one.
        configManager = snapshot.config();
        groupManager = snapshot.groups();
        tagManager = snapshot.tags();
        animationManager = snapshot.animations();
        languageManager = snapshot.language();
        // Runs after the fields are replaced, because lambda-based module callbacks and the
        // enablement predicate read them.
        moduleManager.reload();
        if (displayManager.isRunning()) {
            displayManager.getDisplayUpdater().start();
        }
        refreshRuntime(true);
        // The cosmetic height hook reloads after the new configuration is in place.
        cosmeticHeightHook.reload();
        // Disabled then enabled so the skin and disguise hook reads the new configuration from
        // scratch.
        SkinAndDisguiseHook.disable();
        SkinAndDisguiseHook.enable(this);
        clientCompatibilityHook.refresh();
    }

    /**
     * Returns early when neither displays nor the netty interceptor run, since there is nothing
     * per player to refresh.
     */
    private void refreshRuntime(boolean recreateDisplays) {
        if (!displayManager.isRunning() && !nettyPipelineManager.isRunning()) return;
        // With recreateDisplays true, all displays are removed first so the restore below builds
        // them again from the new configuration.
        if (recreateDisplays && displayManager.isRunning()) displayManager.removeAllDisplays();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Injection runs on each player's entity scheduler, and the running check is repeated
            // there because the module may stop before the task runs.
            SchedulerUtil.executeEntity(this, online, () -> {
                if (nettyPipelineManager.isRunning()) nettyPipelineManager.inject(online);
            });
            // The display is created once the player's preferences are loaded; each player is then
            // updated both as a viewer of others and as a target seen by others.
            if (displayManager.isRunning()) PlayerPreferencesLifecycle.restore(this, online);
        }
    }

    /**
     * False while moduleManager is null, which happens when enabling stopped before it was built.
     */
    public boolean isModuleEnabled(PluginModule module) {
        return moduleManager != null && moduleManager.isEnabled(module);
    }

    /**
     * These getters return whatever the field holds now, so after a published reload the
     * configuration getters return new managers.
     */
    public ConfigManager getConfigManager() { return configManager; }
    public GroupManager getGroupManager() { return groupManager; }
    public TagManager getTagManager() { return tagManager; }
    public AnimationManager getAnimationManager() { return animationManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public BedrockHook getBedrockHook() { return bedrockHook; }
    public PlaceholderHook getPlaceholderHook() { return placeholderHook; }
    public ECosmeticsHook getECosmeticsHook() { return eCosmeticsHook; }
    public CosmeticHeightHook getCosmeticHeightHook() { return cosmeticHeightHook; }
    public ClientCompatibilityHook getClientCompatibilityHook() { return clientCompatibilityHook; }
    public DisplayManager getDisplayManager() { return displayManager; }
    /**
     * Returns the same object as getApiImplementation, typed as the public API interface.
     */
    public AxoDisplayApi getApi() { return api; }
    public AxoDisplayApiImpl getApiImplementation() { return api; }
    public TrackingManager getTrackingManager() { return trackingManager; }
    public NettyPipelineManager getNettyPipelineManager() { return nettyPipelineManager; }
    public NameTagSuppressionManager getNameTagSuppressionManager() { return nameTagSuppressionManager; }
    public VoiceChatStatusProvider getSimpleVoiceChatHook() { return simpleVoiceChatHook; }
    public PassengerPacketManager getPassengerPacketManager() { return passengerPacketManager; }
    public DisplayPacketManager getDisplayPacketManager() { return displayPacketManager; }
    public RuntimeDiagnostics getRuntimeDiagnostics() { return runtimeDiagnostics; }
    public ModuleManager getModuleManager() { return moduleManager; }
    public PreferencesStore getPreferencesStore() { return preferencesStore; }
}
