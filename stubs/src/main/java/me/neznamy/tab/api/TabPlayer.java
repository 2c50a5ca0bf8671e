// Stand-in for TAB's me.neznamy.tab.api.TabPlayer: a player TAB has loaded.
package me.neznamy.tab.api;

import java.util.UUID;

public class TabPlayer {
    private final UUID uniqueId;
    private final String name;

    public TabPlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }
}
