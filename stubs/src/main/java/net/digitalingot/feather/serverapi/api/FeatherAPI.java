// Stand-in for Feather's server API entry point net.digitalingot.feather.serverapi.api.FeatherAPI:
// only getPlayerService, which AxoDisplay calls; null while the Feather stand-in is not enabled.
package net.digitalingot.feather.serverapi.api;

import net.digitalingot.feather.serverapi.api.player.PlayerService;

import org.bukkit.craftbukkit.standin.FeatherServerAPIStandIn;

public final class FeatherAPI {
    private FeatherAPI() {
    }

    public static PlayerService getPlayerService() {
        return FeatherServerAPIStandIn.playerService();
    }
}
