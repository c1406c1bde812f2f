// Stand-in for the Bukkit server API (org.bukkit.command): a named command with aliases, usage and permission, for building and running the plug-in without a Minecraft server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage, permission, permissionMessage;

    protected Command(String name) { this.name = name; this.usage = "/" + name; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u; return this; }
    public void setPermission(String p) { permission = p; }
    public Command setPermissionMessage(String m) { permissionMessage = m; return this; }

    /** True when the sender may run it; otherwise tells them so. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        sender.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "\u00A7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
}
