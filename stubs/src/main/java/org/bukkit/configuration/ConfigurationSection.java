/*
 * Paper server stand-in (not the real Bukkit API): a section of a configuration, holding keys in
 * file order; paths are dotted. get(path) falls back to the root's defaults; get(path, def) does
 * not. Block and inline comments are kept per full path on the root; null stands for a blank line.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    protected final Map<String, List<String>> comments;
    protected final Map<String, List<String>> inlineComments;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
        this.comments = new LinkedHashMap<>();
        this.inlineComments = new LinkedHashMap<>();
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
        this.comments = root.comments;
        this.inlineComments = root.inlineComments;
    }

    private String full(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    protected void clear() {
        values.clear();
        comments.clear();
        inlineComments.clear();
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public Object get(String path, Object def) {
        // An empty path finds no key here; Bukkit's get returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value != null ? value : def;
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1), def) : def;
    }

    public Object get(String path) {
        ConfigurationSection fallback = root.defaults;
        return get(path, fallback == null ? null : fallback.get(full(path), null));
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned as is here; Bukkit instead creates an
        // empty section at that path in this configuration.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        ConfigurationSection child;
        if (dot >= 0 && values.get(key) instanceof ConfigurationSection existing) {
            child = existing;
        } else {
            child = new ConfigurationSection(this, key);
            values.put(key, child);
        }
        return dot < 0 ? child : child.createSection(path.substring(dot + 1));
    }

    /** Sets a value; a map becomes a section and null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child = values.get(key) instanceof ConfigurationSection section ? section : null;
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = createSection(key);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
        } else {
            values.put(path, value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item becomes a string here, null as "null"; Bukkit keeps only strings and
            // primitive wrappers and skips the rest.
            list.forEach(item -> out.add(String.valueOf(item)));
        }
        return out;
    }

    public List<String> getComments(String path) {
        return comments.getOrDefault(full(path), List.of());
    }

    public void setComments(String path, List<String> lines) {
        // Stored even when the path holds no value; Bukkit drops comments for a missing path and
        // loses them when the value is removed.
        put(comments, full(path), lines);
    }

    public List<String> getInlineComments(String path) {
        return inlineComments.getOrDefault(full(path), List.of());
    }

    public void setInlineComments(String path, List<String> lines) {
        put(inlineComments, full(path), lines);
    }

    private static void put(Map<String, List<String>> map, String key, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            map.remove(key);
        } else {
            map.put(key, new ArrayList<>(lines));
        }
    }
}
