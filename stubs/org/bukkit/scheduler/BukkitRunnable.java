// Stand-in for the Bukkit server API (org.bukkit.scheduler): a Runnable that schedules and cancels itself, for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(Plugin p, long delay, long period) { return task = Bukkit.getScheduler().runTaskTimer(p, this, delay, period); }
    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
