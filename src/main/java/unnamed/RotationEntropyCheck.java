package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Rotation Entropy Check
 *
 * Computes the normalized Shannon entropy of the player's yaw deltas over a
 * 16-bin histogram. Repetitive, deterministic rotations give a low entropy,
 * which raises the Killaura buffer.
 *
 * At least 35 samples are required before the check runs. The threshold scales
 * with the player's sensitivity factor.
 */
public final class RotationEntropyCheck implements Check {
    private static final double MAX_ENTROPY_WEIGHT = 16.0;

    @Override
    public final String getName() {
        return "RotationEntropy";
    }

    @Override
    public final String getCategory() {
        return "combat";
    }

    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        List<Float> yawDeltas = data.yawDeltas;
        // At least 35 deltas are needed. Below 16 the entropy helper would return 1.0 and could
        // never trigger.
        if (yawDeltas.size() < 35) return;

        // Compute Shannon entropy using 16-bin equal-width histogram
        double entropy = rotationEntropy(yawDeltas);

        // Threshold scales with the player's sensitivity factor
        double threshold = 0.18 * (0.8 + data.sensitivity * 0.4);

        if (entropy < threshold && yawDeltas.size() >= 35) {
            data.addBuffer("Killaura", 1.5);
            // At 1.5 per low-entropy pass, six passes from zero (9.0) are needed, and each other
            // pass removes only 0.05.
            if (data.getBuffer("Killaura") > 8.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "Killaura",
                        String.format("rotation-entropy (e=%.3f)", entropy), null);
                data.resetBuffer("Killaura", 4.0);
            }
        } else {
            data.decreaseBuffer("Killaura", 0.05);
        }
    }

    private static double rotationEntropy(List<Float> deltas) {
        if (deltas.size() < 16) return 1.0;
        int bins = 16;
        int[] hist = new int[bins];
        float minVal = Float.MAX_VALUE, maxVal = -Float.MAX_VALUE;
        for (float d : deltas) {
            float abs = Math.abs(d);
            if (abs < minVal) minVal = abs;
            if (abs > maxVal) maxVal = abs;
        }
        float range = maxVal - minVal;
        // Identical magnitudes count as fully predictable, giving the lowest possible entropy.
        if (range < 0.001) return 0.0; // all same value
        for (float d : deltas) {
            // Bins are taken over absolute deltas between min and max. The largest value would map
            // to 16, so it is clamped into bin 15.
            int bin = (int) Math.min(bins - 1, (Math.abs(d) - minVal) / range * bins);
            hist[bin]++;
        }
        double entropy = 0.0;
        for (int h : hist) {
            if (h == 0) continue;
            double p = (double) h / deltas.size();
            entropy -= p * Math.log(p) / Math.log(2.0);
        }
        // Normalize by max possible entropy = log2(bins)
        return entropy / (Math.log(bins) / Math.log(2.0));
    }
}
