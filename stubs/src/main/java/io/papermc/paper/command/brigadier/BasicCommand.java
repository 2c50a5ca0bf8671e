// Stand-in for Paper's io.papermc.paper.command.brigadier.BasicCommand: a command that takes its
// arguments as a string array, registered through JavaPlugin.registerCommand.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    /** args holds a last, possibly empty, element for the word being typed. */
    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    /** Senders who cannot use the command do not see it: for them it is an unknown command. */
    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default String permission() {
        return null;
    }
}
