/*
 * Reads plugin settings from a FileConfiguration into volatile fields that callers read through
 * plain getters. Most settings look up a Spanish key first and use the English key only when the
 * Spanish one is absent. Module flags are read from each module's own config path instead. Maps
 * and sets are stored as immutable copies and replaced whole on each load. Reloading therefore
 * swaps in new values rather than changing the ones other code already holds.
 */
package org.bralevan.axodisplay.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.model.DisplaySettings;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;

/**
 * Loads settings from config.yml, preferring the Spanish keys and falling back to the English ones.
 */
public class ConfigManager {

    private final AxoDisplayPlugin plugin;

    /**
     * Fields are volatile so getters called from other threads see the latest value assigned by
     * load.
     */
    private volatile int updateIntervalTicks;
    private volatile boolean hideWhenSneaking;
    private volatile boolean hideInVanish;
    private volatile boolean hideVanillaNametag;
    private volatile boolean hideInSpectator;
    private volatile boolean hideInCreative;
    private volatile boolean nativePassengerMount;
    private volatile double movementLeadTicks;
    private volatile boolean showSelf;
    private volatile double trackingDistance;
    private volatile boolean respectVanish;
    private volatile Set<String> disabledWorlds = Set.of();

    private volatile boolean cacheUnchangedText;
    private volatile int cullingDistanceBlocks;
    private volatile Map<PluginModule, Boolean> enabledModules = Map.of();
    private volatile String simpleVoiceChatSpeakingIcon = "<green>🔊</green>";
    private volatile long simpleVoiceChatSpeakingTimeoutMs = 750L;

    private volatile DisplaySettings javaSettings;
    private volatile DisplaySettings bedrockSettings;

    private List<String> javaLines = new ArrayList<>();
    private List<String> bedrockLines = new ArrayList<>();

    private volatile Map<String, Map<String, String>> placeholderReplacements = Map.of();

