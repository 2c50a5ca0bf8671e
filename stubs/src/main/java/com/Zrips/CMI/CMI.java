// Stand-in for CMI's main class com.Zrips.CMI.CMI: getInstance() (the enabled plug-in "CMI") and
// getPlayerManager(). The plug-in itself is org.bukkit.craftbukkit.standin.CMIStandIn.
package com.Zrips.CMI;

import com.Zrips.CMI.Modules.Parties.PlayerManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class CMI extends JavaPlugin {
    /** The vanished players, kept by the plug-in and read through its users. */
    protected final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    private final PlayerManager playerManager = new PlayerManager(vanished);

    public static CMI getInstance() {
        return Bukkit.getPluginManager().getPlugin("CMI") instanceof CMI cmi && cmi.isEnabled() ? cmi : null;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
