/*
 * Keeps per-player rolling histories of named numeric samples and flags both outliers and strongly
 * correlated sample streams. recordSample adds a value and, once there are 30 samples, scores it
 * by z-score. It counts outliers per type and alerts after more than 25 of them, at most once per
 * 30 s per type. Whenever a type's list length is a multiple of ten and the player has three or
 * more types, checkCorrelations compares each pair of equally long histories. It alerts when the
 * absolute correlation exceeds 0.95, at most once per 60 s per pair.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class StatisticalDetector {
    private final ConcurrentHashMap<UUID, Profile> profiles;
    private final Main plugin;
    
    public StatisticalDetector(Main plugin) {
        this.plugin = plugin;
        this.profiles = new ConcurrentHashMap<UUID, Profile>();
    }
    
    public final void recordSample(Player player, String type, double value) {
        // With statistics disabled, nothing is recorded or scored.
        if (!this.plugin.statisticsEnabled) {
            return;
        }
        UUID uuid = player.getUniqueId();
        Profile data = this.profiles.computeIfAbsent(uuid, k -> new Profile());
        List<Double> samples = data.samples.computeIfAbsent(type, k -> new ArrayList<Double>());
        samples.add(value);
        // This rolling window drops the oldest sample, so a list never holds more than 100. Once
        // full, its length stays 100, which makes the later multiple-of-ten test true on every
        // call.
        if (samples.size() > 100) {
            samples.remove(0);
        }
        if (samples.size() >= 30) {
            double mean = samples.stream().mapToDouble(v -> v).average().orElse(0.0);
            // This is the population standard deviation, dividing by n, and the new value is
            // already included in both the mean and the deviation.
            double std = Math.sqrt(samples.stream().mapToDouble(v -> Math.pow(v - mean, 2.0)).average().orElse(0.0));
            // z-score of the newest sample against the recorded history
            double zScore = Math.abs((value - mean) / (std + 0.001));
            // The 0.001 keeps the division finite for a constant history. Example: with a standard
            // deviation of 0.1, a value about 1.0 or more from the mean scores near 10.
            if (zScore > 10.0) {
                data.violations.compute(type, (k, v) -> v == null ? 1 : v + 1);
                // The 26th outlier triggers. The counter is reset to 0 whether or not an alert
                // went out, so a throttled alert is dropped, not deferred.
                if (data.violations.get(type) > 25) {
                    long now = System.currentTimeMillis();
                    long lastAlert = data.lastAlerts.getOrDefault(type, 0L);
                    if (now - lastAlert > 30000L) {
                        if (this.plugin.getPlayerData(player) != null) {
                            this.plugin.flag(player, "StatisticalAnomaly", String.format("Anomaly in %s (z=%.2f)", type, zScore), null);
                        }
                        // Set even when getPlayerData returns null, so the 30 s throttle applies
                        // regardless.
                        data.lastAlerts.put(type, now);
                    }
                    data.violations.put(type, 0);
                }
            }
        }
        // data.samples.size() is the number of sample types, not the sample count.
        if (data.samples.size() >= 3 && samples.size() % 10 == 0) {
            this.checkCorrelations(player);
        }
    }
    
    private void checkCorrelations(Player player) {
        UUID uuid = player.getUniqueId();
        Profile data = this.profiles.get(uuid);
        if (data == null || data.samples.size() < 3) {
            return;
        }
        // The keys come in HashMap order, which decides which type is named first in each pair and
        // its alert key.
        String[] types = data.samples.keySet().toArray(new String[0]);
        for (int i = 0; i < types.length; ++i) {
            for (int j = i + 1; j < types.length; ++j) {
                List<Double> s1 = data.samples.get(types[i]);
                List<Double> s2 = data.samples.get(types[j]);
                // Lists of different lengths, or with fewer than 10 samples, get 0 and can never
                // alert.
                double corr = (s1.size() == s2.size() && s1.size() >= 10) ? StatisticalDetector.correlation(s1, s2) : 0.0;
                if (Math.abs(corr) > 0.95) {
                    String key = "corr_" + types[i] + "_" + types[j];
                    long now = System.currentTimeMillis();
                    long lastAlert = data.lastAlerts.getOrDefault(key, 0L);
                    if (now - lastAlert > 60000L) {
                        if (this.plugin.getPlayerData(player) != null) {
                            this.plugin.flag(player, "StatisticalAnomaly", String.format("Suspicious correlation between %s and %s (%.2f)", types[i], types[j], corr), null);
                        }
                        data.lastAlerts.put(key, now);
                    }
                }
            }
        }
    }
    
    // Pearson correlation of two equally sized sample lists
    private static double correlation(List<Double> x, List<Double> y) {
        if (x.size() != y.size() || x.size() < 10) {
            return 0.0;
        }
        double meanX = x.stream().mapToDouble(v -> v).average().orElse(0.0);
        double meanY = y.stream().mapToDouble(v -> v).average().orElse(0.0);
        double num = 0.0;
        double denX = 0.0;
        double denY = 0.0;
        for (int i = 0; i < x.size(); ++i) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            num += dx * dy;
            denX += dx * dx;
            denY += dy * dy;
        }
        // The 0.001 prevents division by zero when a list is constant; the numerator is then 0
        // too, so the result is 0.
        return num / Math.sqrt(denX * denY + 0.001);
    }
    
    /**
     * Discards all samples, counts and throttle times for the player.
     */
    private void removeProfile(UUID uuid) {
        this.profiles.remove(uuid);
    }
    
    /**
     * Holds per type the samples, the outlier counts, and the last alert times, which are keyed by
     * type or by "corr_" plus a pair of type names.
     */
    static final class Profile {
        Map<String, List<Double>> samples = new HashMap<String, List<Double>>();
        Map<String, Integer> violations = new HashMap<String, Integer>();
        Map<String, Long> lastAlerts = new HashMap<String, Long>();
    }
}
