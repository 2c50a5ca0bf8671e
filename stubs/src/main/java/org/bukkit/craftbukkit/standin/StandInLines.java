// Part of the integration stand-ins: what their console lines share (a material,
// and putting a custom item on a player's head).
package org.bukkit.craftbukkit.standin;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;

public final class StandInLines {
    private StandInLines() {
    }

    /** An item material by name; "none" (when allowed) gives null. */
    public static Material material(String name, boolean noneAllowed) {
        if (noneAllowed && name.equalsIgnoreCase("none")) return null;
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Material desconocido: " + name);
        return material;
    }

    /** "<line> <name> <id> [material]": the item of that id, made if new, on the player's head. */
    static void wear(CraftServer server, Logger logger, String[] words, String usage, CustomItemRegistry items) {
        if (words.length < 3 || words.length > 4) throw new IllegalArgumentException("Uso: " + usage);
        CraftPlayer player = server.players().named(words[1]);
        ItemStack item = items.make(words[2], words.length == 4 ? material(words[3], false) : Material.PAPER);
        player.getInventory().setHelmet(item);
        logger.info(player.getName() + " lleva en la cabeza " + words[2] + " (" + item + ")");
    }
}
