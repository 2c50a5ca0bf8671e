// Stand-in of the Paper server (CraftBukkit's CraftServer): a small server that runs plug-in jars.
// It starts with the world "world" loaded, loads each plug-in from its jar or class folder through
// paper-plugin.yml and the plug-in's loader, enables it, and advances the scheduler tick by tick.
// Simulated players, their packets and the host's own tracking live in SimulatedPlayers; console
// lines are read by ConsoleLines. Everything printed (log, console, packets, chat) is also kept for
// in-process tests.
package org.bukkit.craftbukkit;

import io.papermc.paper.plugin.loader.PluginLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.plugin.CraftPluginClasspathBuilder;
import org.bukkit.craftbukkit.plugin.CraftPluginManager;
import org.bukkit.craftbukkit.plugin.CraftServicesManager;
import org.bukkit.craftbukkit.profile.CraftPlayerProfile;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.scoreboard.CraftScoreboardManager;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.profile.PlayerProfile;

public final class CraftServer implements Server {
    public static final String DEFAULT_BUKKIT_VERSION = "26.2-R0.1-SNAPSHOT";
    public static final String MAIN_WORLD = "world";

    /**
     * A plug-in built in the host's own class path (Main: --with name), enabled before the plug-in
     * jars: its descriptor and how to make an instance.
     */
    public record StandInPlugin(PluginDescriptionFile description, Supplier<? extends JavaPlugin> factory) {
    }

