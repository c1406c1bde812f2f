// Stand-in for the Bukkit server API (org.bukkit.scheduler): the scheduler behind Bukkit.getScheduler(); tasks (sync and "async" alike) run on the thread that calls tick(), for building and running the plug-in without a Minecraft server.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class TickScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner; final Runnable body; final long period;
        volatile long nextRun; volatile boolean cancelled;
        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner; this.body = body; this.period = period; this.nextRun = currentTick + Math.max(0, delay);
        }
        public void cancel() { cancelled = true; tasks.remove(this); }
    }

    private final Server server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public TickScheduler(Server server) { this.server = server; }

    private BukkitTask add(Plugin p, Runnable r, long delay, long period) { Task t = new Task(p, r, delay, period); tasks.add(t); return t; }
    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period)); }
    public void runTaskTimer(Plugin p, Consumer<BukkitTask> c, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        self[0] = add(p, () -> c.accept(self[0]), delay, Math.max(1, period));
    }
    public void cancelTasks(Plugin p) { for (Task t : tasks) if (t.owner == p) t.cancel(); }

    /** host: advances one tick and runs every due task in scheduling order; a task's exception is logged and does not stop the others. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period; else tasks.remove(t);
            try { t.body.run(); }
            catch (Throwable e) { server.logError("Task #" + t.id + " for " + (t.owner == null ? "the server" : t.owner.getName()) + " generated an exception", e); }
        }
    }
}
