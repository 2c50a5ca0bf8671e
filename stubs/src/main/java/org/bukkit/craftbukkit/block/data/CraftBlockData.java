// Stand-in for CraftBukkit's CraftBlockData: material plus sorted state properties, parsed from and
// printed as "minecraft:name[key=value,...]". Used by the stand-in Bukkit.createBlockData.
package org.bukkit.craftbukkit.block.data;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class CraftBlockData implements BlockData {
    private final Material material;
    private final TreeMap<String, String> properties;

    private CraftBlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = new TreeMap<>(properties);
    }

    /** Default state of a block material; IllegalArgumentException for non-blocks. */
    public static CraftBlockData fromMaterial(Material material) {
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("No es un bloque: " + material);
        // Paper's default state holds every state property, which getAsString prints; here it
        // holds none, so only the key is printed.
        return new CraftBlockData(material, Map.of());
    }

    /** Parses "stone", "minecraft:oak_stairs[facing=north,half=bottom]"; IllegalArgumentException when invalid. */
    public static CraftBlockData fromString(String data) {
        if (data == null) throw new IllegalArgumentException("Block data nulo");
        String text = data.trim();
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        if (!name.matches("(?i)(minecraft:)?[a-z0-9_]+")) throw new IllegalArgumentException("Block data inválido: " + data);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Bloque desconocido: " + data);
        Map<String, String> properties = new TreeMap<>();
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Block data inválido: " + data);
            String body = text.substring(open + 1, text.length() - 1);
            if (!body.isEmpty()) {
                for (String pair : body.split(",", -1)) {
                    String[] kv = pair.split("=", -1);
                    // Any lowercase key and value are accepted here, whereas Paper rejects
                    // properties the block does not define.
                    if (kv.length != 2 || !kv[0].trim().matches("[a-z0-9_]+") || !kv[1].trim().matches("[a-z0-9_]+")) {
                        throw new IllegalArgumentException("Propiedad inválida '" + pair + "' en " + data);
                    }
                    properties.put(kv[0].trim(), kv[1].trim());
                }
            }
        }
        return new CraftBlockData(material, properties);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            out.append('[');
            properties.forEach((key, value) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(key).append('=').append(value));
            out.append(']');
        }
        return out.toString();
    }

    @Override
    public CraftBlockData clone() { return new CraftBlockData(material, properties); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftBlockData other && material == other.material && properties.equals(other.properties);
    }

    @Override
    public int hashCode() { return Objects.hash(material, properties); }

    @Override
    public String toString() { return getAsString(); }
}
