// Stand-in for the SuperVanish plug-in: the plug-in "SuperVanish", whose vanished players
// de.myzelyam.api.vanish.VanishAPI.isInvisible reports. The console line "vanish <name> on|off"
// (VanishLine) vanishes a player while it is enabled. PremiumVanishStandIn is the same under the
// name "PremiumVanish".
package org.bukkit.craftbukkit.standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class SuperVanishStandIn extends JavaPlugin {
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        VanishLine.enable(this, vanished);
    }

    @Override
    public void onDisable() {
        VanishLine.disable(this);
    }

    /** What VanishAPI.isInvisible asks. */
    public boolean isInvisible(UUID player) {
        return vanished.contains(player);
    }
}
