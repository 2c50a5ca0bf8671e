// Stand-in for Bukkit's org.bukkit.command.CommandSender: only the members AxoDisplay and the
// stand-in server call.
package org.bukkit.command;

public interface CommandSender {
    /** Legacy text with § colour codes. */
    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();

    String getName();
}
