// Stand-in for the Bukkit server API (org.bukkit.command): a plug-in's command, run through its executor (the plug-in itself by default) and tab completer, for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor != null ? executor : owner instanceof CommandExecutor e ? e : null; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a false result sends the usage line. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) return false;
        CommandExecutor ex = getExecutor();
        boolean ok = ex != null && ex.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
    /** The completer's list; without one (or when it returns null) the online player names matching the last argument. */
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer != null ? completer : owner instanceof TabCompleter t ? t : null;
        List<String> out = tc == null ? null : tc.onTabComplete(sender, this, alias, args);
        if (out != null) return out;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        return names;
    }
}
