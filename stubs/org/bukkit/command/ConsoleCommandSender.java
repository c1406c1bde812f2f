// Stand-in for the Bukkit server API (org.bukkit.command): the server console, which has every permission and prints what it is sent as "[CONSOLE] ...", for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

import org.bukkit.Server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    /** host: every message the console was sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) { this.server = server; }
    @Override public void sendMessage(String message) { received.add(message); server.print("[CONSOLE] " + message); }
    @Override public boolean hasPermission(String permission) { return true; }
}
