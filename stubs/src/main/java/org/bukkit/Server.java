// Stand-in for Bukkit's org.bukkit.Server: only the members AxoDisplay and the stand-in server
// call. The player look-ups are default methods over getOnlinePlayers().
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    /** For example "26.2-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    /** In chunks. */
    int getViewDistance();

    /** Paper's schedulers; on a server without regions every task runs on the main thread. */
    io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler getGlobalRegionScheduler();

    io.papermc.paper.threadedregions.scheduler.AsyncScheduler getAsyncScheduler();

    io.papermc.paper.threadedregions.scheduler.RegionScheduler getRegionScheduler();

    BlockData createBlockData(Material material);

    /** Throws IllegalArgumentException when the text is not valid block data. */
    BlockData createBlockData(String data);

    PlayerProfile createPlayerProfile(UUID uniqueId);

    /** True on the server's main (tick) thread. */
    boolean isPrimaryThread();

    /** The online player with exactly this name, ignoring case, else the shortest name starting with it. */
    default Player getPlayer(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        Player prefixed = null;
        for (Player player : getOnlinePlayers()) {
            String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.equals(wanted)) return player;
            if (candidate.startsWith(wanted)
                    && (prefixed == null || candidate.length() < prefixed.getName().length())) {
                prefixed = player;
            }
        }
        return prefixed;
    }

    default Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }
}
