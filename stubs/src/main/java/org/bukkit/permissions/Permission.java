// Stand-in for Bukkit's org.bukkit.permissions.Permission: a node declared by a plug-in and its default.
package org.bukkit.permissions;

public class Permission {
    /** Bukkit's default for a node declared without "default:". */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, DEFAULT_PERMISSION);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
