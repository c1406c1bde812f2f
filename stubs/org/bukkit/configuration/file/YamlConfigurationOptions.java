// Stand-in for the Bukkit server API (org.bukkit.configuration.file): a YAML configuration's header and copy-defaults switch, for building and running the plug-in without a Minecraft server.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;
    private String header;

    YamlConfigurationOptions(YamlConfiguration config) { this.config = config; }
    public String header() { return header; }
    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean value) { config.copyDefaultsFlag(value); return this; }
}
