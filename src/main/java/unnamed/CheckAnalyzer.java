/*
 * Decides whether a player's current state (movement mode, vehicle, potion effects, nearby blocks,
 * game mode) should exempt them from a named check, and scores how suspicious a check value is
 * once adjusted for that player's latency. computeSuspicion keeps one PingTracker per player UUID
 * in a concurrent map, adds the current ping to it, then reads the smoothed ping and jitter back
 * out. Click timestamps are turned into intervals and run through entropy,
 * coefficient-of-variation, autocorrelation, periodicity and outlier tests, and any single test
 * that fires marks the pattern as bot-like. removePlayer drops a player's tracker.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class CheckAnalyzer {
    /**
     * One tracker per player, created on first use by computeSuspicion and kept until removePlayer
     * is called.
     */
    private final Map<UUID, PingTracker> players = new ConcurrentHashMap<>();
    /**
     * Weight of the newest sample in the moving average: with a smoothed value of 100 and a new
     * sample of 200, the result is 0.25*200 + 0.75*100 = 125.
     */
    private static final double ALPHA = 0.25;
    /**
     * At 150 ms the sigmoid gives 0.5; at 250 ms the exponent is -1.2, which gives about 0.77.
     */
    private static final double SIGMOID_STEEPNESS = 0.012;
    /**
     * Thresholds for isBotPattern: entropy below 2.2 bits, or lag-1 autocorrelation above 0.82,
     * marks the clicks as suspicious.
     */
    private static final double ENTROPY_LIMIT = 2.2;
    private static final double AUTOCORR_LIMIT = 0.82;
    /**
     * Returns true when the check should run. Each known name returns the negation of its
     * exemption test, and any other name is always checked. Names are matched exactly and
     * case-sensitively, and a null name throws NullPointerException in the string switch.
     */
    public static boolean isChecked( Player player, String checkName) {
        switch (checkName) {
            case "Fly" -> { 
                return !isFlyExempt(player);
            }
            case "Speed" -> { 
                return !isSpeedExempt(player);
            }
            case "Jesus" -> { 
                return !isWaterWalkExempt(player);
            }
            case "Killaura" -> { 
                return !isKillauraExempt(player);
            }
            default -> { 
                return true;
            }
        }
    }
    private static boolean isFlyExempt(Player player) {
        if (player.isGliding()) return true;
        if (player.isSwimming()) return true;
        if (player.isClimbing()) return true;
        // Flying only exempts the player when flight is also allowed, so flying without permission
        // is still checked.
        if (player.isFlying() && player.getAllowFlight()) return true;
        if (player.getVehicle() != null) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (player.isRiptiding()) return true;
        if (!player.hasGravity()) return true;
        Location location = player.getLocation();
        // Looks at the block one full block below the feet location.
        Material blockBelow = location.clone().subtract(0, 1, 0).getBlock().getType();
        if (blockBelow == Material.SLIME_BLOCK || blockBelow == Material.HONEY_BLOCK){
        return true;
        }
        // Matches any material whose name contains BED, so beds of every colour are covered.
        if (blockBelow.name().contains("BED")) return true;
        Material blockAt = location.getBlock().getType();
        if (blockAt == Material.COBWEB || blockAt == Material.POWDER_SNOW) return true;
        // Name matching covers every material whose name contains WATER or LAVA, not just the two
        // base blocks.
        if (blockAt.name().contains("WATER") || blockAt.name().contains("LAVA")) return true;
        return false;
    }
    private static boolean isSpeedExempt(Player player) {
        if (player.getVehicle() != null) return true;
        if (player.isRiptiding()) return true;
        if (player.isGliding()) return true;
        if (player.isFlying() && player.getAllowFlight()) return true;
        Material blockBelow = player.getLocation().clone().subtract(0, 1, 0).getBlock().getType();
        if (blockBelow == Material.SLIME_BLOCK) return true;
        if (blockBelow == Material.ICE || blockBelow == Material.PACKED_ICE 
                || blockBelow == Material.BLUE_ICE || blockBelow == Material.FROSTED_ICE) {
        return true;
        }
        PotionEffectType speedType = PotionEffectType.SPEED;
        // Amplifier 4 means Speed V, so only Speed V and above exempt the player; lower levels are
        // still checked.
        if (speedType != null && player.hasPotionEffect(speedType)) {
            var speed = player.getPotionEffect(speedType);
            if (speed != null && speed.getAmplifier() >= 4) return true;
        }
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return true;
        return false;
    }
    private static boolean isWaterWalkExempt(Player player) {
        Location location = player.getLocation();
        // Probes only 0.1 block below the feet, so a lily pad directly underfoot is found.
        if (location.clone().subtract(0, 0.1, 0).getBlock().getType() == Material.LILY_PAD) return true;
        if (player.getVehicle() != null) return true;
        if (player.isSwimming()) return true;
        if (player.isInWater()) return true;
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return true;
        // Boots enchanted with Frost Walker exempt the player whatever the enchantment level.
        if (player.getInventory().getBoots() != null && player.getInventory().getBoots().getEnchantments().containsKey(Enchantment.FROST_WALKER)) {
        return true;
        }
        if (location.getBlock().getType().name().contains("BUBBLE")) return true;
        Block blockAbove = location.clone().add(0, 1, 0).getBlock();
        // Water one block above the feet location also exempts the player.
        if (blockAbove.getType() == Material.WATER || blockAbove.getType().name().contains("WATER")) return true;
        return false;
    }
    private static boolean isKillauraExempt(Player player) {
        if (player.getVehicle() != null) return true;
        if (player.isRiptiding()) return true;
        if (player.getGameMode() == GameMode.CREATIVE) return true;
        return false;
    }
    /**
     * The sample is added before the tracker is read, so the current ping already counts toward
     * the result. Example: a first ping of 150 gives smoothed 150 (sigmoid 0.5) and jitter 0. With
     * checkValue 10 this adds (1 - 0.5)*0.4 = 0.2, plus 0.05, for a total of 0.75. A checkValue
     * above 20 makes that term negative. The jitter term reaches its cap of 0.2 at a jitter of
     * 200.
     */
    private double computeSuspicion(Player player, double checkValue) {
        UUID uuid = player.getUniqueId();
        int currentPing = getClampedPing(player);
        PingTracker tracker = players.computeIfAbsent(uuid, k -> new PingTracker());
        tracker.addSample(currentPing);
        double smoothedPing = tracker.getSmoothedPing();
        double jitter = tracker.getJitter();
        double baseScore = sigmoid(smoothedPing) + 
                Math.min(0.2, jitter / 1000.0) + 
                (1.0 - checkValue / 20.0) * 0.4 + 
                0.05;
        // Example: ping 300 scales the score by 1 + 100*0.003 = 1.3. The factor reaches its cap of
        // 2.0 from about 534 ms upward.
        if (currentPing > 200) {
            double highPingAmplifier = 1.0 + (currentPing - 200) * 0.003;
            baseScore *= Math.min(2.0, highPingAmplifier);
        }
        return baseScore;
    }
    // Logistic curve centred at 150 ms
    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-SIGMOID_STEEPNESS * (x - 150)));
    }
    private static int getClampedPing(Player player) {
        // A negative reported ping is treated as 0.
        return Math.max(0, player.getPing());
    }
    /**
     * Keeps the last 50 pings and an exponential moving average of every sample received.
     */
    static final class PingTracker {
        final Deque<Integer> history = new ArrayDeque<>(50);
        double smoothedPing = 0;
        boolean initialized = false;
        void addSample(int ping) {
            history.addLast(ping);
            // The 51st sample evicts the oldest, so jitter only ever sees the last 50.
            if (history.size() > 50) history.pollFirst();
            // The first sample seeds the average directly, so it does not climb up from 0.
            if (!initialized) {
                smoothedPing = ping;
                initialized = true;
            } else {
                smoothedPing = ALPHA * ping + (1 - ALPHA) * smoothedPing;
            }
        }
        double getSmoothedPing() { return smoothedPing; }
        // Standard deviation of the differences between consecutive ping samples
        public final double getJitter() {
            // Uses absolute differences. Example: samples 100, 120, 100 give differences 20 and
            // 20, so the jitter is 0. Fewer than two samples also give 0.
            if (history.size() < 2) return 0;
            var list = new ArrayList<>(history);
            var diffs = new ArrayList<Integer>();
            for (int i = 1; i < list.size(); i++) diffs.add(Math.abs(list.get(i) - list.get(i - 1)));
            double avg = diffs.stream().mapToInt(Integer::intValue).average().orElse(0);
            return Math.sqrt(diffs.stream().mapToDouble(d -> Math.pow(d - avg, 2)).average().orElse(0));
        }
    }
    // Shannon entropy (bits) over 10-wide bins of the interval range
    private static double intervalEntropy(List<Long> intervals) {
        // Below 5 intervals the entropy is 0, which is not counted as low because isBotPattern
        // also requires at least 15 intervals.
        if (intervals.size() < 5) return 0;
        Map<Long, Integer> freq = new HashMap<>();
        long min = Collections.min(intervals), max = Collections.max(intervals);
        // Integer division sets the bin width. Example: min 100 and max 150 give a width of 5, and
        // the maximum falls in bin 10, so up to 11 bins can appear. Any range under 20 gives a
        // width of 1.
        long binSize = Math.max(1, (max - min) / 10);
        for (Long i : intervals) {
            long bin = (i - min) / binSize;
            freq.put(bin, freq.getOrDefault(bin, 0) + 1);
        }
        double entropy = 0;
        int total = intervals.size();
        for (int count : freq.values())
            if (count > 0) {
                double p = (double) count / total;
                entropy -= p * Math.log(p) / Math.log(2);
            }
        return entropy;
    }
    private static double autocorrelation(List<Double> values, int lag) {
        // Needs at least lag + 10 values, otherwise returns 0. The denominator sums all n terms
        // but the numerator sums only n - lag products. A constant series has a denominator of 0
        // and returns 0.
        if (values.size() < lag + 10) return 0;
        int n = values.size();
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double num = 0, den = 0;
        for (int i = 0; i < n; i++) den += Math.pow(values.get(i) - mean, 2);
        for (int i = 0; i < n - lag; i++) num += (values.get(i) - mean) * (values.get(i + lag) - mean);
        return den == 0 ? 0 : num / den;
    }
    /**
     * Holds the lag 1 to 5 autocorrelations, the best lag and its value. isPeriodic requires a
     * strength above 0.7.
     */
    public static final class Periodicity {
        public final double strength;
        private double[] spectrum;
        private int lag;
        public Periodicity(double[] spectrum, int lag, double strength) {
            this.spectrum = spectrum;
            this.lag = lag;
            this.strength = strength;
        }
        private boolean isPeriodic() { return this.strength > 0.7; }
    }
    private static Periodicity findPeriodicity(List<Double> intervals) {
        // Below 15 intervals the result has an empty spectrum, lag -1 and strength 0, so it is
        // never periodic.
        if (intervals.size() < 15) return new Periodicity(new double[0], -1, 0);
        double[] spectrum = new double[5];
        int bestLag = -1;
        double bestStrength = 0;
        for (int lag = 1; lag <= 5; lag++) {
            spectrum[lag - 1] = autocorrelation(intervals, lag);
            // The strict comparison keeps the smaller lag on ties. If every value is 0 or below,
            // bestLag stays -1 and the strength stays 0.
            if (spectrum[lag - 1] > bestStrength) {
                bestStrength = spectrum[lag - 1];
                bestLag = lag;
            }
        }
        return new Periodicity(spectrum, bestLag, bestStrength);
    }
    private static boolean isBotPattern(List<Long> clicksMillis) {
        // 12 timestamps yield 11 intervals. The later conditions that need 12 or 15 intervals
        // therefore need 13 or 16 clicks. Example: 16 clicks spaced exactly 50 ms apart give 15
        // equal intervals, with std 0, cv 0 and entropy 0, so the pattern is flagged.
        if (clicksMillis.size() < 12) return false;
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < clicksMillis.size(); i++) intervals.add(clicksMillis.get(i) - clicksMillis.get(i - 1));
        boolean suspicious = false;
        if (intervalEntropy(intervals) < ENTROPY_LIMIT && intervals.size() >= 15) suspicious = true;
        // The mean is truncated by long division before the standard deviation is computed around
        // it.
        long avg = intervals.stream().mapToLong(Long::longValue).sum() / intervals.size();
        double std = Math.sqrt(intervals.stream().mapToDouble(i -> Math.pow(i - avg, 2)).average().orElse(0));
        double cv = (avg > 0) ? std / avg : 0;
        if (cv < 0.1 && intervals.size() >= 15) suspicious = true;
        var doubles = new ArrayList<Double>();
        for (Long i : intervals) doubles.add((double) i);
        if (autocorrelation(doubles, 1) > AUTOCORR_LIMIT && intervals.size() >= 12) suspicious = true;
        var periodicity = findPeriodicity(doubles);
        if (periodicity.isPeriodic() && intervals.size() >= 12) suspicious = true;
        // Flags very tight timing: no Tukey outliers and a standard deviation under 3.5 ms.
        if (!hasOutliers(doubles) && std < 3.5 && intervals.size() >= 15) suspicious = true;
        return suspicious;
    }
    // Tukey fences: any value beyond 1.5 * IQR from the quartiles
    private static boolean hasOutliers(List<Double> data) {
        // Quartiles are taken at indices n/4 and 3n/4 without interpolation. For example, n = 8
        // uses sorted positions 2 and 6.
        if (data.size() < 4) return false;
        List<Double> sorted = new ArrayList<>(data);
        Collections.sort(sorted);
        int n = sorted.size();
        double q1 = sorted.get(n / 4), q3 = sorted.get(3 * n / 4);
        double iqr = q3 - q1;
        double lowerBound = q1 - 1.5 * iqr;
        double upperBound = q3 + 1.5 * iqr;
        for (double v : data)
            if (v < lowerBound || v > upperBound) return true;
        return false;
    }
    /**
     * After removal, the next computeSuspicion call starts a new tracker seeded by that call's
     * ping.
     */
    private void removePlayer(UUID uuid) { players.remove(uuid); }
}
