package unnamed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Per-player, per-check alert buffer that sits in front of a flag. Each evaluate adds the check's
 * overflow to a score that halves every DECAY_HALF_LIFE_MS; the alert stays suppressed until the
 * score reaches THRESHOLD, so one marginal overflow is held back while a large one, or a run of
 * small ones close together, gets through. reset clears the score once the check passes again.
 */
public final class BlockTracker {

    /** Score an overflow must build up before an alert is let through. */
    private static final double THRESHOLD = 0.3;
    /** Time in which an idle score falls to half. */
    private static final double DECAY_HALF_LIFE_MS = 10_000.0;

    private final Map<UUID, Map<String, Entry>> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        double score;
        long lastMs;
    }

    /**
     * The outcome of one evaluate: suppressed when the alert should be held back, and factor, the
     * accumulated score as a multiple of the threshold (1.0 or more once the alert gets through).
     */
    public static final class SimulationResult {
        public final boolean suppressed;
        public final double factor;

        SimulationResult(boolean suppressed, double factor) {
            this.suppressed = suppressed;
            this.factor = factor;
        }
    }

    /**
     * Adds value (the amount by which the check was exceeded; negative values count as zero) to
     * the player's decayed score for check. detail only describes the overflow to callers and is
     * not stored.
     */
    public SimulationResult evaluate(Player player, String check, double value, String detail) {
        Entry e = entries.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(check, k -> new Entry());
        long now = System.currentTimeMillis();
        synchronized (e) {
            if (e.lastMs != 0L) {
                e.score *= Math.pow(0.5, Math.max(0L, now - e.lastMs) / DECAY_HALF_LIFE_MS);
            }
            e.score += Math.max(0.0, value);
            e.lastMs = now;
            double factor = e.score / THRESHOLD;
            return new SimulationResult(factor < 1.0, factor);
        }
    }

    /** Clears the player's score for check, so the next overflow starts from zero. */
    public void reset(Player player, String check) {
        Map<String, Entry> perCheck = entries.get(player.getUniqueId());
        if (perCheck != null) {
            perCheck.remove(check);
        }
    }
}
