// Stand-in for Bukkit's org.bukkit.permissions.PermissionDefault: who holds a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads the value of a plug-in descriptor's "default:" key; null when it is not one. */
    public static PermissionDefault getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (key) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator" -> OP;
            case "notop", "!op", "notoperator", "!operator" -> NOT_OP;
            default -> null;
        };
    }
}
