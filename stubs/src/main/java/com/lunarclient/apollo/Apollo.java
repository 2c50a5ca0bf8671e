// Stand-in for Lunar Client's com.lunarclient.apollo.Apollo: the static getModuleManager() and
// getPlayerManager() of the enabled Apollo plug-in; like Apollo's, they fail while it is not running.
package com.lunarclient.apollo;

import com.lunarclient.apollo.module.ApolloModuleManager;
import com.lunarclient.apollo.player.ApolloPlayerManager;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.standin.ApolloBukkitStandIn;

public final class Apollo {
    private Apollo() {
    }

    public static ApolloModuleManager getModuleManager() {
        return platform().moduleManager();
    }

    public static ApolloPlayerManager getPlayerManager() {
        return platform().playerManager();
    }

    private static ApolloBukkitStandIn platform() {
        if (Bukkit.getPluginManager().getPlugin("Apollo-Bukkit") instanceof ApolloBukkitStandIn apollo && apollo.isEnabled()) {
            return apollo;
        }
        throw new IllegalStateException("Apollo no está en marcha");
    }
}
