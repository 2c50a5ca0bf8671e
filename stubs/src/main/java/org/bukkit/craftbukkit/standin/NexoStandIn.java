// Stand-in for the Nexo plug-in (custom items): plug-in name "Nexo", the items behind
// com.nexomc.nexo.api.NexoItems, and the console line "nexo <name> <id> [material]", which puts
// the Nexo item of that id (made the first time, of PAPER unless told) on the player's head.
package org.bukkit.craftbukkit.standin;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public final class NexoStandIn extends JavaPlugin {
    public static final CustomItemRegistry ITEMS = new CustomItemRegistry(1000);

    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("nexo", (server, words) ->
            StandInLines.wear(server, getLogger(), words, "nexo <nombre> <id> [material]", ITEMS));
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("nexo");
        ITEMS.clear();
    }
}
