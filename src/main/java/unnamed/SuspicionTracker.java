package unnamed;

import com.alpha.alphaac.Main;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;

/**
 * Tracks per-player suspicion state, using PlayerData's risk score for extra context.
 */
public final class SuspicionTracker {

    private final ConcurrentHashMap<UUID, PlayerStats> stats;
    private final Main plugin;

    public SuspicionTracker(Main plugin) {
        this.plugin = plugin;
        this.stats = new ConcurrentHashMap<>();
    }

    private boolean registerSuspicion(Player player, double amount) {
        UUID playerId = player.getUniqueId();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return false;

        PlayerStats st = stats.computeIfAbsent(playerId, k -> new PlayerStats());

        // High-risk players: weak signals return true without being counted
        if (data.riskScore > 0.8 && amount < 0.7) {
            return true;
        }

        // Players with fewer than 3 flags: weak signals are not counted
        if (st.getFlags() < 3 && amount < 0.6) {
            return true;
        }

        st.addSuspicion(amount);

        return false;
    }

    private void recordClean(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerStats st = stats.computeIfAbsent(playerId, k -> new PlayerStats());
        st.addCleanSample();
    }

    private void forget(UUID playerId) {
        stats.remove(playerId);
    }

    /**
     * Per-player suspicion stats.
     */
    static final class PlayerStats {
        final AtomicInteger events = new AtomicInteger();
        final AtomicInteger flags = new AtomicInteger();
        final AtomicInteger cleanSamples = new AtomicInteger();
        volatile double score = 0.5;

        private void addSuspicion(double amount) {
            events.incrementAndGet();
            flags.incrementAndGet();
            // Suspicion lowers the score in proportion to the amount
            score = Math.max(0.0, score - amount * 0.1);
        }

        private void addCleanSample() {
            events.incrementAndGet();
            cleanSamples.incrementAndGet();
            // Slow recovery from suspicion
            score = Math.min(1.0, score + 0.01);
        }

        private int getFlags() {
            return flags.get();
        }

        private double getScore() {
            return score;
        }
    }
}
