/*
 * Scores how bot-like a run of rotation deltas looks, as a logistic function of seven features of
 * their absolute values. calculateBotProbability takes at most the first 20 yaw and pitch samples
 * and computes spread, interquartile range, second-difference spread, skewness, kurtosis and a
 * tolerance-based GCD through the private helpers. Each feature is mapped to [0,1] so that lower
 * spread, flatter shape or a smaller GCD scores higher, and their weighted sum goes through a
 * sigmoid. No state is kept between calls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deterministic local bot-probability heuristic model.
 * <p>
 * Produces a probability in [0,1] based on simple statistical features of
 * yaw and pitch delta samples. Fully deterministic; no ML libraries required.
 */
public final class BotProbabilityModel {

    /**
     * Not instantiable; every member is static.
     */
    private BotProbabilityModel() {
    }

    /**
     * Calculates the probability that the given rotation samples come from a bot/aim-assist.
     *
     * @param yawSamples   yaw deltas
     * @param pitchSamples pitch deltas
     * @return probability in [0,1]; higher = more likely bot
     */
    public static double calculateBotProbability(final List<Float> yawSamples,
                                                  final List<Float> pitchSamples) {
        // A null list, or fewer than 10 samples in either list, gives 0.0.
        if (yawSamples == null || pitchSamples == null
                || yawSamples.size() < 10 || pitchSamples.size() < 10) {
            return 0.0;
        }

        final List<Double> yaw = toAbsoluteSamples(yawSamples);
        final List<Double> pitch = toAbsoluteSamples(pitchSamples);

        if (yaw.size() < 10 || pitch.size() < 10) {
            return 0.0;
        }

        // --- Feature extraction ---
        final double yawMean = mean(yaw);
        // Small average yaw movement short-circuits to a fixed 0.05, below the lowest value the
        // sigmoid path can return (about 0.087).
        if (yawMean < 0.12) {
            return 0.05;
        }

        final double yawStd = standardDeviation(yaw);
        final double pitchStd = standardDeviation(pitch);
        final double yawIqr = interquartileRange(yaw);
        final double yawTwoStepStd = secondDifferenceDeviation(yaw);
        final double yawSkew = skewness(yaw);
        final double yawKurt = kurtosis(yaw);
        final double yawGcd = gcdOfPositives(yaw);

        // Normalize features to [0, 1] range
        final double yawStdN = clamp01((0.22 - yawStd) / 0.22);
        final double pitchStdN = clamp01((0.20 - pitchStd) / 0.20);
        final double yawIqrN = clamp01((0.18 - yawIqr) / 0.18);
        final double yawTwoStepN = clamp01((0.008 - yawTwoStepStd) / 0.008);
        final double yawGcdN = yawGcd > 0 ? clamp01((0.01 - yawGcd) / 0.01) : 0.0;
        final double yawSkewN = clamp01((0.12 - Math.abs(yawSkew)) / 0.12);
        final double yawKurtN = clamp01((0.20 - Math.abs(yawKurt)) / 0.20);

        // Weighted linear combination
        final double linear = -2.35
                + 1.45 * yawStdN
                + 1.10 * pitchStdN
                + 1.20 * yawIqrN
                + 1.40 * yawTwoStepN
                + 1.10 * yawGcdN
                + 0.95 * yawSkewN
                + 0.80 * yawKurtN;

        // With every feature at 0 the sum is -2.35 and the result about 0.087; with all at 1 the
        // weights add to 8.0, the sum is 5.65 and the result about 0.996.
        return sigmoid(linear);
    }

