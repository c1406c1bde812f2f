// Stand-in for the Bukkit server API (org.bukkit.command): runs a command, for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
