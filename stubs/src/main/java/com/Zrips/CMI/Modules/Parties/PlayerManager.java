// Stand-in for CMI's player manager, under the name AxoDisplay looks up
// (com.Zrips.CMI.Modules.Parties.PlayerManager): getUser(Player), whose user answers isVanished().
package com.Zrips.CMI.Modules.Parties;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class PlayerManager {
    private final Set<UUID> vanished;

    public PlayerManager(Set<UUID> vanished) {
        this.vanished = vanished;
    }

    public CMIUser getUser(Player player) {
        return player == null ? null : new CMIUser(player.getUniqueId());
    }

    /** Stand-in for CMI's com.Zrips.CMI.Containers.CMIUser: only isVanished(). */
    public final class CMIUser {
        private final UUID uniqueId;

        CMIUser(UUID uniqueId) {
            this.uniqueId = uniqueId;
        }

        public boolean isVanished() {
            return vanished.contains(uniqueId);
        }
    }
}