    private static List<Double> toAbsoluteSamples(final List<Float> samples) {
        // Only the first 20 entries are used, so later samples in a longer list never affect the
        // result.
        final int count = Math.min(samples.size(), 20);
        final List<Double> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(Math.abs((double) samples.get(i)));
        }
        return out;
    }

    private static double clamp01(final double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double sigmoid(final double x) {
        // Maps any real input into (0, 1), with 0 giving exactly 0.5.
        return 1.0 / (1.0 + Math.exp(-x));
    }

    // --- Statistical helpers ---

    private static double mean(final List<Double> samples) {
        if (samples.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (final double v : samples) {
            sum += v;
        }
        return sum / samples.size();
    }

    private static double standardDeviation(final List<Double> samples) {
        if (samples.size() < 2) {
            return 0.0;
        }
        final double mean = mean(samples);
        double sum = 0.0;
        for (final double v : samples) {
            final double diff = v - mean;
            sum += diff * diff;
        }
        // Divides by n - 1, giving the sample standard deviation; skewness and kurtosis reuse it
        // while dividing their own sums by n.
        return Math.sqrt(sum / (samples.size() - 1));
    }

    private static double interquartileRange(final List<Double> samples) {
        if (samples.size() < 4) {
            return 0.0;
        }
        final List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        final double q1 = percentile(sorted, 0.25);
        final double q3 = percentile(sorted, 0.75);
        return q3 - q1;
    }

    private static double percentile(final List<Double> sortedSamples, final double percentile) {
        if (sortedSamples.isEmpty()) {
            return 0.0;
        }
        // Interpolates linearly between neighbours: with 20 sorted values the 25th percentile has
        // index 0.25 * 19 = 4.75, giving 0.25 of element 4 plus 0.75 of element 5.
        final double index = percentile * (sortedSamples.size() - 1);
        final int lower = (int) Math.floor(index);
        final int upper = (int) Math.ceil(index);
        if (lower == upper) {
            return sortedSamples.get(lower);
        }
        final double weight = index - lower;
        return sortedSamples.get(lower) * (1.0 - weight) + sortedSamples.get(upper) * weight;
    }

    private static double skewness(final List<Double> samples) {
        if (samples.size() < 3) {
            return 0.0;
        }
        final double mean = mean(samples);
        final double sd = standardDeviation(samples);
        // Near-constant samples would mean dividing by almost zero, so they report no skew.
        if (sd < 1e-9) {
            return 0.0;
        }
        double sum = 0.0;
        for (final double v : samples) {
            sum += Math.pow((v - mean) / sd, 3);
        }
        return sum / samples.size();
    }

    private static double kurtosis(final List<Double> samples) {
        if (samples.size() < 4) {
            return 0.0;
        }
        final double mean = mean(samples);
        final double sd = standardDeviation(samples);
        if (sd < 1e-9) {
            return 0.0;
        }
        double sum = 0.0;
        for (final double v : samples) {
            sum += Math.pow((v - mean) / sd, 4);
        }
        // Subtracting 3 gives excess kurtosis, so a normally shaped sample scores near 0.
        return sum / samples.size() - 3.0;
    }

    private static double gcdOfPositives(final List<Double> samples) {
        final List<Double> positives = new ArrayList<>();
        for (final double d : samples) {
            // Values of 0.05 or less are left out; fewer than three remaining values give 0.0,
            // which the caller treats as no GCD.
            if (d > 0.05) {
                positives.add(d);
            }
        }
        if (positives.size() < 3) {
            return 0.0;
        }
        double result = positives.get(0);
        for (int i = 1; i < positives.size(); i++) {
            result = gcd(result, positives.get(i));
            // Stops once the running value is 0.001 or less, since gcd returns 0 for any input
            // under 0.001.
            if (result <= 0.001) {
                break;
            }
        }
        return Math.max(0.0, result);
    }

    private static double gcd(final double a, final double b) {
        double x = Math.abs(a);
        double y = Math.abs(b);
        if (x < 0.001 || y < 0.001) {
            return 0.0;
        }
        // Euclid's algorithm on doubles, stopping once the remainder is 0.001 or less: for 0.75
        // and 0.5 the remainder is 0.25, then 0.5 % 0.25 is 0, so 0.25 is returned.
        while (y > 0.001) {
            final double t = y;
            y = x % y;
            x = t;
        }
        return x;
    }

    private static double secondDifferenceDeviation(final List<Double> samples) {
        if (samples.size() < 4) {
            return 0.0;
        }
        final List<Double> diffs = new ArrayList<>();
        // Each second difference is s[i] - 2*s[i-1] + s[i-2], so 20 samples give 18 values, and
        // steadily changing deltas give values near 0 and a high yawTwoStepN score.
        for (int i = 2; i < samples.size(); i++) {
            final double secondDiff = samples.get(i) - samples.get(i - 1)
                    - (samples.get(i - 1) - samples.get(i - 2));
            diffs.add(Math.abs(secondDiff));
        }
        return standardDeviation(diffs);
    }
}
