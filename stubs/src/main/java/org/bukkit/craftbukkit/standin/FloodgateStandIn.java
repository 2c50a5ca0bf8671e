// Stand-in for the Floodgate plug-in (plug-in name "floodgate"): installs the FloodgateApi instance,
// which counts a player as a Floodgate (Bedrock) player when the host joined them with
// "join <name> bedrock"; removes it on disable.
package org.bukkit.craftbukkit.standin;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public final class FloodgateStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        CraftServer server = (CraftServer) getServer();
        FloodgateApi.setInstance(uuid -> server.players().isBedrock(uuid));
    }

    @Override
    public void onDisable() {
        FloodgateApi.setInstance(null);
    }
}
