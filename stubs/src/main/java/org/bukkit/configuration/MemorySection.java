// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: the in-memory section behind every
// configuration, with the Bukkit rules AxoDisplay relies on.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section backed by a LinkedHashMap, so keys keep the order they were set or read in. When the
 * root has defaults, get(path), contains, the is* checks and the getters without a default value
 * fall back to the default at the same full path; getters given a default value ignore them, and
 * keys, values and saving never include them.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Set on the root only. */
    protected ConfigurationSection defaults;

    /** The root section, whose path is "". */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Bukkit also merges in the defaults' values here when its copyDefaults option is on; this
        // stub has no such option.
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.getValues(true).forEach((key, value) -> values.put(entry.getKey() + "." + key, value));
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The root's default at this section's path joined with path, or null. */
    private Object getDefault(String path) {
        ConfigurationSection defaults = root.defaults;
        if (defaults == null) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        // The path separator is fixed to '.', whereas Bukkit reads it from the root's options.
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return def;
            section = next;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            if (section.map.get(node) instanceof MemorySection next) {
                section = next;
            } else {
                // Nothing to remove below a missing section.
                if (value == null) return;
                section = section.createChild(node);
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createChild(key).setAll(values);
        } else if (value instanceof MemorySection other) {
            section.createChild(key).setAll(other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            section = section.map.get(node) instanceof MemorySection next ? next : section.createChild(node);
            start = dot + 1;
        }
        return section.createChild(path.substring(start));
    }

    /** Sets every entry (keys as text, read as paths) into this section. */
    protected void setAll(Map<?, ?> values) {
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Removes every value of this section. */
    protected void clear() {
        map.clear();
    }

    private MemorySection createChild(String name) {
        MemorySection child = new MemorySection(this, name);
        map.put(name, child);
        return child;
    }

    @Override
    public String getString(String path) {
        return getString(path, scalar(getDefault(path), null));
    }

    @Override
    public String getString(String path, String def) {
        return scalar(get(path, null), def);
    }

    private static String scalar(Object value, String def) {
        // Bukkit's getString returns toString of any non-null value, lists and sections included;
        // here those give def.
        return value == null || value instanceof ConfigurationSection || value instanceof List<?> ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean value && value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object item : listOrDefault(path)) {
            // Bukkit accepts only the primitive wrapper types here; any Number, BigDecimal
            // included, passes this check.
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    private List<?> listOrDefault(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : List.of());
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object item : listOrDefault(path)) {
            if (item instanceof Map<?, ?> map) result.add(map);
        }
        return result;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List<?>;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // As in Bukkit, a section found only in the defaults gives a new empty section here.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() {
        // Bukkit also names the root's class in this text.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
