// Stand-in for the Bukkit server API (org.bukkit.scheduler): a scheduled task, for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;


public interface BukkitTask {
    void cancel();
}