    /**
     * Console lines that stand-in plug-ins add while enabled (e.g. "speak"): the first word to the
     * action, which gets the words of the line.
     */
    public static final Map<String, java.util.function.BiConsumer<CraftServer, String[]>> CONSOLE_LINES =
        new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A stand-in plug-in by name: the class org.bukkit.craftbukkit.standin.&lt;name without symbols,
     * first letter upper case&gt;StandIn (e.g. Geyser-Spigot: GeyserSpigotStandIn, floodgate:
     * FloodgateStandIn), a JavaPlugin with a public no-argument constructor. Null when none.
     */
    public static StandInPlugin standIn(String name) {
        String simple = name.replaceAll("[^A-Za-z0-9]", "");
        if (simple.isEmpty()) return null;
        String className = "org.bukkit.craftbukkit.standin." + Character.toUpperCase(simple.charAt(0))
            + simple.substring(1) + "StandIn";
        try {
            Class<? extends JavaPlugin> type = Class.forName(className).asSubclass(JavaPlugin.class);
            return new StandInPlugin(new PluginDescriptionFile(name, "1.0", className), () -> {
                try {
                    return type.getConstructor().newInstance();
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure);
                }
            });
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    /**
     * How to start: the server folder (plug-in data under plugins/name/), the plug-in jars or class
     * folders, the Bukkit version reported, the view distance in chunks and stand-in plug-ins.
     */
    public record Options(Path directory, List<Path> plugins, String bukkitVersion, int viewDistance,
                          List<StandInPlugin> standIns) {
        public Options {
            plugins = List.copyOf(plugins);
            standIns = List.copyOf(standIns);
        }

        public static Options of(Path directory, Path plugin) {
            return new Options(directory, List.of(plugin), DEFAULT_BUKKIT_VERSION, 10, List.of());
        }

        public Options withBukkitVersion(String version) {
            return new Options(directory, plugins, version, viewDistance, standIns);
        }

        public Options withStandIn(StandInPlugin standIn) {
            List<StandInPlugin> all = new ArrayList<>(standIns);
            all.add(standIn);
            return new Options(directory, plugins, bukkitVersion, viewDistance, all);
        }
    }

    private final Options options;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CraftScheduler scheduler = new CraftScheduler();
    private final org.bukkit.craftbukkit.scheduler.CraftRegionScheduler regionScheduler =
        new org.bukkit.craftbukkit.scheduler.CraftRegionScheduler(scheduler);
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final StandardMessenger messenger = new StandardMessenger();
    private final CraftScoreboardManager scoreboardManager = new CraftScoreboardManager();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final ConsoleSender console = new ConsoleSender();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final List<PluginClassLoader> pluginLoaders = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final SimulatedPlayers players;
    private final ConsoleLines consoleLines;
    private final OutputHandler logHandler = new OutputHandler();
    private final List<Handler> detachedRootHandlers = new ArrayList<>();
    private volatile boolean stopped;
    private volatile boolean keepOutput = true;

    private CraftServer(Options options) {
        this.options = options;
        this.players = new SimulatedPlayers(this);
        this.consoleLines = new ConsoleLines(this);
    }

    /**
     * Starts a server on the calling thread, which becomes its main thread: the world is loaded,
     * the stand-in plug-ins and then the plug-in jars are loaded and enabled. No tick has run yet.
     */
    public static CraftServer start(Options options) {
        CraftServer server = new CraftServer(options);
        server.boot();
        return server;
    }

    public static CraftServer start(Path directory, Path plugin) {
        return start(Options.of(directory, plugin));
    }

    public static CraftServer start(Path directory, Path plugin, String bukkitVersion) {
        return start(Options.of(directory, plugin).withBukkitVersion(bukkitVersion));
    }

    private void boot() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
            detachedRootHandlers.add(handler);
        }
        root.addHandler(logHandler);
        Bukkit.setServer(this);
        logger.info("Iniciando el servidor de prueba (Bukkit " + getBukkitVersion() + ")");
        getOrCreateWorld(MAIN_WORLD);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (StandInPlugin standIn : options.standIns()) {
            JavaPlugin plugin = standIn.factory().get();
            if (initialize(plugin, standIn.description(), plugin.getClass().getClassLoader())) loaded.add(plugin);
        }
        for (Path source : options.plugins()) {
            JavaPlugin plugin = loadPlugin(source);
            if (plugin != null) loaded.add(plugin);
        }
        for (JavaPlugin plugin : loaded) pluginManager.enablePlugin(plugin);
    }

    /** Reads the descriptor, runs the loader, builds the class loader and makes the main instance. */
    private JavaPlugin loadPlugin(Path source) {
        try {
            PluginDescriptionFile description = readDescription(source);
            List<URL> urls = new ArrayList<>(List.of(source.toUri().toURL()));
            if (description.getLoader() != null) {
                try (PluginClassLoader bootstrap = new PluginClassLoader(description.getName() + " (loader)",
                        urls, getClass().getClassLoader(), List.of())) {
                    PluginLoader loader = (PluginLoader) bootstrap.loadClass(description.getLoader())
                        .getDeclaredConstructor().newInstance();
                    CraftPluginClasspathBuilder builder = new CraftPluginClasspathBuilder();
                    loader.classloader(builder);
                    for (Path library : builder.resolveLibraries()) {
                        logger.info("[" + description.getName() + "] Biblioteca cargada: " + library.getFileName());
                        urls.add(library.toUri().toURL());
                    }
                }
            }
            PluginClassLoader classLoader = new PluginClassLoader(description.getName(), urls, getClass().getClassLoader(),
                List.copyOf(pluginLoaders));
            pluginLoaders.add(classLoader);
            JavaPlugin plugin = classLoader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
            return initialize(plugin, description, classLoader) ? plugin : null;
        } catch (Exception | LinkageError error) {
            logger.log(Level.SEVERE, "No se pudo cargar el plug-in " + source, error);
            return null;
        }
    }

    private boolean initialize(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader classLoader) {
        File dataFolder = options.directory().resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(this, description, dataFolder, classLoader, null);
        try {
            pluginManager.addPlugin(plugin);
            plugin.getLogger().info("Cargando " + description.getFullName());
            plugin.onLoad();
            return true;
        } catch (RuntimeException | LinkageError error) {
            logger.log(Level.SEVERE, "No se pudo cargar el plug-in " + description.getFullName(), error);
            return false;
        }
    }

    /** paper-plugin.yml from a class folder or a jar. */
    private static PluginDescriptionFile readDescription(Path source) throws IOException {
        if (Files.isDirectory(source)) {
            try (BufferedReader reader = Files.newBufferedReader(source.resolve("paper-plugin.yml"))) {
                return new PluginDescriptionFile(reader);
            }
        }
        try (JarFile jar = new JarFile(source.toFile())) {
            ZipEntry entry = jar.getEntry("paper-plugin.yml");
            if (entry == null) throw new IOException("Falta paper-plugin.yml en " + source);
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- time ----

    /** One game tick on the calling thread (the main thread): due tasks, channel tasks, tracking. */
    void tickOnce() {
        if (stopped) return;
        scheduler.tick();
        players.afterTick();
    }

    /**
     * For tests: advances n ticks; after each one waits for the async tasks it started, so work
     * done off the main thread is finished before the next tick.
     */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            tickOnce();
            try {
                if (!scheduler.awaitAsyncIdle(10_000L)) logger.warning("Las tareas asíncronas no terminaron en 10 s");
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    // ---- console and simulated clients ----

    /** Runs one console line, as typed on the server's standard input; "wait n" advances n ticks. */
    public void console(String line) {
        consoleLines.run(line);
    }

    public SimulatedPlayers players() {
        return players;
    }

    public CraftPlayer join(String name) {
        return players.join(name, false);
    }

    /** The lines printed for this player (packets and chat) since the last clearReceived. */
    public List<String> received(String name) {
        return players.received(name);
    }

    /** The packet objects this player's channel let out since the last clearReceived. */
    public List<Object> receivedPackets(String name) {
        return players.receivedPackets(name);
    }

    public void clearReceived() {
        players.clearReceived();
    }

    /** Every line printed since start: log records, console messages, packets and chat. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Prints a line on standard output and, unless told not to (console runs), keeps it. */
    void print(String line) {
        synchronized (output) {
            if (keepOutput) output.add(line);
            System.out.println(line);
        }
    }

    /** A console run reads the lines on the terminal; they are not kept for output() and received(). */
    void discardOutput() {
        keepOutput = false;
    }

    boolean keepsOutput() {
        return keepOutput;
    }

    /** Removes legacy § colour codes, so chat reads as plain text. */
    static String stripColors(String text) {
        return text == null ? "" : text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Disables the plug-ins (last loaded first), disconnects the players and stops the scheduler. */
    public void stop() {
        if (stopped) return;
        logger.info("Deteniendo el servidor");
        pluginManager.disablePlugins();
        stopped = true;
        players.disconnectAll();
        try {
            scheduler.shutdown();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        for (URLClassLoader loader : pluginLoaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing is left to read from it.
            }
        }
        logger.info("Servidor detenido");
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        detachedRootHandlers.forEach(root::addHandler);
    }

    // ---- worlds ----

    public CraftWorld getOrCreateWorld(String name) {
        synchronized (worlds) {
            CraftWorld world = worlds.get(name);
            if (world == null) {
                world = new CraftWorld(name, UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8)));
                worlds.put(name, world);
                logger.info("Mundo cargado: " + name);
            }
            return world;
        }
    }

    public CraftWorld getMainWorld() {
        return getOrCreateWorld(MAIN_WORLD);
    }

    // ---- Server ----

    @Override
    public String getBukkitVersion() {
        return options.bukkitVersion();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandardMessenger getMessenger() {
        return messenger;
    }

    @Override
    public CraftScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.online();
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return List.copyOf(worlds.values());
        }
    }

    @Override
    public int getViewDistance() {
        return options.viewDistance();
    }

    @Override
    public BlockData createBlockData(Material material) {
        return CraftBlockData.fromMaterial(material);
    }

    @Override
    public BlockData createBlockData(String data) {
        return CraftBlockData.fromString(data);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new CraftPlayerProfile(uniqueId, null);
    }

    public org.bukkit.craftbukkit.scheduler.CraftRegionScheduler regionScheduler() {
        return regionScheduler;
    }

    @Override
    public io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler getGlobalRegionScheduler() {
        return regionScheduler;
    }

    @Override
    public io.papermc.paper.threadedregions.scheduler.AsyncScheduler getAsyncScheduler() {
        return regionScheduler;
    }

    @Override
    public io.papermc.paper.threadedregions.scheduler.RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    public Plugin getPlugin(String name) {
        return pluginManager.getPlugin(name);
    }

    /** The server console: every permission, messages printed as "[console] text". */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : stripColors(message).split("\n", -1)) print("[console] " + line);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /**
     * On the root logger while the server runs: prints "[Logger] message" (plain "message" for the
     * server's own logger), with the level before the message when it is not INFO.
     */
    private final class OutputHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String name = record.getLoggerName();
            String prefix = name == null || name.isEmpty() || name.equals(logger.getName()) ? "" : "[" + name + "] ";
            String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName().toUpperCase(Locale.ROOT) + ": ";
            print(prefix + level + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print("    " + line);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }

    /**
     * A plug-in's class loader: its own jar (or class folder) and libraries first, then the host's
     * classes, so each server gets fresh copies of the plug-in's classes even when the host's class
     * path holds them too (tests). Between the two come the classes of the plug-ins loaded before,
     * as a Paper plug-in sees those of the plug-ins it depends on (e.g. a plug-in using AxoDisplayApi).
     */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final List<PluginClassLoader> loadedBefore;

        PluginClassLoader(String name, List<URL> urls, ClassLoader parent, List<PluginClassLoader> loadedBefore) {
            super(name, urls.toArray(URL[]::new), parent);
            this.loadedBefore = loadedBefore;
        }

        /** A class of this plug-in's own jar or folder, or null. */
        private Class<?> ownClass(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type != null) return type;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    return null;
                }
            }
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null && !name.startsWith("java.")) {
                    try {
                        type = findClass(name);
                    } catch (ClassNotFoundException notOwn) {
                        // Not in the plug-in: one loaded before or the host has it.
                    }
                    for (int i = 0; type == null && i < loadedBefore.size(); i++) type = loadedBefore.get(i).ownClass(name);
                }
                if (type == null) type = getParent().loadClass(name);
                if (resolve) resolveClass(type);
                return type;
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
