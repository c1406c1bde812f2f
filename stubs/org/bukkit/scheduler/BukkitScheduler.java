// Stand-in for the Bukkit server API (org.bukkit.scheduler): schedules work on server ticks, for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.function.Consumer;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
