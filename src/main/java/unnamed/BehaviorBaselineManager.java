/*
 * Learns each player's usual click rate, rotation, movement spread and accuracy, and flags values
 * that sit far from them. Joining opens an empty SessionSamples. recordClick and recordAccuracy
 * add samples and test each value by z-score against the player's stored BaselineSnapshot. A
 * session is folded into the snapshot by mergeSession when the player quits and by a timer every
 * minute, and each merge is written to behavioral_baseline.yml, which the constructor reads at
 * start. Deviations raise a per-metric buffer on PlayerData, and once that buffer passes 5 the
 * player is flagged as ProfileShift.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Behavioral Baseline Manager
 * Learns normal player behavior patterns and detects deviations.
 * Stores baseline samples in behavioral_baseline.yml for persistence.
 *
 * Patterns learned:
 * - Average CPS (clicks per second)
 * - Average rotation
 * - Variance of movement samples
 * - Average accuracy
 * - Variance of each metric (for z-score anomaly detection)
 *
 * When the z-score exceeds 3.0 repeatedly, a ProfileShift flag is raised.
 */
public final class BehaviorBaselineManager {

    private final Main plugin;

    // Per-player baseline data
    private final Map<UUID, BaselineSnapshot> baselines;
    /**
     * Keyed by player UUID. An entry exists only between onPlayerJoin and onPlayerQuit, and the
     * record methods do nothing for a player who has none.
     */
    public final Map<UUID, SessionSamples> sessions;

    // File-based persistence
    private final File baselineFile;
    /**
     * Set by loadBaselines from the file and reused by every saveBaseline, which saves the whole
     * configuration back to the same file.
     */
    private FileConfiguration config;

    // Configuration
    private static final double ZSCORE_THRESHOLD = 3.0;
    /**
     * Serves two gates: a session needs this many cps or yaw samples before it is merged, and a
     * snapshot needs this sampleCount before deviation checks run on it.
     */
    private static final int MIN_SAMPLES = 10;
    private static final long SAVE_INTERVAL_MS = 60_000L; // save every 1 minute

    public BehaviorBaselineManager(final Main plugin) {
        this.plugin = plugin;
        this.baselines = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        this.baselineFile = new File(plugin.getDataFolder(), "behavioral_baseline.yml");
        this.loadBaselines();
        this.scheduleSaves();
    }

