// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException: only the members AxoDisplay calls.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read as a valid configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
