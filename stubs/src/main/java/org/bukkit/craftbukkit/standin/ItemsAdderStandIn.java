// Stand-in for the ItemsAdder plug-in (custom items): plug-in name "ItemsAdder", the items behind
// dev.lone.itemsadder.api.CustomStack, and the console line "itemsadder <name> <namespace:id>
// [material]", which puts that item (made the first time, of PAPER unless told) on the player's head.
package org.bukkit.craftbukkit.standin;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemsAdderStandIn extends JavaPlugin {
    public static final CustomItemRegistry ITEMS = new CustomItemRegistry(10000);

    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("itemsadder", (server, words) -> {
            if (words.length >= 3 && !words[2].contains(":")) {
                throw new IllegalArgumentException("Uso: itemsadder <nombre> <namespace:id> [material]");
            }
            StandInLines.wear(server, getLogger(), words, "itemsadder <nombre> <namespace:id> [material]", ITEMS);
        });
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("itemsadder");
        ITEMS.clear();
    }
}
