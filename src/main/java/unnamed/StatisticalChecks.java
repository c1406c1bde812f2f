/*
 * Keeps rolling per-player windows of click intervals and yaw/pitch samples, and reports through
 * plugin.flag when a window's spread is suspiciously small. Callers feed events through
 * recordClick and recordRotation, and each check reruns on every new event once its window is
 * full.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class StatisticalChecks {
    private final Main plugin;
    private final Map<UUID, List<Long>> clickIntervals = new ConcurrentHashMap<>();
    private final Map<UUID, List<float[]>> rotationHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();

    public StatisticalChecks(Main plugin) {
        this.plugin = plugin;
    }

    public final void recordClick(Player player) {
        long now = System.currentTimeMillis();
        List<Long> intervals = clickIntervals.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        // The first click only stores a timestamp; intervals start from the second click.
        Long last = lastClicks.put(player.getUniqueId(), now);
        if (last != null) intervals.add(now - last);
        // The window holds 50 intervals; from the 51st onward the oldest is dropped and the check
        // runs on every click.
        if (intervals.size() > 50) {
            intervals.remove(0);
            checkClickDeviation(player, intervals);
        }
    }

    private void checkClickDeviation(Player player, List<Long> clicks) {
        double mean = clicks.stream().mapToLong(Long::longValue).average().orElse(0);
        double stdDev = Math.sqrt(clicks.stream().mapToDouble(c -> Math.pow(c - mean, 2)).average().orElse(0));
        // AutoClickers have extremely low std dev
        if (stdDev < 4.0 && mean > 50) {
            plugin.flag(player, "AutoClicker (Statistical)", "std=" + String.format("%.2f", stdDev), null);
        }
    }

    public final void recordRotation(Player player, float yaw, float pitch) {
        UUID id = player.getUniqueId();
        List<float[]> history = rotationHistory.computeIfAbsent(id, k -> new ArrayList<>());
        history.add(new float[]{yaw, pitch});
        // A full window of 40 samples gives 39 consecutive yaw differences.
        if (history.size() > 40) {
            history.remove(0);
            checkAimAssist(player, history);
        }
    }

    private void checkAimAssist(Player player, List<float[]> history) {
        // Collect the non-zero yaw changes between consecutive rotations
        List<Float> deltas = new ArrayList<>();
        for (int i = 1; i < history.size(); i++) {
            // Only the yaw element is compared, and zero differences are dropped, so at least 20
            // actual turns are needed before judging.
            float delta = Math.abs(history.get(i)[0] - history.get(i - 1)[0]);
            if (delta > 0) deltas.add(delta);
        }
        if (deltas.size() < 20) return;

        double stdDev = standardDeviation(deltas);
        // AimAssist shows suspiciously consistent deltas
        if (stdDev < 0.05) {
            plugin.flag(player, "AimAssist (Statistical)", "std=" + String.format("%.4f", stdDev), null);
        }
    }

    /**
     * Divides by n, not n - 1, and returns 0 for fewer than two values.
     */
    private static double standardDeviation(List<? extends Number> values) {
        if (values.size() < 2) return 0;
        double mean = values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
        return Math.sqrt(values.stream().mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2)).average().orElse(0));
    }

    private static double mean(List<? extends Number> values) {
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0);
    }
}
