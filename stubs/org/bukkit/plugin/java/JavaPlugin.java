// Stand-in for the Bukkit server API (org.bukkit.plugin.java): the base of a plug-in's main class: data folder, config.yml (defaults from the jar's resource), logger, commands and enable state, for building and running the plug-in without a Minecraft server.
package org.bukkit.plugin.java;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Unlike Bukkit, whose JavaPlugin constructor throws unless a plug-in class loader loaded the
 * class, this one can be created directly (even anonymously), and its server, description and
 * folders come only from initialize.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private FileConfiguration config;
    private Logger logger;
    private boolean enabled;

    /** host: what the server sets before onLoad (a real server passes these through its class loader). */
    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String msg = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + " ";
                if (r.getThrown() != null) server.logError("[" + getName() + "] " + level + msg, r.getThrown());
                else server.print("[" + getName() + "] " + level + msg);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    /** Calls onEnable / onDisable when the state changes (public here so the stand-in server can call it). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream def = getResource("config.yml");
        if (def != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
    }
    public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }
    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // An existing file is kept silently here, where Bukkit logs a warning that it already
            // exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e); }
    }
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    /** The plug-in's command of that name or alias (declared in plugin.yml), or null. */
    public PluginCommand getCommand(String name) {
        // Only the exact name is looked up, where Bukkit also lower-cases it and then tries it
        // prefixed with the plug-in's name and a colon.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /**
     * Bukkit takes the plug-in from the class's own plug-in class loader; this scans the loaded
     * plug-ins for the first instance of clazz and throws the static-initializer message whenever
     * none is found.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        if (Bukkit.getServer() != null)
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) if (clazz.isInstance(p)) return clazz.cast(p);
        throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
    }
    @Override public String toString() { return description == null ? getClass().getSimpleName() : description.getFullName(); }
}
