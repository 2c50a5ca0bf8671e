// Stand-in for Apollo's player manager (com.lunarclient.apollo.player.ApolloPlayerManager): an online
// player is an Apollo player when their client listens on "lunar:apollo".
package com.lunarclient.apollo.player;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ApolloPlayerManager {
    public Optional<ApolloPlayer> getPlayer(UUID uniqueId) {
        Player player = Bukkit.getPlayer(uniqueId);
        return player != null && isLunarClient(player) ? Optional.of(new ApolloPlayer(player)) : Optional.empty();
    }

    public List<ApolloPlayer> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(ApolloPlayerManager::isLunarClient)
            .map(player -> new ApolloPlayer((Player) player)).toList();
    }

    private static boolean isLunarClient(Player player) {
        return player.isOnline() && player.getListeningPluginChannels().contains("lunar:apollo");
    }
}
