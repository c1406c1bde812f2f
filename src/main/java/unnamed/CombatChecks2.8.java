/*
 * Detects combat and block-breaking cheats by scoring named per-player suspicion buffers held in
 * PlayerData and calling plugin.flag once a buffer passes its threshold. Each check reads
 * timestamps, rotations and histories from PlayerData, adds weight to a buffer on suspicious input
 * and decays it otherwise. After a flag the buffer is reset to a lower value rather than zero, so
 * a repeat flag needs fresh evidence but less than the first one did. Static helpers supply the
 * math: rotation granularity and entropy, outlier trimming, estimated mining speed, hitboxes and
 * NPC detection.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * checkKillauraRotation is the only public check. The others are private and either receive their
 * PlayerData and timestamps as arguments or look the data up through plugin.getData.
 */
public final class CombatChecks2 implements Listener {
    // ── References ────────────────────────────────────────────────────────────

    private final Main plugin;
    private final MovementListener checkRegistry;
    private final RotationEntropyCheck logger;
    private final BlockTracker alerts2;

    /**
     * Appears only in the burst flag's message text; the burst filter itself compares against a
     * literal 500 ms.
     */
    private static final long BURST_WINDOW_MS = 500; // 0.5s window
    private static final int  MAX_CRYSTALS_IN_WINDOW = 6;
    private static final double  ANGLE_THRESHOLD = 0.18;
    private static final double  AIM_ML_FLOOR = 0.12;
    
    // ── NoSlow ────────────────────────────────────────────────────────────────

    private void checkNoSlow(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Measures only the case where the player is both using an item and sprinting, which is
        // the combination this check scores.
        if (data.exempt || !data.usingItem) return;
        if (!player.isSprinting()) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) return;
        String type = hand.getType().name();
        // Classifies the held item by substring of its material name, so any name containing SWORD
        // or BOW qualifies, while POTION and TRIDENT must match exactly.
        boolean slowing = type.contains("BOW") || type.contains("CROSSBOW")
                || type.contains("SWORD") || type.contains("SHIELD")
                || type.equals("POTION") || type.contains("FOOD") || type.contains("EAT")
                || type.equals("TRIDENT");
        if (!slowing) return;

