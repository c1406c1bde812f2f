// Stand-in for the Bukkit server API (org.bukkit.scheduler): a Runnable that schedules itself, for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskLater(Plugin p, long delay) { return Bukkit.getScheduler().runTaskLater(p, this, delay); }
}
