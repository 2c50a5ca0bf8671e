// Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException: thrown when a disabled
// plug-in schedules tasks or registers listeners.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
