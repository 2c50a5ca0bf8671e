// Stand-in for the Geyser plug-in on Spigot/Paper (plug-in name "Geyser-Spigot"): installs the
// GeyserApi, which counts a player as a Bedrock player when the host joined them with
// "join <name> bedrock"; removes it on disable.
package org.bukkit.craftbukkit.standin;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.api.GeyserApi;

public final class GeyserSpigotStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        CraftServer server = (CraftServer) getServer();
        GeyserApi.setApi(uuid -> server.players().isBedrock(uuid));
    }

    @Override
    public void onDisable() {
        GeyserApi.setApi(null);
    }
}
