/*
 * Turns a command action and whether it targets another player into one permission node, then
 * checks it on the sender; the command class uses this for execution, help and tab completion.
 * canSee checks the nodes for seeing displays.
 */
package org.bralevan.axodisplay.command;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandPermissions {

    private CommandPermissions() {
    }

    /**
     * Unknown actions map to null and are refused. Player nodes are refused for non-Player
     * senders; for example, console "toggle" with false gives axodisplay.player.toggle and returns
     * false, while true gives the admin others node, which hasPermission then decides.
     */
    public static boolean allows(CommandSender sender, String action, boolean otherPlayer) {
        String permission = switch (action.toLowerCase(Locale.ROOT)) {
            case "reload", "modules", "modulos" -> "axodisplay.admin.reload";
            case "background", "setbackground" -> "axodisplay.admin.background";
            case "debug" -> "axodisplay.admin.debug";
            case "hide", "invisible" -> otherPlayer ? "axodisplay.admin.hide" : "axodisplay.player.hide";
            case "show", "visible" -> otherPlayer ? "axodisplay.admin.show" : "axodisplay.player.show";
            case "toggle" -> otherPlayer ? "axodisplay.admin.toggle.others" : "axodisplay.player.toggle";
            case "tag", "tags" -> "axodisplay.player.tag";
            default -> null;
        };
        if (permission == null) return false;
        if (permission.startsWith("axodisplay.player.") && !(sender instanceof Player)) {
            return false;
        }
        return sender.hasPermission(permission);
    }

    /**
     * self selects the node for seeing one's own display; false selects the node for seeing
     * others' displays.
     */
    public static boolean canSee(Player viewer, boolean self) {
        return viewer.hasPermission(self
                ? "axodisplay.player.see.self"
                : "axodisplay.player.see.others");
    }
}
