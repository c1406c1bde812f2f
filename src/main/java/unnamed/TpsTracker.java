package unnamed;

import com.alpha.alphaac.Main;

import java.util.LinkedList;

import org.bukkit.Bukkit;

/**
 * Tracks server TPS (Ticks Per Second) using a rolling average
 * over the last 20 ticks.
 */
public final class TpsTracker implements Runnable {

    // TPS is computed over this many ticks
    private static final int MAX_SAMPLES = 20;
    private static final long MS_PER_TICK = 50L;

    public final Main plugin;
    private final LinkedList<Double> tickSamples = new LinkedList<>();
    public volatile double tps = 20.0;
    /**
     * The first run measures from construction, so that sample includes any delay before
     * scheduling.
     */
    private long lastTickTime = System.currentTimeMillis();

    public TpsTracker(Main plugin) {
        this.plugin = plugin;
    }

    public void scheduleTick() {
        // Runs on the main thread every tick, starting after one tick.
        Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTickTime;
        lastTickTime = now;

        // E.g. 100 ms between runs gives 10 TPS; runs faster than 50 ms are capped at 20, and a 0
        // ms gap also counts as 20.
        double instantTps = elapsed > 0 ? Math.min(20.0, 1000.0 / elapsed) : 20.0;

        // The lock guards the list; tps is volatile so readers see the latest average without
        // locking.
        synchronized (tickSamples) {
            // Newest first, oldest dropped past 20; until 20 runs have happened the average covers
            // fewer samples.
            tickSamples.addFirst(instantTps);
            if (tickSamples.size() > MAX_SAMPLES)
                tickSamples.removeLast();

            double sum = 0;
            for (double s : tickSamples)
                sum += s;
            tps = sum / tickSamples.size();
        }
    }

    private double getCurrentTps() {
        return tps;
    }

    /**
     * Returns the rolling average TPS (0 - 20).
     * Lower values mean server is under heavy load.
     */
    public double getTps() {
        return tps;
    }

    /**
     * Returns a multiplier for lag compensation.
     * At 19+ TPS: 1.0
     * At 17+ TPS: 1.15
     * At 15+ TPS: 1.35
     * At 12+ TPS: 1.65
     * At 10+ TPS: 2.0
     * Below 10: 2.5
     */
    private double getTpsMultiplier() {
        // Reads the volatile once so every comparison uses the same value.
        double currentTps = tps;
        if (currentTps >= 19.0)
            return 1.0;
        if (currentTps >= 17.0)
            return 1.15;
        if (currentTps >= 15.0)
            return 1.35;
        if (currentTps >= 12.0)
            return 1.65;
        if (currentTps >= 10.0)
            return 2.0;
        return 2.5;
    }

    /**
     * Returns true if the server is considered lagging (TPS below 17).
     */
    private boolean isLagging() {
        return tps < 17.0;
    }
}
