/*
 * Collects the latest violation level reported by each named check for a player and decides
 * whether those levels together justify a flag. recordFlag first drops players idle for over two
 * minutes, then stores the flag in that player's PlayerFlagData. Once three distinct checks have
 * reported, it computes a weighted average level and a consistency score. The outcome is a
 * ConsensusResult that is flagged, not reached (the player's flags are cleared), or insufficient
 * data. Player data lives in concurrent maps, and removePlayer lets callers drop it explicitly.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Flag Consensus System
 *
 * Combines the flags of several checks per player and only reports a flag once
 * they agree.
 *
 * - Needs flags from 3+ checks before deciding
 * - Flags when the violation levels are consistent (>= 60%) and their weighted average is >= 0.7
 * - Clears a player's flags when consistency drops below 30%
 * - Weights flags by check
 * - Player data not updated for over 2 minutes is evicted when the next flag is recorded
 */
public final class FlagConsensus {
    /**
     * An entry is created on a player's first flag and removed only by removePlayer or by the
     * stale sweep in recordFlag.
     */
    private final Map<UUID, PlayerFlagData> playerData;
    /**
     * A check name missing from this map is weighted 1.0 in weightedConfidence.
     */
    private final Map<String, Double> checkWeights;

    /**
     * This is compared with the number of distinct check names stored, not with how many flags
     * were recorded.
     */
    private static final double MIN_FLAGS = 3.0;
    private static final double CONSENSUS_THRESHOLD = 0.60;

    public FlagConsensus() {
        this.playerData = new ConcurrentHashMap<>();
        this.checkWeights = new ConcurrentHashMap<>();

        checkWeights.put("Killaura", 1.0);
        checkWeights.put("Reach", 0.8);
        checkWeights.put("Velocity", 0.9);
        checkWeights.put("Fly", 1.0);
        checkWeights.put("Speed", 0.9);
        checkWeights.put("AimAssist", 0.7);
    }


    public final ConsensusResult recordFlag(Player player, String checkName, double violationLevel, String reason) {
        // The sweep runs over all players on every call, so players who never flag again are
        // removed only when someone else records a flag.
        evictStale();
        UUID uuid = player.getUniqueId();
        PlayerFlagData data = playerData.computeIfAbsent(uuid, k -> new PlayerFlagData());
        // A second flag from the same check replaces the first, so repeated flags from one check
        // never reach the three-flag minimum.
        data.addFlag(checkName, violationLevel, reason);

        if (data.flagCount() < MIN_FLAGS) {
            return ConsensusResult.insufficientData();
        }

        // For example, Killaura 0.8, Reach 0.6 and AimAssist 0.9 give (0.8 + 0.48 + 0.63) / 2.5 =
        // 0.764. Their mean is 0.767 and their standard deviation is 0.125, so consistency is
        // about 0.84. Both thresholds are met and the result is flagged.
        double consensusConfidence = weightedConfidence(data);
        double consistency = consistency(data);

        if (consistency >= CONSENSUS_THRESHOLD && consensusConfidence >= .7) {
            // Stored flags are kept after a flagged result, so any later flag that keeps both
            // scores above their thresholds is flagged again.
            return ConsensusResult.flaggedResult(consensusConfidence, consistency, data.getReason());
        }

        // Widely spread levels discard the player's history, and the next decision again needs
        // three fresh checks.
        if (consistency < .3) {
            data.reset();
            return ConsensusResult.consensusNotReached();
        }

        // A consistency from 0.3 up to 0.6, or a low weighted average, keeps the stored flags and
        // waits for more.
        return ConsensusResult.insufficientData();
    }

    // Weighted average of the violation levels, using each check's weight (default 1.0)
    private double weightedConfidence(PlayerFlagData data) {
        double totalWeight = 0.0;
        double weightedSum = 0.0;
        for (Map.Entry<String, Double> entry : data.getFlags().entrySet()) {
            double level = entry.getValue();
            double weight = checkWeights.getOrDefault(entry.getKey(), 1.0);
            weightedSum += level * weight;
            totalWeight += weight;
        }
        if (totalWeight > 0.0) {
            return weightedSum / totalWeight;
        }
        return 0.0;
    }

    // 1.0 for identical levels, lower as the standard deviation grows relative to the mean
    private static double consistency(PlayerFlagData data) {
        if (data.getFlags().isEmpty()) {
            return 0.0;
        }
        double mean = data.getFlags().values().stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double stdDev = Math.sqrt(data.getFlags().values().stream()
                .mapToDouble(level -> Math.pow(level - mean, 2.0)).average().orElse(0.0));
        // Near-identical levels count as fully consistent. In other cases the 0.001 added to the
        // mean keeps the division finite when all levels are zero, and the result is clamped at 0.
        if (stdDev < 0.01) {
            return 1.0;
        }
        return Math.max(0.0, 1.0 - stdDev / (mean + 0.001));
    }

    public final void removePlayer(UUID uuid) {
        playerData.remove(uuid);
    }

    private void evictStale() {
        long now = System.currentTimeMillis();
        // 120000ms is two minutes since the last addFlag or reset.
        playerData.entrySet().removeIf(entry -> now - entry.getValue().getLastUpdate() > 120000);
    }

    /**
     * Holds, per check name, the latest level and reason for one player, plus the time of the last
     * change, which drives eviction.
     */
    public static final class PlayerFlagData {
        final Map<String, Double> flags;
        final Map<String, String> reasons;
        volatile long lastUpdate;

        public PlayerFlagData() {
            this.flags = new ConcurrentHashMap<>();
            this.reasons = new ConcurrentHashMap<>();
            this.lastUpdate = System.currentTimeMillis();
        }

        private void addFlag(String checkName, double violationLevel, String reason) {
            flags.put(checkName, violationLevel);
            reasons.put(checkName, reason);
            lastUpdate = System.currentTimeMillis();
        }

        public final Map<String, Double> getFlags() {
            // Each call returns a new HashMap, so callers iterate a snapshot rather than the live
            // concurrent map.
            return new HashMap<>(flags);
        }

        private int flagCount() {
            return flags.size();
        }

        private String getReason() {
            if (reasons.isEmpty()) return "unknown";
            // ConcurrentHashMap has no defined order, so the reason reported is that of whichever
            // check the iterator yields first.
            return reasons.values().iterator().next();
        }

        private long getLastUpdate() {
            return lastUpdate;
        }

        private void reset() {
            flags.clear();
            reasons.clear();
            lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * The flagged field and the reason are what callers outside this class can read. Score and
     * consensus are zero in both non-flagged outcomes.
     */
    public static final class ConsensusResult {
        public final boolean flagged;
        private final double score;
        private final double consensus;
        public final String reason;

        public ConsensusResult(boolean flagged, double score, double consensus, String reason) {
            this.flagged = flagged;
            this.score = score;
            this.consensus = consensus;
            this.reason = reason;
        }

        private static ConsensusResult flaggedResult(double score, double consensus, String reason) {
            return new ConsensusResult(true, score, consensus, reason);
        }

        private static ConsensusResult consensusNotReached() {
            return new ConsensusResult(false, 0, 0, "consensus not reached");
        }

        public static ConsensusResult insufficientData() {
            return new ConsensusResult(false, 0, 0, "insufficient data");
        }

        private boolean isFlagged() {
            return flagged;
        }

        private double getScore() {
            return score;
        }

        private double getConsensus() {
            return consensus;
        }

        private String getReason() {
            return reason;
        }
    }
}
