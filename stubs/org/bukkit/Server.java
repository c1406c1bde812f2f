// Stand-in for the Bukkit server API (org.bukkit): the running server: players, worlds, plug-ins, commands, scheduler ticks and the output stream every record is printed to, for building and running the plug-in without a Minecraft server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.TickScheduler;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final TickScheduler scheduler = new TickScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new ConcurrentHashMap<>();
    private final Messenger messenger = new Messenger();
    private final Thread mainThread = Thread.currentThread();

    /** host: a server printing to out, with one world "world" whose stone floor is at y 64; it becomes Bukkit's server. */
    public Server(PrintStream out) {
        this.out = out;
        World w = new World("world");
        w.floorY = 64;
        worlds.add(w);
        Bukkit.setServer(this);
    }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "StandIn (MC: 1.21)"; }
    public boolean getOnlineMode() { return true; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Messenger getMessenger() { return messenger; }
    public BanList getBanList(BanList.Type type) { return banLists.computeIfAbsent(type, t -> new BanList()); }
    /** True on the thread that created the server (the one that runs ticks and input lines). */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }
    public Player getPlayer(String name) { for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p; return null; }
    public Player getPlayerExact(String name) { return getPlayer(name); }
    public Player getPlayer(UUID id) { for (Player p : players) if (p.getUniqueId().equals(id)) return p; return null; }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            @Override public boolean equals(Object o) { return o instanceof OfflinePlayer op && op.getUniqueId().equals(id); }
            @Override public int hashCode() { return id.hashCode(); }
        };
    }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots");
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    /** host: puts a player online (into its location's world); the caller fires PlayerJoinEvent. */
    public void addPlayer(Player p) {
        players.add(p);
        p.setOnline(true);
        p.getWorld().addEntity(p);
    }
    /** host: a player leaves: PlayerQuitEvent, then offline and out of the world. */
    public void quit(Player p) {
        if (!players.contains(p)) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p);
        p.setOnline(false);
        p.closeInventory();
        p.getWorld().removeEntity(p);
    }

    /** host: registers a plug-in command under its name and aliases (lower case). */
    public void registerCommand(PluginCommand c) {
        commands.put(c.getName().toLowerCase(), c);
        for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(), c);
    }
    public PluginCommand getPluginCommand(String name) {
        String n = name.toLowerCase();
        return commands.get(n.contains(":") ? n.substring(n.indexOf(':') + 1) : n);
    }
    private static String[] split(String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        return l.split(" ", -1);
    }
    /** Runs "label args..." (a leading '/' is ignored) through the command's executor, or the server's own kick; false, and the sender told so, when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = split(commandLine.trim());
        PluginCommand c = getPluginCommand(parts[0]);
        if (c == null && parts[0].equalsIgnoreCase("kick") && sender.hasPermission("minecraft.command.kick")) return kick(sender, parts);
        if (c == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try {
            c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logError("Unhandled exception executing command '" + parts[0] + "' in plugin " + c.getPlugin().getName(), e);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }
    /** The server's kick command: "kick <player> [reason]" kicks the player and tells the sender. */
    private boolean kick(CommandSender sender, String[] parts) {
        Player p = parts.length > 1 ? getPlayerExact(parts[1]) : null;
        if (p == null) { sender.sendMessage("No player was found"); return true; }
        String reason = parts.length > 2 ? String.join(" ", Arrays.copyOfRange(parts, 2, parts.length)) : "Kicked by an operator";
        p.kickPlayer(reason);
        sender.sendMessage("Kicked " + p.getName() + ": " + reason);
        return true;
    }
    /** host: the completions for a partly typed line ("/label arg arg"; a trailing space starts a new empty argument); null for an unknown command. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = split(line);
        PluginCommand c = getPluginCommand(parts[0]);
        return c == null ? null : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** host: one server tick: living entities' effects count down and primed TNT's fuse burns, then due tasks run. */
    public void tick() {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e instanceof LivingEntity l) l.tick(); else if (e instanceof TNTPrimed t && t.isValid()) t.tick();
        scheduler.tick();
    }

    public void print(String line) { synchronized (out) { out.println(line); out.flush(); } }
    public void logError(String message, Throwable e) {
        synchronized (out) { out.println("[SEVERE] " + message); if (e != null) e.printStackTrace(out); out.flush(); }
    }
}