    /**
     * Record a click event for behavioral learning.
     */
    public final void recordClick(final Player player, final int cps) {
        // The sample is stored even when the player has no baseline yet. In that case
        // checkDeviation returns at once, so early sessions only build the baseline.
        SessionSamples session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addClick(cps);
            // The check reads only the stored snapshot, so this new sample affects the baseline
            // after the next merge, not the current test.
            checkDeviation(player, "cps", cps);
        }
    }

    /**
     * Record a rotation event for behavioral learning.
     */
    private void recordRotation(final Player player, final float yaw, final float pitch) {
        SessionSamples session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addRotation(yaw, pitch);
        }
    }

    /**
     * Record a movement event for behavioral learning.
     */
    private void recordMovement(final Player player, final double distance) {
        SessionSamples session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addMovement(distance);
        }
    }

    /**
     * Record accuracy for learning.
     */
    public final void recordAccuracy(final Player player, final double accuracy) {
        SessionSamples session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addAccuracy(accuracy);
            checkDeviation(player, "accuracy", accuracy);
        }
    }

    /**
     * Check if current behavior deviates significantly from baseline.
     */
    public final void checkDeviation(final Player player, final String metric, final double value) {
        UUID uuid = player.getUniqueId();
        BaselineSnapshot baseline = baselines.get(uuid);

        // No check runs without a snapshot of at least 10 samples, so a player with no merged
        // history is never flagged here.
        if (baseline == null || !baseline.isReliable()) return;

        PlayerData d = plugin.getPlayerData(player);
        // Exempt or bypassing players neither build the buffer nor get flagged.
        if (d == null || d.exempt || d.hasBypass()) return;

        double zScore = zScore(value, baseline, metric);

        // Example: avgCps 6 with cpsVariance 4 gives a standard deviation of 2. A reading of 13
        // then gives z = 7 / 2 = 3.5, which is over 3.0, so 1 is added to the buffer
        // "ProfileShift_cps".
        if (zScore > ZSCORE_THRESHOLD) {
            final String flag = "ProfileShift_" + metric;
            d.increaseBuffer(flag, 1.0);

            // Each metric has its own buffer, so cps and accuracy deviations do not add up. After
            // a flag the buffer is lowered by 2 rather than cleared, so continued deviations can
            // flag again after fewer readings.
            if (d.getBuffer(flag) > 5.0) {
                double avg = baselineValue(baseline, metric);
                plugin.flag(player, "ProfileShift",
                        String.format("suspected behavior change: %s (current=%.1f baseline=%.1f z=%.1f)", metric, value, avg, zScore), null);
                d.decreaseBuffer(flag, 2.0);
            }
        }
    }

    /**
     * Calculate z-score: |observed - baseline.mean| / baseline.stdDev
     */
    private static double zScore(final double observed, final BaselineSnapshot baseline, final String metric) {
        // A metric other than cps, rotation or accuracy gets mean 0 and deviation 1, so its
        // z-score is just the absolute value.
        double mean = baselineValue(baseline, metric);
        double stdDev = baselineDeviation(baseline, metric);
        // The floor prevents division by zero when every sample was identical. Then z =
        // |difference| / 0.001, so any change above 0.003 passes the 3.0 threshold.
        if (stdDev < 0.001) stdDev = 0.001;
        return Math.abs(observed - mean) / stdDev;
    }

    private static double baselineValue(final BaselineSnapshot baseline, final String metric) {
        switch (metric) {
            case "cps": return baseline.avgCps;
            case "rotation": return baseline.avgRotation;
            case "accuracy": return baseline.avgAccuracy;
            default: return 0.0;
        }
    }

    private static double baselineDeviation(final BaselineSnapshot baseline, final String metric) {
        switch (metric) {
            // Snapshots store variances, so the square root turns them into the standard deviation
            // the z-score divides by.
            case "cps": return Math.sqrt(baseline.cpsVariance);
            case "rotation": return Math.sqrt(baseline.rotationVariance);
            case "accuracy": return Math.sqrt(baseline.accuracyVariance);
            default: return 1.0;
        }
    }

    /**
     * Merge session samples into the player's long-term baseline.
     */
    private void mergeSession(final UUID uuid, final SessionSamples session) {
        // The first merge for a player builds the snapshot from the session alone, and later
        // merges weight the old snapshot and the session by their sample counts. Every merge is
        // saved to disk at once.
        BaselineSnapshot existing = baselines.get(uuid);

        BaselineSnapshot updated;
        if (existing != null) {
            updated = BaselineSnapshot.merge(existing, session);
        } else {
            updated = BaselineSnapshot.fromSamples(session);
        }

        baselines.put(uuid, updated);
        saveBaseline(uuid, updated);
    }

    public final void onPlayerJoin(final Player player) {
        UUID uuid = player.getUniqueId();
        // A join always starts an empty session and replaces any earlier one for the same UUID
        // without merging it.
        sessions.put(uuid, new SessionSamples());

        BaselineSnapshot existing = baselines.get(uuid);
        if (existing != null && existing.isReliable()) {
            plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
        }
    }

    public final void onPlayerQuit(final Player player) {
        UUID uuid = player.getUniqueId();

        // The session is removed before the merge, so later events for this player find no
        // session. A session with fewer than 10 cps and fewer than 10 yaw samples is dropped
        // unmerged.
        SessionSamples session = sessions.remove(uuid);

        if (session != null && session.hasEnoughSamples()) {
            mergeSession(uuid, session);
        }
    }

    private void loadBaselines() {
        // On first start an empty file is created, and loading then finds no keys.
        if (!baselineFile.exists()) {
            try {
                baselineFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create behavioral baseline file");
                return;
            }
        }

        config = YamlConfiguration.loadConfiguration(baselineFile);

        // Top-level keys are expected to be UUIDs, and any key that does not parse is skipped by
        // the catch.
        for (final String uuidStr : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                BaselineSnapshot snapshot = BaselineSnapshot.load(config, uuidStr);
                // A stored entry with fewer than 10 samples is not loaded. That player's next
                // merge then starts over through fromSamples and overwrites the entry.
                if (snapshot.isReliable()) {
                    baselines.put(uuid, snapshot);
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Each field is written under the UUID key, and the whole configuration is saved on the
     * calling thread for every merge. The load step does not read lastUpdate back.
     */
    private void saveBaseline(final UUID uuid, final BaselineSnapshot snapshot) {
        String key = uuid.toString();
        config.set(key + ".avgCps", snapshot.avgCps);
        config.set(key + ".cpsVariance", snapshot.cpsVariance);
        config.set(key + ".avgRotation", snapshot.avgRotation);
        config.set(key + ".rotationVariance", snapshot.rotationVariance);
        config.set(key + ".moveVariance", snapshot.moveVariance);
        config.set(key + ".avgAccuracy", snapshot.avgAccuracy);
        config.set(key + ".accuracyVariance", snapshot.accuracyVariance);
        config.set(key + ".samples", snapshot.sampleCount);
        config.set(key + ".lastUpdate", System.currentTimeMillis());

        try {
            config.save(baselineFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save behavioral baseline");
        }
    }

    private void scheduleSaves() {
        // Auto-save every 60 seconds
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // 1200 ticks is 60 s at 20 ticks per second, and the first run comes after one minute.
            // It runs on the main thread, where the checks add samples and players quit, so the
            // sample lists and the file are never used by two threads at once.
            for (final Map.Entry<UUID, SessionSamples> entry : sessions.entrySet()) {
                // A session below 10 cps and 10 yaw samples is left in place and keeps collecting
                // until a later tick or the player's quit.
                SessionSamples session = entry.getValue();
                if (session.hasEnoughSamples()) {
                    mergeSession(entry.getKey(), session);
                    // A fresh session: the next merge counts only samples taken after this one.
                    entry.setValue(new SessionSamples());
                }
            }
        }, 1200L, 1200L); // every 60 seconds
    }

    private BaselineSnapshot getBaseline(final UUID uuid) {
        return baselines.get(uuid);
    }

    private SessionSamples getSession(final UUID uuid) {
        return sessions.get(uuid);
    }

    private void removeSession(final UUID uuid) {
        SessionSamples session = sessions.remove(uuid);
        if (session != null && session.hasEnoughSamples()) {
            mergeSession(uuid, session);
        }
    }

    // ========== Inner Classes ==========

    public static final class SessionSamples {
        /**
         * Rolling windows: cps, rotation and movement keep the latest 100 samples, and accuracy
         * keeps the latest 50. remove(0) drops the oldest sample.
         */
        final List<Integer> cpsSamples = new ArrayList<>();
        public final List<Double> yawSamples = new ArrayList<>();
        public final List<Double> pitchSamples = new ArrayList<>();
        final List<Double> moveSamples = new ArrayList<>();
        final List<Double> accuracySamples = new ArrayList<>();

        private void addClick(final int cps) {
            cpsSamples.add(cps);
            if (cpsSamples.size() > 100) cpsSamples.remove(0);
        }

        private void addRotation(final float yaw, final float pitch) {
            yawSamples.add((double) yaw);
            pitchSamples.add((double) pitch);
            // Yaw and pitch are added and trimmed together, so the two lists stay the same length
            // and index-aligned.
            if (yawSamples.size() > 100) {
                yawSamples.remove(0);
                pitchSamples.remove(0);
            }
        }

        private void addMovement(final double distance) {
            moveSamples.add(distance);
            if (moveSamples.size() > 100) moveSamples.remove(0);
        }

        private void addAccuracy(final double accuracy) {
            accuracySamples.add(accuracy);
            if (accuracySamples.size() > 50) accuracySamples.remove(0);
        }

        /**
         * Only cps or yaw counts decide this, so movement or accuracy samples alone never make a
         * session mergeable.
         */
        public final boolean hasEnoughSamples() {
            return cpsSamples.size() >= MIN_SAMPLES || yawSamples.size() >= MIN_SAMPLES;
        }

        public final double averageCps() {
            // An empty list yields a default average (6.0 cps, 0 rotation, 0.7 accuracy), and
            // merge weighs that default like real data.
            return cpsSamples.stream().mapToInt(Integer::intValue).average().orElse(6.0);
        }

        public final double cpsVariance() {
            double[] vals = cpsSamples.stream().mapToDouble(Integer::doubleValue).toArray();
            return variance(vals);
        }

        public final double averageRotation() {
            double avgYaw = yawSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            double avgPitch = pitchSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            // Averages the yaw mean and the pitch mean into one number. For example, mean yaw 90
            // and mean pitch 10 give 50.
            return (avgYaw + avgPitch) / 2.0;
        }

        public final double rotationVariance() {
            double[] yawVals = yawSamples.stream().mapToDouble(Double::doubleValue).toArray();
            double yawVar = variance(yawVals);
            double[] pitchVals = pitchSamples.stream().mapToDouble(Double::doubleValue).toArray();
            double pitchVar = variance(pitchVals);
            return (yawVar + pitchVar) / 2.0;
        }

        public final double moveVariance() {
            double[] vals = moveSamples.stream().mapToDouble(Double::doubleValue).toArray();
            return variance(vals);
        }

        public final double averageAccuracy() {
            return accuracySamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.7);
        }

        public final double accuracyVariance() {
            double[] vals = accuracySamples.stream().mapToDouble(Double::doubleValue).toArray();
            return variance(vals);
        }

        /**
         * This total sets the session's weight in merge. Pitch is left out because it mirrors yaw,
         * so the count is at most 100 + 100 + 100 + 50 = 350.
         */
        public final int totalSamples() {
            return cpsSamples.size() + yawSamples.size() + moveSamples.size() + accuracySamples.size();
        }

        /**
         * Population variance, dividing by n. For {4, 6, 8} the mean is 6 and the squared gaps are
         * 4, 0 and 4, giving 8/3 ≈ 2.67. Fewer than two values return 1.0.
         */
        private static double variance(double[] values) {
            if (values.length < 2) return 1.0;
            double avg = Arrays.stream(values).average().orElse(0);
            return Arrays.stream(values).map(v -> Math.pow(v - avg, 2)).average().orElse(1.0);
        }
    }

    public static final class BaselineSnapshot {
        /**
         * All fields are final, so every merge or load builds a new snapshot instead of changing
         * one in place.
         */
        final double avgCps;
        final double cpsVariance;
        final double avgRotation;
        final double rotationVariance;
        final double moveVariance;
        final double avgAccuracy;
        final double accuracyVariance;
        final int sampleCount;

        private BaselineSnapshot(final double avgCps, final double cpsVariance,
                                 final double avgRotation, final double rotationVariance,
                                 final double moveVariance, final double avgAccuracy,
                                 final double accuracyVariance, final int sampleCount) {
            this.avgCps = avgCps;
            this.cpsVariance = cpsVariance;
            this.avgRotation = avgRotation;
            this.rotationVariance = rotationVariance;
            this.moveVariance = moveVariance;
            this.avgAccuracy = avgAccuracy;
            this.accuracyVariance = accuracyVariance;
            this.sampleCount = sampleCount;
        }

        public final boolean isReliable() {
            return sampleCount >= MIN_SAMPLES;
        }

        private double getAvgCps() { return avgCps; }
        private double getCpsVariance() { return cpsVariance; }
        private double getAvgRotation() { return avgRotation; }
        private double getRotationVariance() { return rotationVariance; }
        private double getMoveVariance() { return moveVariance; }
        private double getAvgAccuracy() { return avgAccuracy; }
        private double getAccuracyVariance() { return accuracyVariance; }
        private int getSampleCount() { return sampleCount; }

        public static BaselineSnapshot fromSamples(final SessionSamples session) {
            return new BaselineSnapshot(
                    session.averageCps(),
                    session.cpsVariance(),
                    session.averageRotation(),
                    session.rotationVariance(),
                    session.moveVariance(),
                    session.averageAccuracy(),
                    session.accuracyVariance(),
                    session.totalSamples()
            );
        }

        /**
         * Example: old sampleCount 100 with avgCps 6, plus a session of 50 samples averaging 9,
         * gives a total of 150, weights 2/3 and 1/3, and a new avgCps of 7. Variances are blended
         * the same way. sampleCount only grows while a session adds at most 350, so each new
         * session moves the baseline less.
         */
        public static BaselineSnapshot merge(final BaselineSnapshot old, final SessionSamples session) {
            int totalSamples = old.sampleCount + session.totalSamples();
            double oldWeight = (double) old.sampleCount / totalSamples;
            double newWeight = (double) session.totalSamples() / totalSamples;

            return new BaselineSnapshot(
                    old.avgCps * oldWeight + session.averageCps() * newWeight,
                    old.cpsVariance * oldWeight + session.cpsVariance() * newWeight,
                    old.avgRotation * oldWeight + session.averageRotation() * newWeight,
                    old.rotationVariance * oldWeight + session.rotationVariance() * newWeight,
                    old.moveVariance * oldWeight + session.moveVariance() * newWeight,
                    old.avgAccuracy * oldWeight + session.averageAccuracy() * newWeight,
                    old.accuracyVariance * oldWeight + session.accuracyVariance() * newWeight,
                    totalSamples
            );
        }

        /**
         * Missing fields take defaults. A missing samples field gives 0, which makes the snapshot
         * unreliable, so loadBaselines skips it.
         */
        public static BaselineSnapshot load(final FileConfiguration config, final String key) {
            return new BaselineSnapshot(
                    config.getDouble(key + ".avgCps", 6.0),
                    config.getDouble(key + ".cpsVariance", 4.0),
                    config.getDouble(key + ".avgRotation", 15.0),
                    config.getDouble(key + ".rotationVariance", 25.0),
                    config.getDouble(key + ".moveVariance", 0.1),
                    config.getDouble(key + ".avgAccuracy", 0.7),
                    config.getDouble(key + ".accuracyVariance", 0.05),
                    config.getInt(key + ".samples", 0)
            );
        }
    }
}
