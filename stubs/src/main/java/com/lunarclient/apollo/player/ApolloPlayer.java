// Stand-in for Apollo's com.lunarclient.apollo.player.ApolloPlayer: a player on Lunar Client.
package com.lunarclient.apollo.player;

import org.bukkit.entity.Player;

public class ApolloPlayer {
    private final Player player;

    public ApolloPlayer(Player player) {
        this.player = player;
    }

    public String getName() {
        return player.getName();
    }
}