    public ConfigManager(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Builds directly from a supplied configuration, skipping saveDefaultConfig and the read from
     * the data folder.
     */
    public ConfigManager(AxoDisplayPlugin plugin, FileConfiguration configuration) {
        this.plugin = plugin;
        load(configuration);
    }

    /**
     * Reloads the configuration from disk.
     */
    public void reload() {
        // Writes the bundled default config.yml if none exists, so the read below has a file to
        // parse.
        plugin.saveDefaultConfig();
        load(ConfigurationCandidate.read(plugin.getDataFolder().toPath().resolve("config.yml")));
    }

    private void load(FileConfiguration config) {
        EnumMap<PluginModule, Boolean> loadedModules = new EnumMap<>(PluginModule.class);
        for (PluginModule module : PluginModule.values()) {
            // A module whose path is absent gets its own enabledByDefault value.
            loadedModules.put(module, config.getBoolean(module.configPath(), module.enabledByDefault()));
        }
        this.enabledModules = Map.copyOf(loadedModules);

        // Values below one are raised to one, so 0 or -5 gives an interval of 1 tick.
        this.updateIntervalTicks = Math.max(1, getInt(config, "frecuencia-actualizacion-ticks", "update-interval-ticks", 10));
        this.hideWhenSneaking = getBoolean(config, "ocultar-al-agacharse", "hide-when-sneaking", true);
        this.hideInVanish = getBoolean(config, "ocultar-en-vanish", "hide-in-vanish", true);
        this.hideVanillaNametag = getBoolean(config, "ocultar-nametag-vanilla", "hide-vanilla-nametag", true);
        this.hideInSpectator = getBoolean(config, "ocultar-en-espectador", "hide-in-spectator", true);
        this.hideInCreative = getBoolean(config, "ocultar-en-creativo", "hide-in-creative", false);
        this.nativePassengerMount = getBoolean(config, "montaje-nativo-pasajero", "native-passenger-mount", true);
        // Clamped to the range 0 to 3, so 5 becomes 3.0 and -1 becomes 0.0.
        this.movementLeadTicks = Math.max(0.0, Math.min(3.0,
                getDouble(config, "adelanto-movimiento-ticks", "movement-lead-ticks", 0.0)));
        this.showSelf = getBoolean(config, "display.show-self", "show-self", true);

        this.respectVanish = getBoolean(config, "tracking.respect-vanish", "respect-vanish", true);

        this.cacheUnchangedText = getBoolean(config, "optimizaciones.cachear-texto-sin-cambios", "optimizations.cache-unchanged-text", true);
        // This must be assigned before trackingDistance, which uses it as its default. With no
        // tracking keys and a culling distance of 64, tracking becomes 64.0. With a culling
        // distance of 0, the max lifts tracking to 1.0.
        this.cullingDistanceBlocks = getInt(config, "optimizaciones.distancia-culling-bloques", "optimizations.culling-distance-blocks", 48);
        this.trackingDistance = Math.max(1.0,
                getDouble(config, "tracking.distance", "tracking-distance", cullingDistanceBlocks));
        this.simpleVoiceChatSpeakingIcon = config.getString("simple-voice-chat.speaking-icon", "<green>🔊</green>");
        // Clamped to between 100 and 5000 ms, so 50 becomes 100 and 9000 becomes 5000.
        this.simpleVoiceChatSpeakingTimeoutMs = Math.max(100L,
                Math.min(5000L, config.getLong("simple-voice-chat.speaking-timeout-ms", 750L)));

        Map<String, Map<String, String>> loadedReplacements = new HashMap<>();
        // The whole section comes from one language key. If the Spanish section exists, the
        // English one is ignored entirely, with no merging per entry.
        String replacementsKey = config.contains("reemplazos-placeholders") ? "reemplazos-placeholders" : "placeholder-replacements";
        ConfigurationSection repSec = config.getConfigurationSection(replacementsKey);
        if (repSec != null) {
            for (String placeholder : repSec.getKeys(false)) {
                // Children that are not sections are skipped, and a mapping with no string value
                // becomes an empty string.
                ConfigurationSection mapSec = repSec.getConfigurationSection(placeholder);
                if (mapSec != null) {
                    Map<String, String> map = new HashMap<>();
                    for (String fromVal : mapSec.getKeys(false)) {
                        map.put(fromVal, mapSec.getString(fromVal, ""));
                    }
                    loadedReplacements.put(placeholder, Map.copyOf(map));
                }
            }
        }
        this.placeholderReplacements = Map.copyOf(loadedReplacements);

        // Set.copyOf drops duplicate world names. Names are compared exactly, including case.
        this.disabledWorlds = Set.copyOf(getStringList(config, "mundos-desactivados", "disabled-worlds"));

        // Java and Bedrock use the same parser, and only the default y-offset differs: 0.2 for
        // Java and 0.25 for Bedrock.
        this.javaSettings = parseDisplaySettings(config, config.contains("configuracion-java") ? "configuracion-java" : "java-settings", 0.2f);
        this.bedrockSettings = parseDisplaySettings(config, config.contains("configuracion-bedrock") ? "configuracion-bedrock" : "bedrock-settings", 0.25f);
    }

    /**
     * When the primary key is present, its value wins, and neither the fallback key nor def is
     * consulted. The same rule holds for the double, boolean and list helpers below.
     */
    private int getInt(FileConfiguration config, String primaryKey, String fallbackKey, int def) {
        if (config.contains(primaryKey)) {
            return config.getInt(primaryKey);
        }
        return config.getInt(fallbackKey, def);
    }

    private double getDouble(FileConfiguration config, String primaryKey, String fallbackKey, double def) {
        if (config.contains(primaryKey)) {
            return config.getDouble(primaryKey);
        }
        return config.getDouble(fallbackKey, def);
    }

    private boolean getBoolean(FileConfiguration config, String primaryKey, String fallbackKey, boolean def) {
        if (config.contains(primaryKey)) {
            return config.getBoolean(primaryKey);
        }
        return config.getBoolean(fallbackKey, def);
    }

    private List<String> getStringList(FileConfiguration config, String primaryKey, String fallbackKey) {
        if (config.contains(primaryKey)) {
            return config.getStringList(primaryKey);
        }
        return config.getStringList(fallbackKey);
    }

    private DisplaySettings parseDisplaySettings(FileConfiguration config, String path, float defaultYOffset) {
        float yOffset = (float) config.getDouble(path + ".y-offset", defaultYOffset);
        float scale = (float) config.getDouble(path + ".scale", 1.0);
        float viewRange = (float) config.getDouble(path + ".view-range", 0.5);

        Display.Billboard billboard;
        try {
            // A billboard name that does not match any constant, such as "sideways", falls back to
            // CENTER.
            billboard = Display.Billboard.valueOf(config.getString(path + ".billboard", "CENTER").toUpperCase());
        } catch (IllegalArgumentException e) {
            billboard = Display.Billboard.CENTER;
        }

        boolean textShadow = config.getBoolean(path + ".text-shadow", true);
        boolean seeThrough = config.getBoolean(path + ".see-through", false);
        int lineWidth = config.getInt(path + ".line-width", 1000);

        String bgStr = config.getString(path + ".background-color", "transparent");
        // Fully transparent black is passed as the fallback color for the default "transparent"
        // and for any text the parser rejects.
        Color bgColor = ColorUtil.parseColor(bgStr, Color.fromARGB(0, 0, 0, 0));

        return new DisplaySettings(yOffset, scale, viewRange, billboard, textShadow, seeThrough, lineWidth, bgColor);
    }

    public int getUpdateIntervalTicks() { return updateIntervalTicks; }
    public boolean isHideWhenSneaking() { return hideWhenSneaking; }
    public boolean isHideInVanish() { return hideInVanish; }
    public boolean isHideVanillaNametag() { return hideVanillaNametag; }
    public boolean isHideInSpectator() { return hideInSpectator; }
    public boolean isHideInCreative() { return hideInCreative; }
    public boolean isNativePassengerMount() { return nativePassengerMount; }
    public double getMovementLeadTicks() { return movementLeadTicks; }
    public boolean isShowSelf() { return showSelf; }
    public double getTrackingDistance() { return trackingDistance; }
    public boolean isRespectVanish() { return respectVanish; }
    public Map<String, Map<String, String>> getPlaceholderReplacements() { return placeholderReplacements; }
    public Set<String> getDisabledWorlds() { return disabledWorlds; }

    /**
     * This pair and getJavaSettings/getBedrockSettings return the same objects.
     */
    public DisplaySettings getJavaDisplaySettings() { return javaSettings; }
    public DisplaySettings getBedrockDisplaySettings() { return bedrockSettings; }

    public DisplaySettings getJavaSettings() { return javaSettings; }
    public DisplaySettings getBedrockSettings() { return bedrockSettings; }
    public List<String> getJavaLines() { return javaLines; }
    public List<String> getBedrockLines() { return bedrockLines; }

    public boolean isCacheUnchangedText() { return cacheUnchangedText; }
    public int getCullingDistanceBlocks() { return cullingDistanceBlocks; }
    public String getSimpleVoiceChatSpeakingIcon() { return simpleVoiceChatSpeakingIcon; }
    public long getSimpleVoiceChatSpeakingTimeoutMs() { return simpleVoiceChatSpeakingTimeoutMs; }
    /**
     * A null module counts as disabled. A module missing from the map uses its own default.
     */
    public boolean isModuleEnabled(PluginModule module) {
        return module != null && enabledModules.getOrDefault(module, module.enabledByDefault());
    }
}
