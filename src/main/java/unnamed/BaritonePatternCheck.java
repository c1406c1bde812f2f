/*
 * Looks for bot-like walking in the player's stored movement trail, where the path is both nearly
 * straight and evenly stepped. handle runs on whatever event it is given and reads
 * data.movementHistory, which must hold at least 20 samples. It copies the sample locations into a
 * list and feeds that list to straightness and regularity. Both results must pass their thresholds
 * to score a violation; otherwise the score decays.
 */
package unnamed;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BaritonePatternCheck implements Check {

    private static final int WINDOW_SIZE = 20;
    private static final double STRAIGHTNESS_THRESHOLD = 0.85;
    private static final double REGULARITY_THRESHOLD = 0.9;

    @Override
    public String getName() {
        return "BaritonePattern";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        final Deque<PlayerData.MovementSample> trail = data.movementHistory;
        if (trail == null || trail.size() < WINDOW_SIZE) return;

        final List<Location> locs = new LinkedList<>();
        for (final PlayerData.MovementSample sample : trail) {
            locs.add(sample.location);
        }

        final double straightness = straightness(locs);
        final double regularity = regularity(locs);

        if (straightness > STRAIGHTNESS_THRESHOLD && regularity > REGULARITY_THRESHOLD) {
            data.addViolation("BaritonePattern", 1.5);
            if (data.getViolation("BaritonePattern") > 6.0) {
                data.reduceViolation("BaritonePattern", 2.0);
            }
        } else {
            data.decayViolation("BaritonePattern", 0.2);
        }
    }

    /**
     * Divides the start-to-end distance by the summed step lengths, giving a value from 0 to 1;
     * e.g. steps (0,0,0)->(3,0,0)->(3,4,0) give 5/7 ≈ 0.71, which is below the 0.85 threshold.
     */
    private static double straightness(final List<Location> locs) {
        if (locs.size() < 2) return 0.0;

        final double totalDist = locs.get(0).distance(locs.get(locs.size() - 1));

        double pathLen = 0.0;
        for (int i = 0; i < locs.size() - 1; i++) {
            pathLen += locs.get(i).distance(locs.get(i + 1));
        }

        if (pathLen == 0) return 0.0;
        return totalDist / pathLen;
    }

    /**
     * Returns one minus the standard deviation of the step lengths divided by their mean. Steps
     * 1,1,1 give 1.0, and steps 1 and 3 give a mean of 2 and a deviation of 1, so 0.5.
     */
    private static double regularity(final List<Location> locs) {
        if (locs.size() < 3) return 0.0;

        final List<Double> gaps = new LinkedList<>();

        for (int i = 0; i < locs.size() - 1; i++) {
            gaps.add(locs.get(i).distance(locs.get(i + 1)));
        }

        if (gaps.isEmpty()) return 0.0;

        final double avg = gaps.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);

        final double variance = gaps.stream()
                .mapToDouble(g -> Math.pow(g - avg, 2))
                .average()
                .orElse(0.0);

        // A zero average step, such as a player who stood still for the whole trail, returns 0
        // instead of dividing by zero.
        if (avg == 0) return 0.0;
        return 1.0 - (Math.sqrt(variance) / avg);
    }
}
