// Stand-in for the Bukkit server API (org.bukkit): marker for classes holding @EventHandler methods, for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public interface Listener {
}
