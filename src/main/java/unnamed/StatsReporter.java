/*
 * Feeds bStats charts from in-memory counters that recordFlag fills, keyed only by check name. It
 * reports per-check totals that are never reset, a total-flags count that resets on each read, and
 * whether the floodgate plugin is enabled. It also reports a most-flagged category derived from
 * substrings of the check names. All charts are registered in the constructor, and each supplier
 * is evaluated when bStats collects data.
 */
package unnamed;

import com.alpha.alphaac.Main;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;

/**
 * Anonymous statistics reporter using bStats.
 * Collects aggregate check flag counts only.
 */
public final class StatsReporter {

    // bStats plugin ID
    private static final int BSTATS_ID = 31002;

    private final Main plugin;
    private final Metrics metrics;

    // Aggregated flag counts per check
    private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();
    /**
     * Reset to 0 whenever the line chart is sampled, so each report holds the flags counted since
     * the previous sample.
     */
    private final AtomicInteger totalFlags = new AtomicInteger(0);

    public StatsReporter(Main plugin) {
        this.plugin = plugin;
        // Creating Metrics here ties bStats reporting to this reporter's construction.
        this.metrics = new Metrics(plugin, BSTATS_ID);

        // Register custom charts
        metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
            // Copies the live atomic counters into a plain map of ints for the pie chart.
            Map<String, Integer> data = new java.util.HashMap<>();
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                data.put(entry.getKey(), entry.getValue().get());
            }
            return data;
        }));

        metrics.addCustomChart(new SingleLineChart("total_flags", () -> {
            // getAndSet reads and clears in one atomic step, so a flag recorded at the same moment
            // is not lost.
            return totalFlags.getAndSet(0);
        }));

        // Whether Floodgate (Bedrock support) is enabled
        metrics.addCustomChart(new SimplePie("bedrock_support", () -> {
            return Bukkit.getPluginManager().isPluginEnabled("floodgate") ? "Enabled" : "Disabled";
        }));

        // Count which categories are most flagged
        metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
            // Names are matched as lowercase substrings, and the first matching group wins. For
            // example, "FlyJump" counts as movement, while "Pathing" and "AdvancedRateLimit" match
            // no group and are ignored.
            int movement = 0, combat = 0, blocks = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                String check = entry.getKey().toLowerCase();
                int count = entry.getValue().get();
                if (check.contains("fly") || check.contains("speed") || check.contains("step")
                        || check.contains("jump")) {
                    movement += count;
                } else if (check.contains("aura") || check.contains("reach") || check.contains("click")) {
                    combat += count;
                } else if (check.contains("scaffold") || check.contains("place")) {
                    blocks += count;
                }
            }
            // Only a strict winner is reported. Ties, including all zeros, fall through to
            // "Other".
            if (movement > combat && movement > blocks)
                return "Movement";
            if (combat > movement && combat > blocks)
                return "Combat";
            if (blocks > movement && blocks > combat)
                return "Block";
            return "Other";
        }));
    }

    /**
     * Record a flag for anonymous statistics.
     * Does NOT store any player-identifying information.
     */
    public final void recordFlag(String checkName) {
        // Both counters are atomic, and computeIfAbsent creates a check's counter once, so
        // concurrent calls do not lose counts.
        totalFlags.incrementAndGet();
        flagCounts.computeIfAbsent(checkName, k -> new AtomicInteger(0)).incrementAndGet();
    }
}
