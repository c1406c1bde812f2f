package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects aim-assist by analyzing look-delta sensitivity patterns.
 * <p>
 * Flags two kinds of yaw delta sequences:
 * <ul>
 * <li>A near-zero GCD of the deltas (robotic, sub-step rotations).</li>
 * <li>A GCD whose implied sensitivity lies off the known grid, combined with
 * almost no variance between deltas.</li>
 * </ul>
 */
public final class AimAssistCheck implements Check {

    private static final int MIN_SAMPLE_COUNT = 20;

    private static final double MAX_IDLE_MS = 2000.0;

    @Override
    public String getName() {
        return "AimAssist";
    }

    @Override
    public String getCategory() {
        return "combat";
    }


    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // More than 2000 ms since the last attack counts as out of combat. The buffer decays
        // slowly (0.05 per call) rather than being reset.
        if (System.currentTimeMillis() - data.lastAttackTime > MAX_IDLE_MS) {
            data.decreaseBuffer(getName(), 0.05);
            return;
        }

        // Exempt, lagging, high-ping (over 125) or fast-turning (over 45) players are not sampled,
        // and their buffer decays faster.
        if (data.exempt || data.isLagging() || data.getPing() > 125 || data.getRotationSpeed() > 45.0) {
            data.decreaseBuffer(getName(), 0.3);
            return;
        }

        final int minScans = 12;
        // At least 12 aim scans and 18 ticks in combat are required before any delta is analyzed.
        if (data.aimScans.size() < minScans || data.ticksInCombat < 18) {
            data.decreaseBuffer(getName(), 0.2);
            return;
        }

        final List<Float> yawSamples = data.yawDeltas;
        final List<Float> pitchSamples = data.pitchDeltas;
        // With fewer than 20 deltas on either axis, the call returns and leaves the buffer
        // unchanged.
        if (yawSamples.size() < MIN_SAMPLE_COUNT || pitchSamples.size() < MIN_SAMPLE_COUNT) {
            return;
        }

        final double yawGCD = gcdOfSamples(yawSamples);


        // --- Check sensitivity grid adherence ---
        final double yawSens = toSensitivityScore(yawGCD);
        final boolean yawOnGrid = isOnSensitivityGrid(yawSens);

        // --- Check for robotic uniform deltas ---
        final double yawVariance = variance(yawSamples);
        // A GCD of exactly 0 means too few usable deltas. gcd() stops at a remainder of 0.001, so
        // deltas that share no step end just above that; a positive GCD below 0.002 counts as
        // robotic (the smallest mouse step, at sensitivity 0, is 0.0096).
        final boolean robotic = yawGCD > 0 && yawGCD < 0.002;
        // The off-grid case only counts within the 0.04–0.6 GCD band, and only with yaw variance
        // under 0.0001.
        final boolean syntheticSmall = !yawOnGrid && yawGCD > 0.04 && yawGCD < 0.6
                && yawVariance < 0.0001;

        if (!robotic && !syntheticSmall) {
            data.decreaseBuffer(getName(), 0.85);
            return;
        } else {
            // Robotic hits add 1.5 toward a threshold of 8, and grid hits add 0.65 toward 12.
            // After the reset to 4 or 6, the next flag needs 3 or 10 more hits.
            data.increaseBuffer(getName(), robotic ? 1.5 : 0.65);

            if (data.getBuffer(getName()) > (robotic ? 8.0 : 12.0)) {
                final Main plugin = JavaPlugin.getPlugin(Main.class);
                if (plugin.alertManager.shouldAlert(data, getName())) {
                    String detail;
                    if (robotic) {
                        detail = String.format("robotic-gcd (gcd=%.6f)", yawGCD);
                    } else {
                        detail = String.format("invalid-sensitivity-grid (gcd=%.4f sens=%.3f var=%.6f)", yawGCD, yawSens, yawVariance);
                    }
                    plugin.flag(player, getName(), detail, null);
                }
                // The reset happens even when shouldAlert suppresses the message.
                data.setBuffer(getName(), robotic ? 4.0 : 6.0);
            }
            return;
        }
    }

    /**
     * Converts a GCD value back into the Minecraft sensitivity slider position [0..1].
     * Returns -1 if the GCD is non-positive.
     */
    private static double toSensitivityScore(double gcdValue) {
        // Worked example: a GCD of 0.15 gives factor 0.125, cube root 0.5, and score (0.5 - 0.2) /
        // 0.6 = 0.5.
        final double factor = gcdValue / 0.15 / 8.0;
        // Returns -1 for a non-positive GCD, which isOnSensitivityGrid then rejects.
        if (factor <= 0) return -1.0;
        final double cubeRoot = Math.cbrt(factor);
        // Out-of-range results clamp to 0 or 1. Both of those count as on the grid.
        return Math.max(0.0, Math.min(1.0, (cubeRoot - 0.2) / 0.6));
    }

    /**
     * Returns true if the sensitivity score is within tolerance of a 1/200 step
     * or of one of a fixed set of common slider values.
     */
    private static boolean isOnSensitivityGrid(double sensScore) {
        if (sensScore < 0 || sensScore > 1.0) return false;

        // Check 1/200 increments
        final double scaled = sensScore * 200.0;
        final double stepOffset = scaled - Math.round(scaled);
        // A tolerance of ±0.2 of a 1/200 step accepts about 40% of all scores on this test alone.
        if (Math.abs(stepOffset) < 0.2) return true;

        // Check known clean values
        final double[] cleanScores = {0.5, 1.0, 0.0, 0.25, 0.75, 0.3, 0.4, 0.6, 0.7, 0.8,
                0.2, 0.9, 0.15, 0.35, 0.45, 0.55, 0.65, 0.85};
        for (double clean : cleanScores) {
            if (Math.abs(sensScore - clean) < 0.01) return true;
        }

        return false;
    }

    private static double gcdOfSamples(List<Float> samples) {
        if (samples.size() < 2) return 0.0;
        final List<Double> sorted = samples.stream()
                .map(f -> (double) Math.abs(f))
                .filter(f -> f > 0.005)
                .sorted()
                .collect(Collectors.toList());
        if (sorted.size() < 2) return 0.0;
        double result = sorted.get(0);
        // Only the 12 smallest deltas above 0.005 enter the GCD.
        for (int i = 1; i < Math.min(sorted.size(), 12); i++) {
            result = gcd(result, sorted.get(i));
        }
        return result;
    }

    private static double gcd(double a, double b) {
        // Float deltas never divide exactly, so the loop stops once the remainder is 0.001 or
        // less. If b starts at or below that, a is returned unchanged.
        while (b > 0.001) {
            final double t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    private static double variance(List<Float> samples) {
        // Computes population variance (divides by n). An empty list gives 0.
        final double mean = samples.stream().mapToDouble(f -> f).average().orElse(0.0);
        return samples.stream().mapToDouble(f -> Math.pow(f - mean, 2)).average().orElse(0.0);
    }
}
