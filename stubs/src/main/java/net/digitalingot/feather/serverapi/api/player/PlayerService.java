// Stand-in for Feather's net.digitalingot.feather.serverapi.api.player.PlayerService: the online
// players on the Feather client; only getPlayer, which AxoDisplay calls, and what the Feather
// stand-in needs to add and drop them.
package net.digitalingot.feather.serverapi.api.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerService {
    private final Map<UUID, FeatherPlayer> players = new ConcurrentHashMap<>();

    /** The player's Feather client; null when the player is not on Feather. */
    public FeatherPlayer getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    public void add(FeatherPlayer player) {
        players.put(player.getUniqueId(), player);
    }

    public void remove(UUID uniqueId) {
        players.remove(uniqueId);
    }
}
