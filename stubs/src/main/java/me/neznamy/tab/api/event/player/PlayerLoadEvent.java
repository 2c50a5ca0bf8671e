// Stand-in for TAB's me.neznamy.tab.api.event.player.PlayerLoadEvent: TAB finished loading a player.
package me.neznamy.tab.api.event.player;

import me.neznamy.tab.api.TabPlayer;

public class PlayerLoadEvent {
    private final TabPlayer player;

    public PlayerLoadEvent(TabPlayer player) {
        this.player = player;
    }

    public TabPlayer getPlayer() {
        return player;
    }
}
