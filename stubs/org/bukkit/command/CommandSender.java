// Stand-in for the Bukkit server API (org.bukkit.command): whoever runs a command (player or console), for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
