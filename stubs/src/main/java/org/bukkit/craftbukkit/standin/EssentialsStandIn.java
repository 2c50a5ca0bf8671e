// Stand-in for the Essentials plug-in (com.earth2me.essentials.Essentials): the plug-in "Essentials",
// whose getUser(Player) gives a user answering isVanished(). The console line "vanish <name> on|off"
// (VanishLine) vanishes a player while it is enabled.
package org.bukkit.craftbukkit.standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EssentialsStandIn extends JavaPlugin {
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        VanishLine.enable(this, vanished);
    }

    @Override
    public void onDisable() {
        VanishLine.disable(this);
    }

    public User getUser(Player player) {
        return player == null ? null : new User(player.getUniqueId());
    }

    /** Stand-in for com.earth2me.essentials.User: only isVanished(). */
    public final class User {
        private final UUID uniqueId;

        User(UUID uniqueId) {
            this.uniqueId = uniqueId;
        }

        public boolean isVanished() {
            return vanished.contains(uniqueId);
        }
    }
}
