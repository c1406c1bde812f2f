// Stand-in for the Bukkit server API (org.bukkit.plugin): the contents of plugin.yml (name, version, main class, commands, ...), for building and running the plug-in without a Minecraft server.
package org.bukkit.plugin;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object o = new Yaml().load(stream);
        map = o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }
    public PluginDescriptionFile(String name, String version, String main) {
        map = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    private String str(String key) { Object v = map.get(key); return v == null ? null : v.toString(); }
    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    /** Command name -> its properties (aliases, description, usage, permission, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = map.get("commands");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return out;
    }
    /** host: permission name -> its default (true, false, op, ...), "op" when none is given. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> out = new LinkedHashMap<>();
        if (map.get("permissions") instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(k.toString(), String.valueOf(v instanceof Map<?, ?> p && p.get("default") != null ? p.get("default") : "op")));
        return out;
    }
}
