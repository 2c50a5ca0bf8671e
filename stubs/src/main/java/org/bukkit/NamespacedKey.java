// Stand-in for Bukkit's org.bukkit.NamespacedKey: a "namespace:key" pair with Bukkit's character rules.
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Bukkit also rejects keys whose full text reaches 256 characters; there is no length
        // limit here.
        if (namespace == null || !namespace.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string) {
        // Bukkit throws IllegalArgumentException for null or empty text; this stub returns null.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", -1);
        try {
            if (parts.length == 1) return minecraft(parts[0]);
            if (parts.length == 2) return new NamespacedKey(parts[0].isEmpty() ? MINECRAFT : parts[0], parts[1]);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        return null;
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