        double spd = data.horizontalSpeed;
        // Base speed limit 0.18. Speed II (amplifier 1) scales it by 1 + 0.2 × 2 = 1.4, giving
        // 0.252, and recent velocity adds 0.10, for 0.352.
        double exp = 0.18;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect ef = player.getPotionEffect(PotionEffectType.SPEED);
            if (ef != null) exp *= 1.0 + 0.2 * (ef.getAmplifier() + 1);
        }
        if (data.hasRecentVelocity()) exp += 0.10;

        // Scores +1.0 per violating call. A fresh buffer passes 15 on the 16th consecutive
        // violation, and after the reset to 5 it takes 11 more.
        if (spd > exp && data.getMoveTicks() > 5) {
            data.addBuffer("NoSlow", 1.0);
            if (data.getBuffer("NoSlow") > 15) {
                plugin.flag(player, "NoSlow", String.format("sprint-item (v=%.3f exp=%.3f item=%s)", spd, exp, hand.getType().name()), event);
                data.setBuffer("NoSlow", 5.0);
            }
        } else {
            data.decayBuffer("NoSlow", 0.5);
        }
    }

    /**
     * Runs the rotation analysis with the target's current location standing in for a
     * packet-supplied position.
     */
    private void checkAttackAngle(Player attacker, Entity target) {
        checkKillauraRotation(attacker, target, target.getLocation());
    }

    /**
     * Killaura packet-window analysis of an attack on a player, using the
     * target location given by the packet.
     */
    public final void checkKillauraRotation(Player player, Entity target, Location packetLoc) {
        PlayerData data = plugin.getData(player);
        // Skips players without data, a disabled plugin, exempt players and players with recent
        // velocity before any buffer is touched.
        if (data == null || !plugin.enabled) return;
        if (data.exempt || data.hasRecentVelocity()) return;
        if (!(target instanceof Player)) return;

        boolean recentVel = data.hasRecentVelocity();
        long now = System.currentTimeMillis();

        // ── A: Aim geometry ──────────────────────────────────────────────────
        Location pLoc  = player.getLocation();
        double lx = packetLoc.getX() - pLoc.getX();
        double lz = packetLoc.getZ() - pLoc.getZ();
        // Yaw 0 faces +Z and yaw grows toward −X. A target 1 block toward +X gives lx = 1, lz = 0,
        // so atan2(−1, 0) = −90°.
        float expectedYaw   = (float) Math.toDegrees(Math.atan2(-lx, lz));
        // Aims from the attacker's eye to the target's vertical midpoint. Negating the height
        // difference makes looking down a positive pitch, matching Bukkit's pitch sign.
        float expectedPitch = (float) Math.toDegrees(Math.atan2(
            -(packetLoc.getY() + target.getHeight()/2.0
              - (pLoc.getY() + player.getEyeHeight())),
            Math.sqrt(lx*lx + lz*lz)));

        // The yaw difference is wrapped through normalizeYaw before abs, so headings on either
        // side of ±180 are compared by their short way round.
        float yawDiff   = Math.abs(normalizeYaw(pLoc.getYaw() - expectedYaw));
        float pitchDiff = Math.abs(pLoc.getPitch() - expectedPitch);
        float limit     = recentVel ? 110f : 75f;

        // ── B: FOV / impossible snap ─────────────────────────────────────────
        if (yawDiff > 95f || (!recentVel && pitchDiff > 85f)) {
            // A heavy weight of 10 means two such hits with no decay in between reach 20 and flag
            // at the 18 threshold. The buffer then resets to 8.
            data.addBuffer("Killaura", 10.0);
            data.recordSignal("packet-combat-fov", 2.0, now);
            if (data.getBuffer("Killaura") >= 18) {
                plugin.flag(player, "Killaura", String.format("blatant-fov (yDiff=%.1f)", yawDiff), null);
                data.setBuffer("Killaura", 8.0);
            }
        } else if (yawDiff > limit || (!recentVel && pitchDiff > limit)) {
            data.addBuffer("Killaura", recentVel ? 2.5 : 2.2);
            data.recordSignal("packet-combat-angle", 1.1, now);
            if (data.getBuffer("Killaura") >= 11) {
                plugin.flag(player, "Killaura", String.format("blatant-packet (yDiff=%.1f pDiff=%.1f)", yawDiff, pitchDiff), null);
                data.setBuffer("Killaura", 5.0);
            }
        }

        // ── C: Attack without swing packet ───────────────────────────────────
        long lastSwing   = data.lastSwingTime;
        // The grace period grows with ping, capped at 400 ms. Ping 150 gives 850 ms, and ping 600
        // gives the maximum of 1100 ms.
        long tolerance   = 700L + Math.min(data.getPing(), 400L);
        // Also requires no interaction within 800 ms, so an attack just after another interaction
        // is not scored as swingless.
        if (!recentVel && now - lastSwing > tolerance && now - data.lastInteractTime > 800L) {
            data.addBuffer("Killaura", 2.5);
            data.recordSignal("packet-combat-noswing", 1.0, now);
            if (data.getBuffer("Killaura") >= 10) {
                plugin.flag(player, "Killaura", "no-swing-packet (" + (now - lastSwing) + "ms)", null);
                data.setBuffer("Killaura", 4.0);
            }
        }

        // ── D: Packet-order violation ─────────────────────────────────────────
        // Flags a use packet arriving 15–500 ms after the last flying packet.
        long flyTime = data.lastFlyingPacketTime;
        long useTime = data.lastUseEntityTime;
        if (!recentVel && flyTime > 0 && useTime > 0) {
            // Gap between the last use-entity packet and the last flying packet. Fly at 1000 and
            // use at 1040 gives 40, which scores; a 10 ms or 600 ms gap does not.
            long gap = useTime - flyTime;
            if (gap > 15 && gap < 500 && !data.exempt) {
                // Sections B, C and D all add to the same "Killaura" buffer, so several signals in
                // one attack stack before any threshold is checked.
                data.addBuffer("Killaura", 2.0);
                data.recordSignal("packet-order", 1.2, now);
                if (data.getBuffer("Killaura") >= 12) {
                    plugin.flag(player, "Killaura", String.format("packet-order (use=%dms after fly)", gap), null);
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }

        // ── E: Rotation freeze post-attack ───────────────────────────────────
        List<Float> yawHist = data.getYawHistory();
        if (yawHist.size() >= 2) {
            // Compares the first two yaw history entries. A change under 0.04° while the aim is
            // still more than 22° off the target counts as a frozen view.
            float postDelta = Math.abs(normalizeYaw(yawHist.get(0) - yawHist.get(1)));
            if (!recentVel && postDelta < 0.04f && yawDiff > 22f) {
                // Uses its own "KillauraSoft" buffer, which reports under a separate check name
                // and keeps its own thresholds.
                data.addBuffer("KillauraSoft", 1.6);
                if (data.getBuffer("KillauraSoft") >= 7.5) {
                    plugin.flag(player, "Killaura (Legit)", String.format("post-hit-rotation-freeze (hDelta=%.3f yDiff=%.1f)", postDelta, yawDiff), null);
                    data.setBuffer("KillauraSoft", 3.0);
                }
            }
        }

        // Decays only when both yaw and pitch are within 42° of the target, so an attack that
        // scored above may still decay here if its angles were moderate.
        if (yawDiff <= 42f && pitchDiff <= 42f && (!recentVel || now - lastSwing <= Math.max(500L, tolerance))) {
            data.decayBuffer("Killaura", 0.30);
        }
    }

    // ── CrystalAura ───────────────────────────────────────────────────────────

    private void checkCrystalTiming(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        
        long now = System.currentTimeMillis();
        // Time since the previous crystal placement. If lastCrystalTime is still 0, the gap is
        // huge and the decay branch runs.
        long gap = now - data.lastCrystalTime;
        
        // Cooldown: don't alert more than once per 2 seconds to avoid spam
        long lastAlert = now - data.lastCrystalAlert;

        // Too fast (< 50ms)
        if (gap < 50 && !data.exempt) {
            // Weighs a sub-50 ms gap at 2.0. Four in a row reach 8, which passes 6 and flags,
            // provided more than 2 s have passed since the last crystal alert.
            data.addBuffer("CrystalAura", 2.0);
            if (data.getBuffer("CrystalAura") > 6.0 && lastAlert > 2000) {
                plugin.flag(player, "CrystalAura", "too-fast (" + gap + "ms)", null);
                data.setBuffer("CrystalAura", 3.0);
                data.lastCrystalAlert = now;
            }
        } else if (gap < 120 && !data.exempt) {
            data.addBuffer("CrystalAura", 0.8);
            if (data.getBuffer("CrystalAura") > 10.0 && lastAlert > 2000) {
                plugin.flag(player, "CrystalAura", "rapid-rate (" + gap + "ms)", null);
                data.setBuffer("CrystalAura", 4.0);
                data.lastCrystalAlert = now;
            }
        } else {
            // Decays very slowly, so suspicion from fast bursts lingers across many normal
            // placements.
            data.decayBuffer("CrystalAura", 0.05);
        }
        
        // Aim Snap check against PlayerData samples
        PlayerData.Sample sample = data.getLastSample();
        if (sample != null) {
            // Raw difference from the last sample. Unlike the timing and burst flags, the aim-snap
            // flag is not gated by lastAlert.
            float yawChange = Math.abs(player.getLocation().getYaw() - sample.yaw);
            float pitchChange = Math.abs(player.getLocation().getPitch() - sample.pitch);
            // Threshold for aim snap during combat (30 degrees)
            if (yawChange > 30f || pitchChange > 30f) {
                if (gap < 100) { 
                    data.addBuffer("CrystalAura", 2.5);
                    if (data.getBuffer("CrystalAura") > 8.0) {
                        plugin.flag(player, "CrystalAura", "aim-snap (rot=" + yawChange + "/" + pitchChange + ")", null);
                        data.setBuffer("CrystalAura", 4.0);
                    }
                }
            }
        }
        // Records the current placement before the burst count, so it is included in the count
        // below.
        data.addCrystalTime(now);

        // Burst detection
        long burstCount = Collections.unmodifiableList(data.crystalTimes).stream()
            .filter(t -> now - t < 500L).count();
        // Six placements, this one included, inside 500 ms counts as a burst.
        if (burstCount >= 6 && !data.exempt) {
            data.addBuffer("CrystalAura", 3.0);
            if (data.getBuffer("CrystalAura") > 6.0 && lastAlert > 2000) {
                plugin.flag(player, "CrystalAura", String.format("burst (%d crystals in %dms)", burstCount, BURST_WINDOW_MS), null);
                data.setBuffer("CrystalAura", 3.0);
                data.lastCrystalAlert = now;
            }
        }
        // Updated last so every gap above is measured from the previous placement, not this one.
        data.lastCrystalTime = now;
    }

    private void checkCrystalSurround(Player player, Location crystalLoc) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getData(player);
        if (data == null || data.exempt) return;

        long now = System.currentTimeMillis();
        long lastAlert = now - data.lastCrystalAlert;

        // Track crystal placement locations + times
        data.crystalPlaceTimes.addFirst(now);
        // Stores a clone so later changes to the caller's Location object do not alter the stored
        // history.
        data.crystalPlaceLocations.addFirst(crystalLoc.clone());
        // Times and locations are pushed and trimmed together, so index i in both deques refers to
        // the same placement and each holds at most 10.
        while (data.crystalPlaceTimes.size() > 10) {
            data.crystalPlaceTimes.removeLast();
            data.crystalPlaceLocations.removeLast();
        }

        // Count crystals near other players in last 2 seconds
        List<Long> times = new ArrayList<>(data.crystalPlaceTimes);
        // Snapshots into lists for indexed access in the loop below.
        List<Location> locs = new ArrayList<>(data.crystalPlaceLocations);

        // Each other player within 6 blocks of the new crystal is tested on their own, so one
        // placement near two crowded opponents can add to the buffer twice.
        for (Player other : player.getWorld().getPlayers()) {
            if (other.getLocation().distanceSquared(crystalLoc) > 36.0) continue; // skip if > 6 blocks away
            if (other == player) continue;
            Location otherLoc = other.getLocation();
            if (otherLoc.distance(crystalLoc) > 6.0) continue;

            // Count crystals within 4 blocks of other
            int count = 0;
            // Counts placements from the last 2 s within 4 blocks of that opponent. Four or more
            // adds 3.0, and the flag also needs more than 2 s since the last crystal alert.
            for (int i = 0; i < locs.size() && i < times.size(); i++) {
                if (now - times.get(i) < 2000 && locs.get(i).distance(otherLoc) < 4.0) {
                    count++;
                }
            }
            if (count >= 4) {
                data.addBuffer("CrystalAura", 3.0);
                if (data.getBuffer("CrystalAura") > 8.0 && lastAlert > 2000) {
                    plugin.flag(player, "CrystalAura", String.format("surround (%d crystals near %s)", count, other.getName()), null);
                    data.setBuffer("CrystalAura", 4.0);
                    data.lastCrystalAlert = now;
                }
            }
        }
    }

    // ── Nuker ─────────────────────────────────────────────────────────────────

    private void checkNukerSpread(Player player, PlayerData data, BlockBreakEvent event, long now, long lastBreak) {
        if (!plugin.isCheckEnabled("block", "nuker")) return;
        long elapsed = now - lastBreak;
        
        // Track angular spread: if they hit diverse blocks very fast (< 100ms)
        // at high angular deviations, it's likely a script.
        Location playerLoc = player.getEyeLocation();
        // Aims at the block centre rather than its corner, so the directions reflect where the
        // player had to look.
        Location blockLoc = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        Vector toBlock = blockLoc.toVector().subtract(playerLoc.toVector()).normalize();
        
        // Holds the most recent unit direction at the front, capped at 6 entries.
        data.breakDirections.addFirst(toBlock.clone());
        while (data.breakDirections.size() > 6) data.breakDirections.removeLast();
        
        List<Vector> dirs = new ArrayList<>(data.breakDirections);
        if (dirs.size() < 10) return;

        // Count direction pairs more than 75 degrees apart
        int highDeviations = 0;
        // Compares every pair of directions: n directions give n(n−1)/2 pairs, e.g. 45 pairs for
        // 10.
        for (int i = 0; i < dirs.size() - 1; i++) {
            for (int j = i + 1; j < dirs.size(); j++) {
                double dot = dirs.get(i).dot(dirs.get(j));
                // Clamps the dot product to [−1, 1] because rounding in normalised vectors can
                // push it slightly outside, where acos returns NaN.
                double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
                if (angle > 75.0) highDeviations++;
            }
        }
        // Needs both a wide spread and a break within 100 ms of the previous one; any other break
        // decays the buffer by 1.0.
        if (highDeviations >= 12 && elapsed < 100) {
            data.addBuffer("Nuker", 1.5);
            if (data.getBuffer("Nuker") > 12.0) {
                plugin.flag(player, "Nuker", String.format("impossible angular spread (%d pairs, %dms)", highDeviations, elapsed), event);
                data.setBuffer("Nuker", 5.0);
            }
        } else {
            data.decayBuffer("Nuker", 1.0);
        }
    }

    // ── Aim / Entropy analysis helpers ────────────────────────────────────────

    private static long rotationGranularity(List<Float> yaws) {
        // Returns −1 for fewer than two yaws, 1 as soon as the running GCD reaches 1, and 0 if
        // every value is filtered out as noise.
        if (yaws.size() < 2) return -1;
        long g = 0;
        for (float y : yaws) {
            // Scales to integer micro-degrees so a GCD can be taken. Yaws 0.15 and 0.3 become
            // 150000 and 300000, giving a granularity of 150000.
            long scaled = Math.abs(Math.round(y * 1e6));
            if (scaled < 100) continue; // noise filter
            g = gcd(g, scaled);
            if (g == 1) return 1;
        }
        return g;
    }

    private void checkWTap(Player player, PlayerData data, long now) {
        if (!plugin.isCheckEnabled("combat", "killaura")) return;
        if (data.exempt || data.hasRecentVelocity()) return;
        List<Long> attacks = data.getAttackTimes();
        // Needs at least 4 recorded attacks, and then at least 5 within the last 2 s, before
        // sprint timing is examined.
        if (attacks.size() < 4) return;
        
        // Frequency: multiple attacks in a tight window
        long recent = attacks.stream().filter(t -> now - t < 2000L).count();
        if (recent < 5) {
            data.decayBuffer("WTap", 0.2);
            return;
        }

        // Sprint reset check: attacks within 180ms of the last sprint change.
        long lastAtk = data.lastSprintChange;
        // Counts attacks within 180 ms of the last sprint change, before or after it. With a
        // change at t = 1000, attacks at 900 and 1150 both count.
        long resetGaps = attacks.stream()
            .filter(t -> Math.abs(t - lastAtk) < 180)
            .count();

        if (resetGaps >= 1) {
            data.addBuffer("WTap", 1.5);
            if (data.getBuffer("WTap") > 8.0) {
                plugin.flag(player, "WTap", String.format("sprint-reset (freq=%d/2s)", recent), null);
                data.setBuffer("WTap", 4.0);
            }
        } else {
            data.decayBuffer("WTap", 0.3);
        }
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm. gcd(0, x) = x, which lets rotationGranularity start its running
        // value at 0.
        while (b != 0) { long t = b; b = a % b; a = t; }
        return a;
    }

    private static double rotationEntropy(List<Float> yaws) {
        // With fewer than 16 samples it reports full entropy, so short histories never look
        // suspicious.
        if (yaws.size() < 16) return 1.0;
        // Bin yaws into 16 buckets
        int[] bins = new int[16];
        float minYaw = Float.MAX_VALUE;
        float maxYaw = -Float.MAX_VALUE;
        for (float y : yaws) {
            float abs = Math.abs(y);
            if (abs < minYaw) minYaw = abs;
            if (abs > maxYaw) maxYaw = abs;
        }
        // If all absolute yaws are within 0.001 of each other, the binning would divide by about
        // zero, so zero entropy is returned instead.
        if (maxYaw - minYaw < 0.001) return 0.0;

        for (float y : yaws) {
            float normalized = (Math.abs(y) - minYaw) / (maxYaw - minYaw);
            // Maps the normalised value to bins 0–15. The maximum gives 16, which is clamped into
            // bin 15.
            int b = (int) Math.min(15, normalized * 16);
            bins[b]++;
        }
        // Shannon entropy
        double entropy = 0.0;
        for (int count : bins) {
            if (count == 0) continue;
            double p = (double) count / yaws.size();
            entropy -= p * Math.log(p) / Math.log(2);
        }
        // Max entropy for 16 bins = log2(16) = 4.0
        double maxEntropy = Math.log(16) / Math.log(2);
        // Divides by 4 to scale the result to 0–1. One sample per bin gives 1.0, and samples split
        // evenly across two bins give 1 bit, or 0.25.
        return entropy / maxEntropy;
    }

    /** Remove outliers > 2σ. */
    private static List<Float> removeOutliers(List<Float> data) {
        // Returns the input list itself when it is too short or its spread is near zero; otherwise
        // it returns a new filtered list.
        if (data.size() < 4) return data;
        double mean   = data.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        double stddev = standardDeviation2(data);
        if (stddev < 0.0001) return data;
        // Keeps values within 2 standard deviations. With mean 10 and deviation 2, values from 6
        // to 14 survive.
        return data.stream()
            .filter(v -> Math.abs((v - mean) / stddev) <= 2.0)
            .collect(Collectors.toList());
    }

    private static double blockBreakSpeed(ItemStack tool, Block block, Player player) {
        double speed = 1.0;
        int efficiency = 0;

        // An empty hand keeps the base speed of 1.0 and skips the tool and enchantment logic.
        if (tool != null && tool.getType() != Material.AIR) {
            for (Enchantment ench : tool.getEnchantments().keySet()) {
                String key = ench.getName().toUpperCase();
                if (key.contains("DIG_SPEED") || key.contains("EFFICIENCY")) {
                    efficiency = tool.getEnchantments().get(ench);
                    break;
                }
            }

            // Determine if the tool is effective on the block
            String toolName = tool.getType().name();
            String blockName = block.getType().name();
            boolean effective = false;

            // PICKAXE is tested before AXE because "PICKAXE" also contains "AXE". In the reverse
            // order, pickaxes would be classed as axes.
            if (toolName.contains("PICKAXE")) {
                effective = blockName.contains("STONE") || blockName.contains("ORE") || blockName.contains("IRON") || blockName.contains("GOLD")
                         || blockName.contains("DIAMOND") || blockName.contains("NETHERITE") || blockName.contains("OBSIDIAN")
                         || blockName.contains("DEEPSLATE") || blockName.contains("COAL") || blockName.contains("COPPER")
                         || blockName.contains("LAPIS") || blockName.contains("EMERALD") || blockName.contains("REDSTONE")
                         || blockName.contains("NETHERRACK") || blockName.contains("BASALT") || blockName.contains("BLACKSTONE");
                speed = toolTierSpeed(toolName);
            } else if (toolName.contains("AXE")) {
                effective = blockName.contains("LOG") || blockName.contains("WOOD") || blockName.contains("PLANKS")
                         || blockName.contains("FENCE") || blockName.contains("STAIRS") || blockName.contains("CHEST")
                         || blockName.contains("SIGN") || blockName.contains("DOOR") || blockName.contains("GATE");
                speed = toolTierSpeed(toolName);
            } else if (toolName.contains("SHOVEL")) {
                effective = blockName.contains("DIRT") || blockName.contains("GRASS") || blockName.contains("SAND")
                         || blockName.contains("GRAVEL") || blockName.contains("CLAY") || blockName.contains("SNOW")
                         || blockName.contains("SOUL");
                speed = toolTierSpeed(toolName);
            }

            // Efficiency counts only on blocks the tool is effective on. A diamond pickaxe with
            // level 5 on stone gives 8 + 25 + 1 = 34.
            if (effective && efficiency > 0) {
                speed += (efficiency * efficiency) + 1;
            }
        }

        if (player.getPotionEffect(PotionEffectType.HASTE) != null) {
            int amp = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            // Haste multiplies by 1 + 0.2 per level, so amplifier 1 gives ×1.4.
            speed *= 1.0 + (0.2 * (amp + 1));
        }
        if (player.getPotionEffect(PotionEffectType.MINING_FATIGUE) != null) {
            int amp = player.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier();
            // Mining Fatigue multiplies by 0.3 per level: amplifier 0 gives ×0.3, and amplifier 2
            // gives ×0.027.
            speed *= Math.pow(0.3, amp + 1);
        }

        // Simple penalties
        if (!player.isOnGround()) {
            // Being airborne and having the eyes in liquid each divide the speed by 5, so both
            // together divide by 25.
            speed /= 5.0;
        }
        if (player.getEyeLocation().getBlock().isLiquid()) {
            speed /= 5.0;
        }

        return speed;
    }

    /** Base mining speed for the tool's material tier. */
    private static double toolTierSpeed(String toolName) {
        // Matches by name prefix, so "GOLD" also covers GOLDEN_ tool names. Any other prefix, such
        // as wooden tools, falls through to 2.0.
        if (toolName.startsWith("NETHERITE")) return 9.0;
        if (toolName.startsWith("DIAMOND")) return 8.0;
        if (toolName.startsWith("GOLD"))    return 12.0;
        if (toolName.startsWith("IRON"))    return 6.0;
        if (toolName.startsWith("STONE"))   return 4.0;
        return 2.0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  UTILITY
    // ══════════════════════════════════════════════════════════════════════════

    private static BoundingBox entityBox(Entity target, Location loc) {
        double hw, eh;
        // Players always get a fixed 0.6 × 1.8 box regardless of pose. Other entities take their
        // current bounding box's X width and height.
        if (target instanceof Player) {
            hw = 0.6;
            eh = 1.8; // Simplification for players
        } else {
            BoundingBox bb = target.getBoundingBox();
            hw = bb.getWidthX();
            eh = bb.getHeight();
        }
        // Centres the box horizontally on loc and starts it at loc's Y. A player at (10, 64, 10)
        // spans x 9.7–10.3, y 64–65.8 and z 9.7–10.3.
        return new BoundingBox(
                loc.getX() - hw / 2, loc.getY(),      loc.getZ() - hw / 2,
                loc.getX() + hw / 2, loc.getY() + eh, loc.getZ() + hw / 2
        );
    }

    private static boolean isNpc(Entity e) {
        // Only Player entities can be treated as NPCs. Any non-player returns false without
        // further checks.
        if (!(e instanceof Player)) return false;
        if (e.hasMetadata("NPC") || e.hasMetadata("CitizensNPC")) return true;
        Set<String> tags = e.getScoreboardTags();
        for (String t : tags) {
            // Lowercases each tag with Locale.ROOT, so the match does not depend on the server's
            // default locale.
            String lt = t.toLowerCase(Locale.ROOT);
            if (lt.contains("npc") || lt.contains("citizens")) return true;
        }
        // As a last resort, checks the runtime class name, which matches player implementations
        // whose class name contains "npc" or "citizens".
        String cn = e.getClass().getName().toLowerCase(Locale.ROOT);
        return cn.contains("citizens") || cn.contains("npc");
    }

    /**
     * An immutable record of an X/Y range and a count, separate from PlayerData.Sample, which the
     * crystal aim check reads.
     */
    static final class Sample {
        final double minX, minY, maxX, maxY;
        final int count;
        Sample(double minX, double minY, double maxX, double maxY, int count) {
            this.minX = minX; this.minY = minY;
            this.maxX = maxX; this.maxY = maxY;
            this.count = count;
        }
    }
}
