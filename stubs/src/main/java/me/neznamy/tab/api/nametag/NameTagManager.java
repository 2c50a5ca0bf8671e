// Stand-in for TAB's me.neznamy.tab.api.nametag.NameTagManager: hides and shows a loaded player's name
// tag, logging each change ("[TAB] Nametag de Bob oculto").
package me.neznamy.tab.api.nametag;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.neznamy.tab.api.TabPlayer;

public class NameTagManager {
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Logger logger;

    public NameTagManager(Logger logger) {
        this.logger = logger;
    }

    public void hideNametag(TabPlayer player) {
        if (hidden.add(player.getUniqueId())) logger.info("Nametag de " + player.getName() + " oculto");
    }

    public void showNametag(TabPlayer player) {
        if (hidden.remove(player.getUniqueId())) logger.info("Nametag de " + player.getName() + " visible");
    }

    public boolean hasHiddenNametag(TabPlayer player) {
        return hidden.contains(player.getUniqueId());
    }

    /** An unloaded player's state is dropped. */
    public void forget(TabPlayer player) {
        hidden.remove(player.getUniqueId());
    }
}
