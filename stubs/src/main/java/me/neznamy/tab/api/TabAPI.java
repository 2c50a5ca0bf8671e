// Stand-in for TAB's me.neznamy.tab.api.TabAPI: getInstance(), getNameTagManager(), getEventBus() and
// getPlayer(UUID) (null until TAB loads the player), plus load/unload, which the TAB stand-in plug-in
// calls on join and quit.
package me.neznamy.tab.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.neznamy.tab.api.event.EventBus;
import me.neznamy.tab.api.event.player.PlayerLoadEvent;
import me.neznamy.tab.api.nametag.NameTagManager;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.standin.TABStandIn;

public class TabAPI {
    private final Map<UUID, TabPlayer> players = new ConcurrentHashMap<>();
    private final NameTagManager nameTagManager;
    private final EventBus eventBus = new EventBus();

    public TabAPI(Logger logger) {
        this.nameTagManager = new NameTagManager(logger);
    }

    /** The API of the enabled plug-in "TAB", or null. */
    public static TabAPI getInstance() {
        return Bukkit.getPluginManager().getPlugin("TAB") instanceof TABStandIn tab && tab.isEnabled() ? tab.api() : null;
    }

    public NameTagManager getNameTagManager() {
        return nameTagManager;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public TabPlayer getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    public void load(UUID uniqueId, String name) {
        TabPlayer player = new TabPlayer(uniqueId, name);
        players.put(uniqueId, player);
        eventBus.fire(new PlayerLoadEvent(player));
    }

    public void unload(UUID uniqueId) {
        TabPlayer player = players.remove(uniqueId);
        if (player != null) nameTagManager.forget(player);
    }
}
