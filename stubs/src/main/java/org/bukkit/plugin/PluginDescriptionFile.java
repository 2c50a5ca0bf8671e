// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: name, version, main class, Paper's
// loader class and the declared permissions, read from plugin.yml / paper-plugin.yml text.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String loader;
    private final List<Permission> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, null, List.of());
    }

    /** Reads descriptor YAML; a missing name or main, or a malformed entry, throws IllegalArgumentException. */
    public PluginDescriptionFile(Reader yaml) {
        // Bukkit's constructor throws the checked InvalidDescriptionException for a bad
        // descriptor, but this stub throws IllegalArgumentException instead.
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(root instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin descriptor is not a map");
        this.name = required(map, "name");
        // Bukkit then replaces spaces in the name with underscores, but this stub keeps them.
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new IllegalArgumentException("name '" + name + "' contains invalid characters");
        this.main = required(map, "main");
        // Bukkit rejects a descriptor without a version, but this stub accepts it and uses an
        // empty string.
        Object versionValue = map.get("version");
        this.version = versionValue == null ? "" : versionValue.toString();
        Object loaderValue = map.get("loader");
        this.loader = loaderValue == null ? null : loaderValue.toString();
        this.permissions = readPermissions(map.get("permissions"));
    }

    private PluginDescriptionFile(String name, String version, String main, String loader, List<Permission> permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.loader = loader;
        this.permissions = permissions;
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null || value.toString().isBlank()) throw new IllegalArgumentException(key + " is not defined");
        return value.toString();
    }

    private static List<Permission> readPermissions(Object section) {
        if (section == null) return List.of();
        if (!(section instanceof Map<?, ?> nodes)) throw new IllegalArgumentException("permissions are of the wrong type");
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> node : nodes.entrySet()) {
            // Bukkit falls back to a top-level default-permission key, but this stub ignores that
            // key and starts from OP.
            PermissionDefault value = Permission.DEFAULT_PERMISSION;
            if (node.getValue() instanceof Map<?, ?> body && body.get("default") != null) {
                value = PermissionDefault.getByName(body.get("default").toString());
                if (value == null) {
                    throw new IllegalArgumentException("'default' of permission " + node.getKey() + " is not valid: " + body.get("default"));
                }
            }
            result.add(new Permission(node.getKey().toString(), value));
        }
        return List.copyOf(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Paper's "loader:" class (paper-plugin.yml), or null. */
    public String getLoader() {
        return loader;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
