// Stand-in for the Bukkit server API (org.bukkit.configuration): a tree of values addressed by dotted paths, falling back to the root's defaults, for building and running the plug-in without a Minecraft server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps values in nested sections under dotted paths and reads the root's defaults where a path
 * has no value; unlike Bukkit, where this is an interface with a configurable path separator, this
 * stub is a class and always splits paths on '.'.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;
    protected boolean copyDefaults;

    protected ConfigurationSection() { root = this; path = ""; }
    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root; this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }


    /** The section holding the root's default for this section's path, if any. */
    protected ConfigurationSection getDefaultSection() {
        ConfigurationSection d = root.defaults;
        if (d == null) return null;
        return path.isEmpty() ? d : d.getConfigurationSection(path);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection d = getDefaultSection();
        if (d != null && root.copyDefaults) out.addAll(d.getKeys(deep));
        collectKeys(out, "", deep);
        return out;
    }
    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        map.forEach((k, v) -> {
            out.add(prefix + k);
            if (deep && v instanceof ConfigurationSection s) s.collectKeys(out, prefix + k + ".", true);
        });
    }

    private Object getLocal(String p) {
        int dot = p.indexOf('.');
        if (dot < 0) return map.get(p);
        return map.get(p.substring(0, dot)) instanceof ConfigurationSection s ? s.getLocal(p.substring(dot + 1)) : null;
    }
    public Object get(String p) { return get(p, getDefault(p)); }
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        Object v = getLocal(p);
        return v != null ? v : def;
    }
    public Object getDefault(String p) {
        ConfigurationSection d = getDefaultSection();
        return d == null ? null : d.get(p);
    }
    /**
     * Bukkit rejects an empty path here; this stub instead stores the value under the empty key,
     * which get with an empty path never reaches because it returns the section itself.
     */
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String head = p.substring(0, dot);
            ConfigurationSection s = map.get(head) instanceof ConfigurationSection cs ? cs : null;
            if (s == null) { if (value == null) return; s = createSection(head); }
            s.set(p.substring(dot + 1), value);
        } else if (value == null) map.remove(p);
        else map.put(p, value);
    }
    public void addDefault(String p, Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(path.isEmpty() ? p : path + "." + p, value);
    }
    public ConfigurationSection createSection(String p) {
        int dot = p.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parentSection = getConfigurationSection(p.substring(0, dot));
            if (parentSection == null) parentSection = createSection(p.substring(0, dot));
            return parentSection.createSection(p.substring(dot + 1));
        }
        ConfigurationSection s = new ConfigurationSection(this, p);
        map.put(p, s);
        return s;
    }
    public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection s = createSection(p);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) s.createSection(k.toString(), m); else s.set(k.toString(), v);
        });
        return s;
    }

    public boolean contains(String p) { return get(p) != null; }
    public boolean isSet(String p) { return root.copyDefaults ? contains(p) : getLocal(p) != null; }

    public String getString(String p) { Object d = getDefault(p); return getString(p, d == null ? null : d.toString()); }
    public String getString(String p, String def) { Object v = get(p, def); return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def; }
    public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = getLocal(p);
        if (v instanceof ConfigurationSection s) return s;
        return v == null && getDefault(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    /** Nested plain maps of this section's values (what YAML writes). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection d = getDefaultSection();
        if (d != null && root.copyDefaults) out.putAll(d.toMap());
        map.forEach((k, v) -> {
            if (v instanceof ConfigurationSection s) {
                Map<String, Object> sub = s.toMap();
                if (out.get(k) instanceof Map<?, ?> dm) { @SuppressWarnings("unchecked") Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) dm); m.putAll(sub); out.put(k, m); }
                else out.put(k, sub);
            } else out.put(k, v);
        });
        return out;
    }
    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
