package org.bralevan.axodisplay.util;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Parser de block-data.
 */
public final class BlockDataUtil {
    private BlockDataUtil() {
    }

    /**
     * Convierte texto simple o block-data completo en {@link BlockData}.
     *
     * @throws IllegalArgumentException si el material/estado no es válido
     */
    public static BlockData parse(String block) {
        if (block == null || block.isBlank()) throw new IllegalArgumentException("El bloque no puede estar vacío");
        // Plain names like "stone" resolve as materials first. Non-block materials fall through to
        // full block-data parsing, such as "oak_stairs[facing=north]", which throws
        // IllegalArgumentException when invalid.
        Material material = Material.matchMaterial(block.trim());
        if (material != null && material.isBlock()) return Bukkit.createBlockData(material);
        return Bukkit.createBlockData(block.trim());
    }
}
