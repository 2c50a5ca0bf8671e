// Stand-in for Lunar Client's Apollo plug-in for Bukkit: the plug-in "Apollo-Bukkit", serving
// com.lunarclient.apollo.Apollo's module and player managers while enabled. Its Apollo players are
// the online players whose client listens on "lunar:apollo" (console line "channel <name> lunar:apollo").
package org.bukkit.craftbukkit.standin;

import com.lunarclient.apollo.module.ApolloModuleManager;
import com.lunarclient.apollo.player.ApolloPlayerManager;

import org.bukkit.plugin.java.JavaPlugin;

public class ApolloBukkitStandIn extends JavaPlugin {
    private volatile ApolloModuleManager moduleManager;
    private final ApolloPlayerManager playerManager = new ApolloPlayerManager();

    @Override
    public void onEnable() {
        moduleManager = new ApolloModuleManager(getLogger());
    }

    public ApolloModuleManager moduleManager() {
        return moduleManager;
    }

    public ApolloPlayerManager playerManager() {
        return playerManager;
    }
}
