package org.bralevan.axodisplay.hook;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Optional integration with Floodgate and Geyser for detecting Bedrock players.
 * The provider APIs are only called when the corresponding plugin is enabled
 * and its API class could be found.
 */
public class BedrockHook {

    private final Logger logger;
    private volatile boolean floodgateAvailable = false;
    private volatile boolean geyserAvailable    = false;
    /**
     * Caches one detection result per UUID until forgetPlayer, reload or disable. A false cached
     * while no provider was available stays false.
     */
    private final Map<UUID, Boolean> platformCache = new ConcurrentHashMap<>();

    public BedrockHook(Logger logger) {
        this.logger = logger;
    }

    /**
     * Synchronized so enable, reload and disable never interleave their writes to the availability
     * flags.
     */
    public synchronized void enable() {
        checkPlugins();
    }

    public synchronized void reload() {
        platformCache.clear();
        checkPlugins();
    }

    public synchronized void disable() {
        floodgateAvailable = false;
        geyserAvailable = false;
        platformCache.clear();
    }

    private void checkPlugins() {
        // Flags are reset first so a provider that is no longer enabled stops being queried after
        // reload.
        floodgateAvailable = false;
        geyserAvailable = false;
        if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
            try {
                // Passing false loads the class without running its static initializers; this only
                // confirms the API is present.
                Class.forName("org.geysermc.floodgate.api.FloodgateApi", false, getClass().getClassLoader());
                floodgateAvailable = true;
                logger.info("[AxoDisplay] Floodgate integration enabled.");
            } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
                // Optional dependency missing from this server.
            }
        }
        if (Bukkit.getPluginManager().isPluginEnabled("Geyser-Spigot")) {
            try {
                Class.forName("org.geysermc.geyser.api.GeyserApi", false, getClass().getClassLoader());
                geyserAvailable = true;
                logger.info("[AxoDisplay] Geyser integration enabled.");
            } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
                // Optional dependency missing from this server.
            }
        }
    }

    /**
     * Detects a Bedrock player through Floodgate first and Geyser second.
     *
     * @param player player to inspect
     * @return true if Floodgate or Geyser identifies the player as Bedrock
     */
    public boolean isBedrockPlayer(Player player) {
        return player != null && isBedrockPlayer(player.getUniqueId());
    }

    public boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) return false;
        // computeIfAbsent caches the first answer, including a false caused by a failing provider.
        return platformCache.computeIfAbsent(uuid, this::detectBedrockPlayer);
    }

    public void refreshPlayer(Player player) {
        // Only fills a missing entry. An existing cached result is not re-detected.
        if (player != null) isBedrockPlayer(player.getUniqueId());
    }

    /**
     * Never triggers detection. A UUID not yet cached reads as non-Bedrock.
     */
    public boolean isCachedBedrockPlayer(UUID uuid) {
        return uuid != null && Boolean.TRUE.equals(platformCache.get(uuid));
    }

    public void forgetPlayer(UUID uuid) {
        if (uuid != null) platformCache.remove(uuid);
    }

    private boolean detectBedrockPlayer(UUID uuid) {
        // A Floodgate false or failure still falls through to Geyser. Geyser's failure yields
        // false.
        if (floodgateAvailable) {
            try {
                if (FloodgateApi.getInstance().isFloodgatePlayer(uuid)) return true;
            } catch (Throwable ignored) {
                // A failing provider must not prevent checking the next one.
            }
        }
        if (geyserAvailable) {
            try {
                return GeyserApi.api().isBedrockPlayer(uuid);
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }
}
