// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin (with Paper's registerCommand): only the
// members AxoDisplay and the stand-in server call. The server builds the plug-in with the no-arg
// constructor, then calls init(...) before onLoad/onEnable.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.plugin.CraftPluginManager;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private File configFile;
    private YamlConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /**
     * Gives the plug-in its server, descriptor, data folder, the class loader its jar was loaded
     * with (resources are read from it) and its logger (null: a Logger named after the plug-in).
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                           Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger != null ? logger : Logger.getLogger(description.getName());
        this.configFile = new File(dataFolder, "config.yml");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the state first, then runs onEnable or onDisable; nothing happens when the state is unchanged. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Paper plug-ins declare no plugin.yml commands, so there is never one. */
    public PluginCommand getCommand(String name) {
        return null;
    }

    /** Paper's Brigadier registration of a simple command; the server dispatches it by label or alias. */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        if (!(server.getPluginManager() instanceof CraftPluginManager manager)) {
            throw new IllegalStateException("The server's plugin manager keeps no command map");
        }
        manager.getCommandMap().register(this, label, description, aliases, command);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults == null) return;
        try (defaults) {
            YamlConfiguration defaultConfig = new YamlConfiguration();
            defaultConfig.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
        } catch (IOException | InvalidConfigurationException error) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml of " + getName(), error);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /**
     * Copies a resource of the plug-in's jar into the data folder, keeping its path. An existing file
     * is kept unless replace is true. Throws IllegalArgumentException when the jar has no such resource.
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        }
        File outFile = new File(dataFolder, path);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                    + outFile.getName() + " already exists.");
            }
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, error);
        }
    }

    /** A resource of the plug-in's own jar (not of parent class loaders), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        URL url = classLoader instanceof URLClassLoader jarLoader
            ? jarLoader.findResource(filename) : classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
