// Stand-in for the part of Paper's command dispatcher that holds the commands plug-ins register
// with JavaPlugin.registerCommand: lookup by label, alias or "plugin:label", dispatch and completion.
package org.bukkit.craftbukkit.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class BasicCommandMap {
    public record Entry(Plugin plugin, String label, String description, List<String> aliases, BasicCommand command) {
    }

    private final Map<String, Entry> byName = new LinkedHashMap<>();

    /**
     * The label and "plugin:label" always point at the new command; an alias (and its namespaced
     * form) only when no other command holds it.
     */
    public synchronized void register(Plugin plugin, String label, String description, Collection<String> aliases,
                                      BasicCommand command) {
        if (plugin == null || label == null || label.isBlank() || command == null) {
            throw new IllegalArgumentException("plugin, label and command are required");
        }
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        String name = label.toLowerCase(Locale.ROOT);
        List<String> aliasList = aliases == null ? List.of()
            : aliases.stream().map(alias -> alias.toLowerCase(Locale.ROOT)).toList();
        Entry entry = new Entry(plugin, name, description, aliasList, command);
        byName.put(name, entry);
        byName.put(namespace + ":" + name, entry);
        for (String alias : aliasList) {
            byName.putIfAbsent(alias, entry);
            byName.putIfAbsent(namespace + ":" + alias, entry);
        }
    }

    public synchronized Entry getCommand(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized void unregisterAll(Plugin plugin) {
        byName.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    /**
     * Runs a command line (a leading '/' is allowed). False when no such command exists or the
     * sender cannot use it, which a server reports as an unknown command.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = strip(commandLine).strip();
        int space = line.indexOf(' ');
        Entry entry = getCommand(space < 0 ? line : line.substring(0, space));
        if (entry == null || !entry.command().canUse(sender)) return false;
        String[] args = space < 0 ? new String[0] : line.substring(space + 1).split(" ", -1);
        try {
            entry.command().execute(source(sender), args);
        } catch (Throwable error) {
            entry.plugin().getLogger().log(Level.SEVERE, "Command exception: /" + line, error);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Suggestions for the last word of a partly typed line that contains at least the label and a space. */
    public List<String> complete(CommandSender sender, String commandLine) {
        String line = strip(commandLine);
        int space = line.indexOf(' ');
        if (space < 0) return List.of();
        Entry entry = getCommand(line.substring(0, space));
        if (entry == null || !entry.command().canUse(sender)) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        return new ArrayList<>(entry.command().suggest(source(sender), args));
    }

    private static String strip(String commandLine) {
        return commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
    }

    private static CommandSourceStack source(CommandSender sender) {
        return () -> sender;
    }
}
