// Stand-in for HMCCosmetics' com.hibiscusmc.hmccosmetics.api.HMCCosmeticsAPI: only getUser, over
// the users the HMCCosmetics stand-in keeps (one per player who has been online, as HMCCosmetics
// keeps their cosmetics between sessions).
package com.hibiscusmc.hmccosmetics.api;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.standin.HMCCosmeticsStandIn;

public final class HMCCosmeticsAPI {
    private HMCCosmeticsAPI() {
    }

    /** The user of an online player; null for a player who is not online. */
    public static CosmeticUser getUser(UUID uniqueId) {
        if (Bukkit.getPlayer(uniqueId) == null) return null;
        return HMCCosmeticsStandIn.USERS.computeIfAbsent(uniqueId, CosmeticUser::new);
    }
}
