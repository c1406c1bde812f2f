/*
 * Tests whether a player's recorded intervals look like an exponential distribution, using a
 * one-sample Kolmogorov-Smirnov statistic. handle reads intervalSamples from PlayerData and does
 * nothing below 50 samples. It sorts a copy and takes the largest gap between the empirical and
 * exponential CDFs, scaled by sqrt(n). A statistic above 1.36 adds to a buffer that flags through
 * the plugin's main class.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class KolmogorovSmirnovCheck implements Check {
    /**
     * The test uses the asymptotic form, so it waits for a reasonably large sample.
     */
    private static final int MIN_SAMPLES = 50;

    @Override
    public final String getName() {
        return "KolmogorovSmirnov";
    }

    @Override
    public final String getCategory() {
        return "combat";
    }

    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        List<Long> samples = data.intervalSamples;
        if (samples == null || samples.size() < MIN_SAMPLES) return;
        // Copy to double list
        List<Double> intervals = new ArrayList<>();
        // The values are copied into a new list, so sorting does not reorder the list held in
        // PlayerData.
        for (long s : samples) intervals.add((double) s);
        Collections.sort(intervals);
        int n = intervals.size();
        // Use an exponential distribution as reference: CDF = 1 - exp(-x/lambda)
        // Estimate lambda from mean
        double lambda = intervals.stream().mapToDouble(Double::doubleValue).average().orElse(0.05);
        // The floor keeps the exponent finite when the mean is zero or tiny.
        if (lambda < 0.01) lambda = 0.01;

        double dMax = 0.0;
        for (int i = 0; i < n; i++) {
            // Only the upper step of the empirical CDF at each sorted point is compared with the
            // reference.
            double empiricalCDF = (double) (i + 1) / n;
            double theoreticalCDF = 1.0 - Math.exp(-intervals.get(i) / lambda);
            double diff = Math.abs(empiricalCDF - theoreticalCDF);
            if (diff > dMax) dMax = diff;
        }

        // K-S statistic: sqrt(n) * D (asymptotic)
        double ksStat = dMax * Math.sqrt(n);
        // Critical value
        double criticalValue = 1.36;

        // For example, n = 50 and D = 0.2 give 0.2 × 7.07 = 1.41, which exceeds 1.36 and adds 2.0.
        // Three such results reach 6.0, which is over 5.0 and flags.
        if (ksStat > criticalValue) {
            data.addBuffer("KolmogorovSmirnov", 2.0);
            if (data.getBuffer("KolmogorovSmirnov") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "KolmogorovSmirnov",
                        String.format("ks-anomaly (stat=%.3f crit=%.2f n=%d)",
                                ksStat, criticalValue, intervals.size()), null);
                data.resetBuffer("KolmogorovSmirnov", 2.0);
            }
        } else {
            // Passing runs lower the buffer by only 0.1, so it decays about 20 times slower than a
            // failure raises it.
            data.decreaseBuffer("KolmogorovSmirnov", 0.1);
        }
    }

    /**
     * Computes the same statistic as handle, but sorts the list passed to it in place.
     */
    private static double ks(List<Double> intervals) {
        Collections.sort(intervals);
        int n = intervals.size();
        double dMax = 0.0;

        double lambda = intervals.stream().mapToDouble(Double::doubleValue).average().orElse(0.05);
        if (lambda < 0.01) lambda = 0.01;

        for (int i = 0; i < n; i++) {
            double empiricalCDF = (double) (i + 1) / n;
            double theoreticalCDF = 1.0 - Math.exp(-intervals.get(i) / lambda);
            double diff = Math.abs(empiricalCDF - theoreticalCDF);
            if (diff > dMax) dMax = diff;
        }
        return dMax * Math.sqrt(n);
    }
}
