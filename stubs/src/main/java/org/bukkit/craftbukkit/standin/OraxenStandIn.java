// Stand-in for the Oraxen plug-in (custom items): plug-in name "Oraxen", the items behind
// io.th0rgal.oraxen.api.OraxenItems, and the console line "oraxen <name> <id> [material]", which
// puts the Oraxen item of that id (made the first time, of PAPER unless told) on the player's head.
package org.bukkit.craftbukkit.standin;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public final class OraxenStandIn extends JavaPlugin {
    public static final CustomItemRegistry ITEMS = new CustomItemRegistry(2000);

    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("oraxen", (server, words) ->
            StandInLines.wear(server, getLogger(), words, "oraxen <nombre> <id> [material]", ITEMS));
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("oraxen");
        ITEMS.clear();
    }
}
