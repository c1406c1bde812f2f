/*
 * Counts how many blocks of each material every survival player breaks, and scores players whose
 * breaks are unusually rich in rare ores. onBlockBreak updates that player's counts in minedCounts
 * and applies the ratio test once at least 30 blocks are counted. It then always runs
 * checkDiamondFocus on the same counts. Violations go to PlayerData under "Xray", flags go through
 * plugin.flag, and onPlayerQuit removes the player's counts.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class XrayCheck implements Check, Listener {

    private final Main plugin;
    /**
     * Counts are keyed by player UUID and accumulate across all breaks; nothing in onBlockBreak
     * resets them, and they are dropped when the player quits.
     */
    private final Map<UUID, Map<Material, Integer>> minedCounts = new HashMap<>();

    /**
     * SAMPLE_SIZE is the fewest counted breaks before the ratio test runs; RARE_RATIO is the share
     * of rare ores that the first branch must exceed.
     */
    private static final int SAMPLE_SIZE = 30;
    private static final double RARE_RATIO = 0.40;

    /**
     * Filled once in the constructor; rareRatio sums the counts of these materials.
     */
    private final Set<Material> rareOres = new HashSet<>();

    public XrayCheck(Main plugin) {
        this.plugin = plugin;
        addRareOres();
    }

    private void addRareOres() {
        rareOres.add(Material.DIAMOND_ORE);
        rareOres.add(Material.DEEPSLATE_DIAMOND_ORE);
        rareOres.add(Material.EMERALD_ORE);
        rareOres.add(Material.DEEPSLATE_EMERALD_ORE);
        rareOres.add(Material.GOLD_ORE);
        rareOres.add(Material.DEEPSLATE_GOLD_ORE);
        rareOres.add(Material.ANCIENT_DEBRIS);
        rareOres.add(Material.NETHER_GOLD_ORE);
        rareOres.add(Material.NETHER_QUARTZ_ORE);
    }

    @Override
    public String getName() {
        return "Xray";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    /**
     * Empty: this check works only through its event handlers.
     */
    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
    }

    @EventHandler
    public void onBlockBreak(final BlockBreakEvent event) {
        if (!plugin.checksEnabled) return;
        if (!plugin.isCheckEnabled("block", "xray")) return;

        final Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        final PlayerData data = plugin.getPlayerData(player);
        if (data == null) {
            return;
        }

        final Block block = event.getBlock();
        final Material mat = block.getType();
        final UUID uuid = player.getUniqueId();

        final Map<Material, Integer> counts = minedCounts.computeIfAbsent(uuid, k -> new HashMap<>());
        // Every broken material is counted, not just ores, so the totals include stone, dirt and
        // anything else.
        counts.put(mat, counts.getOrDefault(mat, 0) + 1);

        final int total = counts.values().stream().mapToInt(Integer::intValue).sum();

        if (total >= SAMPLE_SIZE) {
            final double rare = rareRatio(counts);
            final double stone = (double) counts.getOrDefault(Material.STONE, 0) / total;
            final double deepslate = (double) counts.getOrDefault(Material.DEEPSLATE, 0) / total;

            // E.g. 30 breaks with 13 rare ores, 5 stone and no deepslate give rare 0.43, stone
            // 0.17 and deepslate 0.00, which passes this branch.
            if (rare > RARE_RATIO && stone < 0.30 && deepslate < 0.50) {
                data.addViolation("Xray", 1.5);
                if (data.getViolation("Xray") > 5.0) {
                    plugin.flag(player, "Xray", String.format("high-rare-ratio (rare=%.2f, stone=%.2f, deepslate=%.2f)", rare, stone, deepslate), event);
                    data.reduceViolation("Xray", 2.0);
                }
            } else if (rare > 0.70) {
                data.addViolation("Xray", 2.0);
                if (data.getViolation("Xray") > 4.0) {
                    plugin.flag(player, "Xray", String.format("extreme-rare-ratio (rare=%.2f)", rare), event);
                    data.reduceViolation("Xray", 1.5);
                }
            } else {
                data.decayViolation("Xray", 0.1);
            }
        }

        // Runs on every counted break, including those before the 30-break sample is reached.
        checkDiamondFocus(player, block, data, event);
    }

    private double rareRatio(final Map<Material, Integer> counts) {
        final int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        // Guards the division; onBlockBreak calls this only once the total is at least 30.
        if (total == 0) return 0;

        int rareCount = 0;
        for (final Material mat : rareOres) {
            rareCount += counts.getOrDefault(mat, 0);
        }
        return (double) rareCount / total;
    }

    private void checkDiamondFocus(final Player player, final Block block, final PlayerData data, final BlockBreakEvent event) {
        final Location blockLoc = block.getLocation();
        final Location playerLoc = player.getLocation();

        // Skips the test when the player's feet are more than 6 blocks from the broken block.
        if (playerLoc.distance(blockLoc) > 6.0) return;

        final Map<Material, Integer> counts = minedCounts.get(player.getUniqueId());
        if (counts == null) return;

        final int diamonds = counts.getOrDefault(Material.DIAMOND_ORE, 0)
                + counts.getOrDefault(Material.DEEPSLATE_DIAMOND_ORE, 0);

        // At least 5 diamond ores, plain or deepslate, must be counted before their share is
        // tested.
        if (diamonds < 5) return;

        final int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        final double diamondRatio = (double) diamonds / total;

        // E.g. 5 diamonds out of 8 counted breaks is 0.625, above 0.5, so addViolation gets 1.0; a
        // flag needs the score to pass 6.0.
        if (diamondRatio > 0.5) {
            data.addViolation("Xray", 1.0);
            if (data.getViolation("Xray") > 6.0) {
                plugin.flag(player, "Xray", String.format("diamond-focused (diamonds=%d, total=%d)", diamonds, total), event);
                data.reduceViolation("Xray", 2.0);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        clearPlayer(event.getPlayer());
    }

    private void clearPlayer(final Player player) {
        minedCounts.remove(player.getUniqueId());
    }
}
