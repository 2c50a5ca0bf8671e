// Stand-in for the TAB plug-in: the plug-in "TAB", serving me.neznamy.tab.api.TabAPI while enabled. Like
// TAB it loads each joining player a tick later (firing PlayerLoadEvent) and unloads a player a tick
// after quit.
package org.bukkit.craftbukkit.standin;

import me.neznamy.tab.api.TabAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class TABStandIn extends JavaPlugin implements Listener {
    private volatile TabAPI api;

    @Override
    public void onEnable() {
        api = new TabAPI(getLogger());
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        api = null;
    }

    /** What TabAPI.getInstance() gives: null while disabled. */
    public TabAPI api() {
        return api;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        getServer().getScheduler().runTaskLater(this, () -> {
            if (player.isOnline()) api.load(player.getUniqueId(), player.getName());
        }, 1L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        getServer().getScheduler().runTask(this, () -> api.unload(event.getPlayer().getUniqueId()));
    }
}
