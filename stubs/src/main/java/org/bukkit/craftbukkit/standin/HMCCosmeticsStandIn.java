// Stand-in for the HMCCosmetics plug-in: plug-in name "HMCCosmetics", the users behind
// com.hibiscusmc.hmccosmetics.api.HMCCosmeticsAPI, and the console line
// "hmccosmetics <name> <material|none>", which puts a cosmetic helmet of that material on the
// player (none takes it off).
package org.bukkit.craftbukkit.standin;

import com.hibiscusmc.hmccosmetics.api.HMCCosmeticsAPI;
import com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot;
import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class HMCCosmeticsStandIn extends JavaPlugin {
    public static final Map<UUID, CosmeticUser> USERS = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        CraftServer.CONSOLE_LINES.put("hmccosmetics", (server, words) -> {
            if (words.length != 3) throw new IllegalArgumentException("Uso: hmccosmetics <nombre> <material|none>");
            CraftPlayer player = server.players().named(words[1]);
            Material material = StandInLines.material(words[2], true);
            HMCCosmeticsAPI.getUser(player.getUniqueId())
                .setCosmeticItem(CosmeticSlot.HELMET, material == null ? null : new ItemStack(material));
            getLogger().info("Casco cosmético de " + player.getName() + ": " + (material == null ? "ninguno" : material));
        });
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("hmccosmetics");
        USERS.clear();
    }
}
