// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: only the members AxoDisplay calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by paths whose parts are joined with '.'. Nested maps are sections;
 * maps inside lists stay plain {@link Map}s.
 */
public interface ConfigurationSection {

    /** Keys in insertion (file) order; with deep, nested keys follow their section as "a.b". */
    Set<String> getKeys(boolean deep);

    /** Values in insertion order; with deep, section entries are kept and nested paths follow them. */
    Map<String, Object> getValues(boolean deep);

    /** True when a value is set at the path. */
    boolean contains(String path);

    /** The full path of this section from the root, "" for the root itself. */
    String getCurrentPath();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets the value at the path, creating sections on the way; null removes it, a Map becomes a section. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing whatever was there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    /** The value as text when it is a non-null scalar, else def. */
    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** Scalars of the list as strings, other items skipped; an empty list when absent or not a list. */
    List<String> getStringList(String path);

    List<?> getList(String path, List<?> def);

    /** The maps of the list, other items skipped; an empty list when absent or not a list. */
    List<Map<?, ?>> getMapList(String path);

    boolean isBoolean(String path);

    boolean isString(String path);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
