// Stand-in for the Bukkit server API (org.bukkit.scheduler): a Runnable that schedules and cancels itself, for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    private BukkitTask set(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        return task = t;
    }
    public BukkitTask runTask(Plugin p) { return set(Bukkit.getScheduler().runTask(p, this)); }
    public BukkitTask runTaskLater(Plugin p, long delay) { return set(Bukkit.getScheduler().runTaskLater(p, this, delay)); }
    public BukkitTask runTaskTimer(Plugin p, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimer(p, this, delay, period)); }
    public BukkitTask runTaskAsynchronously(Plugin p) { return set(Bukkit.getScheduler().runTaskAsynchronously(p, this)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimerAsynchronously(p, this, delay, period)); }
    public boolean isCancelled() { return task != null && task.isCancelled(); }
    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
    public int getTaskId() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.getTaskId();
    }
}
