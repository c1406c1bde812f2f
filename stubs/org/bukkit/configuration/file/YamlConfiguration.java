// Stand-in for the Bukkit server API (org.bukkit.configuration.file): a configuration parsed from and written as YAML (SnakeYAML), for building and running the plug-in without a Minecraft server.
package org.bukkit.configuration.file;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * Turns the section tree into SnakeYAML text and back, writing the header as '#' lines.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() { return options; }
    void copyDefaultsFlag(boolean v) { copyDefaults = v; }

    @Override public String saveToString() {
        Map<String, Object> values = toMap();
        StringBuilder sb = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            sb.append('\n');
        }
        if (values.isEmpty()) return sb.toString();
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        return sb.append(new Yaml(o).dump(values)).toString();
    }
    @Override public void loadFromString(String contents) {
        map.clear();
        Object data = new Yaml().load(contents);
        if (data == null) return;
        // Bukkit raises a checked InvalidConfigurationException for bad YAML or a non-map top
        // level; this stub throws IllegalArgumentException or SnakeYAML's own exception, and reads
        // no header back.
        if (!(data instanceof Map<?, ?> m)) throw new IllegalArgumentException("Top level is not a Map.");
        m.forEach((k, v) -> {
            if (v instanceof Map<?, ?> sub) createSection(k.toString(), sub); else set(k.toString(), v);
        });
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration (the error is logged, as Bukkit does). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(file); }
        catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) { }
        catch (IOException | RuntimeException e) { log("Cannot load " + file, e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); }
        catch (IOException | RuntimeException e) { log("Cannot load configuration from stream", e); }
        return c;
    }
    private static void log(String msg, Throwable e) {
        if (Bukkit.getServer() != null) Bukkit.getServer().logError(msg, e); else e.printStackTrace();
    }
}
