// Stand-in for SuperVanish's / PremiumVanish's de.myzelyam.api.vanish.VanishAPI: only isInvisible,
// answered by whichever of the two stand-in plug-ins is enabled.
package de.myzelyam.api.vanish;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.standin.SuperVanishStandIn;
import org.bukkit.entity.Player;

public final class VanishAPI {
    private VanishAPI() {
    }

    public static boolean isInvisible(Player player) {
        for (String name : List.of("SuperVanish", "PremiumVanish")) {
            if (Bukkit.getPluginManager().getPlugin(name) instanceof SuperVanishStandIn plugin && plugin.isEnabled()) {
                return plugin.isInvisible(player.getUniqueId());
            }
        }
        return false;
    }
}
