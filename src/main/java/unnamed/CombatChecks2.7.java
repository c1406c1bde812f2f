/*
 * Scores melee hits on a per-hit basis against several cheat patterns: fake critical hits, excess
 * reach, hitbox misses, kept sprint, fast target switching, multi-target attacks, correlated aim
 * signals and a bot-probability aim score. Every check reads and updates the attacker's
 * PlayerData, which holds the motion history, streaks, samples and named suspicion buffers. Each
 * pattern raises its buffer, and the buffer drains on clean hits. Crossing a threshold calls
 * plugin.flag and then resets the buffer to a nonzero floor, so a repeat offender is flagged again
 * after fewer hits. applyCombatDecay turns the resulting buffer levels into dampening values keyed
 * by monitor names, and the aim check reads and writes those same names.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class CombatChecks2 implements Listener {

    /**
     * Used for flagging, for the enable toggles (isCheckEnabled, cancelEnabled) and for looking up
     * a target player's own data.
     */
    private final Main plugin;
    /**
     * Used here only to test whether the attacker's location is in liquid or on a climbable block.
     */
    private final MovementListener checkRegistry;
    private final CombatTracker combatTracker;

    /**
     * Sits in front of reach flags: evaluate can suppress an alert, and clear is called on every
     * hit that lands within the allowed distance.
     */
    private final BlockTracker alerts2;

    private static final double BASE_REACH_MARGIN = 0.14;
    private static final double FLY_SPEED = 0.2;

    private static final double ANGLE_THRESHOLD = 0.18;

    private static final double AIM_ML_FLOOR = 0.12;

    /**
     * Immutable holder for a two-dimensional extent (min/max X and Y) together with a count.
     */
    static final class Sample {

        final double minX;
        final double minY;
        final double maxX;
        final double maxY;
        final int count;

        Sample(double minX, double minY, double maxX, double maxY, int count) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.count = count;
        }

    }



    /**
     * Passes the hit through a chain of early-return filters, each of which also moves the
     * "Criticals" buffer. Only the strict packet-burst, micro-hop, ground-spoof and long-streak
     * branches ever raise it.
     */
    private void checkCriticals(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Exempt, flying-allowed, mounted or ignored players are skipped, as are players with
        // fewer than 3 tracked ticks, which is too little motion history. The buffer bleeds by 0.5
        // in each of these cases.
        if (data.isExempt() || player.getAllowFlight() || player.isInsideVehicle() || data.isIgnored() || data.getTicksTracked() < 3) {
            data.decreaseBuffer("Criticals", 0.5);
            return;
        }

        var loc = player.getLocation();
        double y = data.motionY;
        double lastY = data.lastMotionY;
        double deltaY = Math.abs(y);
        long now = System.currentTimeMillis();

        // --- 1. ENVIRONMENT & GRACE PERIOD CHECKS ---
        boolean isLiquid = checkRegistry.isInLiquid(loc);
        boolean isClimbable = checkRegistry.isClimbable(loc);
        boolean isFlying = data.flying;
        boolean onGround = data.onGround;
        float fallDist = player.getFallDistance();

        // Grace period of 800ms
        if (onGround || isLiquid || isClimbable || (now - data.graceStartTime < 800)) {
            data.decreaseBuffer("Criticals", 0.6);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // --- 2. LEGITIMATE CRITICALS ALLOWANCE ---

        // Immediate pass if actually falling.
        // High fall distance + negative Y means they are critting.
        if (fallDist > 0.08f && y < -0.02) {
            data.decreaseBuffer("Criticals", 0.8);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // Reads the block that contains the player's location, which is the block at the feet and
        // not the one below them.
        Material blockType = loc.getBlock().getType();
        String matName = blockType.name();

        // A. Honey/Slime/Bed/Stairs/Slabs
        if (matName.contains("VINE") ||
                matName.contains("LADDER") ||
                matName.contains("WATER") ||
                matName.contains("LAVA") ||
                matName.contains("SLIME") ||
                matName.contains("HONEY") ||
                matName.contains("BED") ||
                matName.contains("STAIRS") ||
                matName.contains("SLAB")) {

            data.decreaseBuffer("Criticals", 0.8);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // B. Cobwebs
        if (blockType == Material.COBWEB) {
            data.decreaseBuffer("Criticals", 1.0);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // --- 3. ROBUST MICRO-JITTER LOGIC ---

        List<Vector> history = data.motionHistory;

        // Only process low airtime
        if (history.size() >= 2 && data.airTicks <= 2 && fallDist < 0.03f) {
            double m0 = history.get(0).getY();
            double m1 = history.get(1).getY();

            // m0 < -0.03: Falling/Loading (Starting position for packet burst)
            boolean strictMatch = m0 < -0.03 && m1 > 0.02 && m1 < 0.22 && !isFlying;

            if (strictMatch) {
                data.incrementCriticalStreak();

                // STRICT SCORING: The classic "up-down-up-down" needs to get high fast.
                data.increaseBuffer("Criticals", 2.5);

                if (data.criticalStreak >= 2 && data.getBuffer("Criticals") >= 5.0) {
                    plugin.flag(player, "Criticals", String.format("packet-burst-strict (m0=%.3f m1=%.3f)", m0, m1), event);
                    data.setBuffer("Criticals", 2.0);
                }
                // Returning here keeps the micro-hop, ground-spoof and streak branches from also
                // scoring this hit.
                return;
            }
        }

        // --- 4. MICRO HOP CRIT (Emulation of small packet crits) ---
        // Detect super tiny ascend -> immediately near zero / neg check sequences that manipulate the crit bit
        if (!isFlying && !onGround && data.airTicks <= 2 && fallDist < 0.03f) {
            // Three conditions must all hold: y must lie between -0.003 and 0.085, the fall
            // distance must be under 0.08, and y must differ from lastY by less than 0.012.
            boolean tinyAscend = y > -0.003 && y < 0.085;
            boolean resetSoon = player.getFallDistance() < 0.08f;
            boolean velAnomaly = Math.abs(y - lastY) < 0.012; // Abnormally consistent motion

            if (tinyAscend && resetSoon && velAnomaly) {
                data.incrementMicroHopStreak();
                // The increment grows with the streak as 0.9 plus 0.25 per streak step, capped at
                // 2.4. If each increment adds one, the first three hops add 1.15, 1.4 and 1.65
                // (total 4.2), and the fourth adds 1.9 (total 6.1), so the first flag comes on the
                // fourth hop.
                data.increaseBuffer("Criticals", 0.9 + Math.min(1.5, data.microHopStreak * 0.25));
                if (data.microHopStreak >= 3 && data.getBuffer("Criticals") >= 5.0) {
                    plugin.flag(player, "Criticals", String.format("micro-hop-crit (streak=%d y=%.4f prev=%.4f)", data.microHopStreak, y, lastY), event);
                    data.setBuffer("Criticals", 2.0);
                }
                return;
            }
        } else {
            // Leaving the low-airtime window ends the micro-hop streak; the critical streak is
            // left as it is.
            data.microHopStreak = 0;
        }

        // Instant Criticals (Cheating - Ground Spoof)
        if (!isFlying && onGround && deltaY < 0.001) {
            data.incrementCriticalStreak();
            data.increaseBuffer("Criticals", 2.0);
            if (data.criticalStreak >= 2 && data.getBuffer("Criticals") >= 5.0) {
                plugin.flag(player, "Criticals", "instant-criticals (ground-spoof)", event);
                data.setBuffer("Criticals", 2.5);
            }
            return;
        }

        // Feedback Loop for Suspicious Activity
        if (data.criticalStreak >= 4) {
            data.increaseBuffer("Criticals", 1.5);
            if (data.getBuffer("Criticals") > 6.0) {
                plugin.flag(player, "Criticals", "consecutive-suspicious (count=" + data.criticalStreak + ")", event);
                data.setBuffer("Criticals", 2.0);
            }
        } else {
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            data.decreaseBuffer("Criticals", 0.25);
        }
    }


    // ==================== REACH ====================

    private void checkReach(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        // Only creative mode is exempt; every other game mode goes through the full reach logic.
        GameMode gameMode = player.getGameMode();
        if (gameMode == GameMode.CREATIVE) {
            return;
        }

        Location eyeLoc = player.getEyeLocation();
        Vector eyePos = eyeLoc.toVector();
        int ping = data.getPing();
        double conf = data.getConfidence();

        PlayerData targetData = null;
        if (target instanceof Player) {
            targetData = plugin.getPlayerData((Player) target);
        }

        // targetData stays null for non-player targets, and it is passed to the distance
        // computation as null in that case.
        double distance = MovementSimulator.computeClosestEyeDistance(player, target, data, targetData);

        double vel = MovementSimulator.getAllowedSpeed(data);
        // Ping adds ping/2200 blocks, capped at 0.25, and is scaled by 0.85 above 250 ms. Example:
        // 200 ms gives 0.091, while 300 ms gives 0.136, reduced to 0.116.
        double pingComp = Math.min(ping / 2200.0, 0.25);
        // Confidence can add at most 0.035, a cap reached at a confidence of 8.75.
        double confComp = Math.min(conf / 250.0, 0.035);
        if (ping > 250) {
            pingComp *= 0.85;
        }
        double conPingComp = (data.lagging) ? 0.08 : 0;
        double velbypass = (data.hasRecentVelocity()) ? 0.12 : 0.0;
        double InfinityVel = (data.boostedVelocity) ? 0.25 : 0.0;
        double last = data.getPingVariance();
        double exPing = 0.0;
        // Ping variance above 15 adds 0.08 and variance above 10 adds 0.04; anything lower adds
        // nothing.
        if (last > 15.0) {
            exPing = 0.08;
        } else if (last > 10.0) {
            exPing = 0.04;
        }
        // The allowed distance starts at 3.0 blocks and adds each term above. Example: an allowed
        // speed of 0.2 and 100 ms ping with no other terms give 3.245, plus extraReach.
        double compensation = 3.0
                + Math.max(0.0, vel)
                + pingComp
                + confComp
                + conPingComp
                + velbypass
                + InfinityVel
                + exPing
                + RateLimitCheck.removePlayer(player).extraReach;
        double targetSpeed = target.getVelocity().length();
        // A moving target adds 0.3 times its speed, capped at 0.15. Example: a speed of 0.3 adds
        // 0.09, and the cap is reached at a speed of 0.5.
        if (targetSpeed > 0.1) {
            compensation += Math.min(0.15, targetSpeed * 0.3);
        }

        // The sample is recorded on every non-creative hit, before the distance is compared with
        // the allowance.
        data.addReachSample(distance);
        boolean passedDeepMonitor = data.isMonitorActive("combat-reach-deep", System.currentTimeMillis());

        // Starts at 1.0 and is lowered by ping and confidence, then clamped to [0.2, 0.99].
        // Example: 100 ms ping subtracts 0.25 and a confidence of 30 subtracts 0.25, leaving 0.5.
        // That value halves any overflow score and rules out cancelling the hit.
        double reachConfidence = 1.0
                - Math.min(0.35, ping / 400.0)
                - Math.min(0.25, conf / 120.0);
        if (data.lagging) {
            reachConfidence -= 0.25;
        }
        if (data.hasRecentVelocity()) {
            reachConfidence -= 0.10;
        }
        if (targetSpeed > 0.4) {
            reachConfidence -= 0.10;
        }
        reachConfidence = clamp(reachConfidence, 0.2, 0.99);

        if (distance > compensation) {
            double overflow = distance - compensation;
            // Example: an overflow of 0.05 scores 0.75 (the floor). An overflow of 0.15 scores
            // 2.25 + 2 = 4.25, and an overflow of 0.25 scores 3.75 + 5 = 8.75.
            double callbackProbabilityScore = overflow * 15.0;

            if (overflow > 0.1) {
                callbackProbabilityScore += 2.0;
            }
            if (overflow > 0.2) {
                callbackProbabilityScore += 3.0;
            }

            double weightedScore = Math.max(0.75, callbackProbabilityScore);
            if (reachConfidence < 0.6) {
                weightedScore *= 0.5;
            }
            data.increaseBuffer("Reach", weightedScore);

            // With no recent velocity, a single overflow of 0.25 (8.75) flags immediately, while
            // overflows of 0.05 need four hits (0.75 each).
            double flagLimit = data.hasRecentVelocity() ? 5.0 : 3.0;
            if (data.getBuffer("Reach") >= flagLimit) {
                // The buffer is reset to 1.0 whether or not alerts2 suppresses the flag.
                var decision = alerts2.evaluate(player, "Reach", overflow, String.format("%.2f", distance));
                if (!decision.suppressed) {
                plugin.flag(player, "Reach", String.format("%.2f", distance), event);
                    if (plugin.cancelEnabled) {
                        // High-confidence only: major overflow or distance beyond plausible range.
                        if (reachConfidence > 0.7 && (overflow > 0.1 || distance > 3.8)) {
                            event.setCancelled(true);
                        }
                    }
                }
                data.setBuffer("Reach", 1.0);
            }
            } else {
                data.decreaseBuffer("Reach", 0.15);
                alerts2.clear(player, "Reach");
            }

        // Average of the recorded reach samples
        if (passedDeepMonitor && distance > 3.15 && !data.lagging) {
            // The unmodifiable wrapper is a read-only view, so the stream below iterates
            // data.reachSamples itself.
            List<Double> snapshot = Collections.unmodifiableList(data.reachSamples);

            if (snapshot.size() >= 15) {
                double avgCps = snapshot.stream()
                        .mapToDouble(x -> x)
                        .average()
                        .orElse(0.0);

                // avgCps holds the mean recorded reach distance in blocks. Example: 100 ms ping
                // with a variance of 12 gives a limit of 3.2 + 0.045 + 0.02 = 3.265.
                if (avgCps > 3.2 + pingComp + (exPing * 0.5)) {
                    // Each such hit adds 1.2, and a flag needs a buffer strictly above 6.0, so six
                    // qualifying hits from empty (7.2). After the reset to 3.0, three more are
                    // needed.
                    data.increaseBuffer("ReachHeuristic", 1.2);
                    if (data.getBuffer("ReachHeuristic") > 6.0) {
                        plugin.flag(player, "Reach", String.format("%.2f", avgCps), event);
                        data.setBuffer("ReachHeuristic", 3.0);
                    }
                } else {
                    data.decreaseBuffer("ReachHeuristic", 0.3);
                }
            }
        }

        if (plugin.isCheckEnabled("combat", "hitbox") && !data.lagging) {
            Vector look = eyeLoc.getDirection();
            Location targetLoc = target.getLocation();

            // The total expansion ranges from 0.18 up to 0.32. Example: 100 ms ping, zero
            // confidence and a still target give 0.18 + 0.04 = 0.22 on every side.
            double baseExpand = 0.18;
            double pingBonus = Math.min(0.06, ping / 2500.0);
            double cpsBonus = Math.min(0.04, conf / 500.0);
            double moveBonus = (target.getVelocity().length() > 0.12) ? 0.04 : 0.0;

            BoundingBox box = getHitbox(target, targetLoc).expand(baseExpand + pingBonus + cpsBonus + moveBonus);
            
            // Casts a ray from the eye along the look direction for up to 7.5 blocks; a null
            // result means the ray never enters the expanded box.
            boolean isClearHit = box.rayTrace(eyePos, look, 7.5) != null;
            
            // Only flag if distance is significant and it's clearly a miss
            boolean isSuspiciousMiss = !isClearHit && distance > 2.2 && distance < compensation + 0.35;
            
            // Low ping (under 140) and no recent velocity are also required. At 0.9 per miss, a
            // flag needs a buffer above 6.0, which takes seven misses from empty.
            if (isSuspiciousMiss && !data.hasRecentVelocity() && ping < 140) { 
                 // Even with expanded hitbox, we missed.
                 data.increaseBuffer("Hitbox", 0.9);
                 if (data.getBuffer("Hitbox") > 6.0) {
                     plugin.flag(player, "Hitbox", "misaligned ray (extreme expansion)", event);
                     data.setBuffer("Hitbox", 2.5);
                 }
            } else {
                data.decreaseBuffer("Hitbox", 0.35);
            }
        }

        if (plugin.isCheckEnabled("combat", "reach")) {
            // Line of sight is governed by the reach toggle, not the hitbox toggle, and uses the
            // target's feet location.
            checkLineOfSight(player, data, target.getLocation());
        }
    }

    /**
     * Builds an axis-aligned box with its base at loc's Y and centred on loc's X and Z. Players
     * always get 0.6 by 1.8. Example: a player at (10, 64, 10) gives (9.7, 64, 9.7) to (10.3,
     * 65.8, 10.3). Other entities reuse their own X width and height, and the X width is applied
     * to Z as well.
     */
    private static BoundingBox getHitbox(Entity e, Location loc) {
        double width = 0.6, height = 1.8;

        if (!(e instanceof Player)) {
            BoundingBox bb = e.getBoundingBox();
            width = bb.getWidthX();
            height = bb.getHeight();
        }

        return new BoundingBox(
                loc.getX() - width / 2, loc.getY(), loc.getZ() - width / 2,
                loc.getX() + width / 2, loc.getY() + height, loc.getZ() + width / 2
        );
    }

    private void checkKeepSprint(Player player, PlayerData data,
            EntityDamageByEntityEvent event) {
        // Only runs while the attacker is sprinting, has no recent velocity and has at least 10
        // tracked ticks.
        if (!player.isSprinting() || data.hasRecentVelocity() || data.getTicksTracked() < 10) {
            return;
        }

        double kb = data.aw;
        double baseThreshold = 0.22;

        // The ax > 0.0 test guards the division. When aw is at or below 0.22, the buffer is left
        // untouched.
        if (kb > baseThreshold && data.ax > 0.0) {
            double efficiency = kb / data.ax; // >= 0.95 means nearly full preservation
            if (efficiency >= 0.95) {
                // Adds 1.2 per hit, so a flag at 8.0 takes seven hits from empty (8.4). It is
                // reported under "Killaura", and after the reset to 4.0, four more hits are
                // needed.
                data.increaseBuffer("KeepSprint", 1.2);
                if (data.getBuffer("KeepSprint") >= 8.0) {
                    plugin.flag(player, "Killaura", "KeepSprint (velocity reduction check)", event);
                    data.setBuffer("KeepSprint", 4.0);
                }
            } else {
                data.decreaseBuffer("KeepSprint", 0.3);
            }
        }
    }

    private void checkRapidSwitch(Player player, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent event) {
        // A) Quick switch (klasik sıralı)
        List<Entity> recentTargets = data.recentTargets;
        if (recentTargets.isEmpty()) {
            return;
        }

        // Compares against the first entry of recentTargets. If that entry is null or has the same
        // id, nothing below runs, including recordTarget.
        Entity last = recentTargets.get(0);
        if (last != null && last.getEntityId() != currentTarget.getEntityId()) {
            long delta = now - data.lastAttackTime;
            // A gap of more than 120 ms since lastAttackTime ends the method before the
            // multi-target window is updated.
            if (delta > 120) {
                return; 
            }

                Location eye = player.getEyeLocation();
                Vector v1 = last.getLocation().toVector().subtract(eye.toVector());
                Vector v2 = currentTarget.getLocation().toVector().subtract(eye.toVector());
                // Zero-length direction vectors are rejected, because normalising them would give
                // NaN and poison the angle.
                if (v1.lengthSquared() < 1.0E-6 || v2.lengthSquared() < 1.0E-6) {
                    return;
                }
                // The dot product is clamped to [-1, 1] so that rounding cannot push acos outside
                // its domain.
                double angle = Math.toDegrees(Math.acos(clamp(v1.normalize().dot(v2.normalize()), -1.0, 1.0)));

                // Example: targets on opposite sides of the player (about 180°) hit 50 ms apart
                // add 2.2, so the second such switch passes 4.0 (4.4) and flags. KillauraSoft
                // rises alongside it but never flags here.
                if (angle > 85 && delta < 70 && !data.lagging && !data.hasRecentVelocity()) {
                    data.increaseBuffer("MultiAura", 2.2);
                    data.increaseBuffer("KillauraSoft", 1.2);
                    if (data.getBuffer("MultiAura") > 4.0) {
                        plugin.flag(player, "MultiAura", String.format("rapid-switch (%.1fdeg in %dms)", angle, delta), event);
                        data.setBuffer("MultiAura", 2.0);
                    }
                }
            data.recordTarget(currentTarget.getEntityId(), now);
            // Counts every timestamp in targetHitTimes from the last 500 ms, including the one
            // just recorded.
            int uniqueWindow = 0;
            long windowStart = now - 500;
            for (Long ts : data.targetHitTimes.values()) {
                if (ts >= windowStart) uniqueWindow++;
            }
            List<Long> cps = Collections.unmodifiableList(data.clickIntervals);
            // Clicks per second come from the mean of the click intervals. Example: a mean of 100
            // gives 10.0; an empty list gives 0, which never passes the 8.0 test.
            double cpsVal = cps.isEmpty() ? 0 : (1000.0 / cps.stream().mapToLong(Long::longValue).average().orElse(1000));
            if (uniqueWindow >= 3 && cpsVal > 8.0 && !data.lagging && !data.hasRecentVelocity()) {
                // Adds 3.0 per hit, so the third qualifying hit passes 8.0 (9.0). After the reset
                // to 4.0, two more are needed.
                data.increaseBuffer("MultiAuraWindow", 3.0);
                if (data.getBuffer("MultiAuraWindow") > 8.0) {
                    plugin.flag(player, "MultiAura", String.format("multi-target (%d unique in 500ms cps=%.1f)", uniqueWindow, cpsVal), event);
                    data.setBuffer("MultiAuraWindow", 4.0);
                }
            } else {
                data.decreaseBuffer("MultiAuraWindow", 0.5);
            }
        }
    }

    /**
     * Runs the same 500 ms multi-target window as the one inside checkRapidSwitch, but with no
     * preconditions on the previous target or timing.
     */
    private void checkMultiTargetWindow(Player player, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent event) {
        data.recordTarget(currentTarget.getEntityId(), now);
        int unique = 0;
        long start = now - 500;
        for (Long ts : data.targetHitTimes.values()) if (ts >= start) unique++;
        List<Long> cps = Collections.unmodifiableList(data.clickIntervals);
        double cpsVal = cps.isEmpty()?0:(1000.0/cps.stream().mapToLong(Long::longValue).average().orElse(1000));
        if (unique >= 3 && cpsVal > 8.0 && !data.lagging && !data.hasRecentVelocity()) {
            data.increaseBuffer("MultiAuraWindow", 3.0);
            if (data.getBuffer("MultiAuraWindow") > 8.0) {
                plugin.flag(player, "MultiAura", String.format("multi-target (%d unique in 500ms cps=%.1f)", unique, cpsVal), event);
                data.setBuffer("MultiAuraWindow", 4.0);
            }
        } else {
            data.decreaseBuffer("MultiAuraWindow", 0.5);
        }
    }

    /**
     * For each buffer above its own floor, the dampening value is base + min(cap, buffer ×
     * factor). Example: a Reach buffer of 5.0 gives 0.8 + 0.6 = 1.4, and its 1.5 cap is reached at
     * a buffer of 12.5.
     */
    private static void applyCombatDecay(PlayerData data, long now) {
        if (data.getBuffer("Reach") > 1.0) {
            double dampen = 0.8 + Math.min(1.5, data.getBuffer("Reach") * 0.12);
            data.applyDampening("combat-reach", dampen, now);
        }
        if (data.getBuffer("Hitbox") > 1.5) {
            double dampen = 0.6 + Math.min(1.2, data.getBuffer("Hitbox") * 0.1);
            data.applyDampening("combat-hitbox", dampen, now);
        }
        if (data.getBuffer("Killaura") > 2.0) {
            double dampen = 0.9 + Math.min(1.8, data.getBuffer("Killaura") * 0.1);
            data.applyDampening("combat-killaura", dampen, now);
        }
        if (data.getBuffer("KillauraSoft") > 2.5) {
            double dampen = 0.7 + Math.min(1.4, data.getBuffer("KillauraSoft") * 0.08);
            data.applyDampening("combat-killaura-soft", dampen, now);
        }
        if (data.getBuffer("Criticals") > 1.2) {
            double dampen = 0.6 + Math.min(1.2, data.getBuffer("Criticals") * 0.12);
            data.applyDampening("combat-criticals", dampen, now);
        }
        if (data.getBuffer("MultiAura") > 1.2) {
            double dampen = 0.7 + Math.min(1.4, data.getBuffer("MultiAura") * 0.11);
            data.applyDampening("combat-multiaura", dampen, now);
        }
        if (data.getBuffer("Autoclicker") > 1.2) {
            double dampen = 0.6 + Math.min(1.2, data.getBuffer("Autoclicker") * 0.09);
            data.applyDampening("combat-autoclicker", dampen, now);
        }
        // "combat-aim-ml" is the same key that checkAimMl dampens and tests with isMonitorActive.
        if (data.getBuffer("KillauraML") > 1.0) {
            double dampen = 0.9 + Math.min(1.8, data.getBuffer("KillauraML") * 0.12);
            data.applyDampening("combat-aim-ml", dampen, now);
        }
    }

    /**
     * Sums several aim signals, subtracts credits for confidence and ping, and flags only past
     * 3.5. Example: aimRisk 1.0, crossMatch 0.8, Killaura buffer 4, consistency 0.5, shredding 2,
     * angleAnomaly 0.9, confidence 60 and ping 70 give 1 + 0.8 + 0.7 + 0.5 + 0.4 + 0.48 - 0.5 -
     * 0.1 = 3.28. That is below 3.5, so it decays.
     */
    private void checkKillauraCorrelation(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.lagging || data.hasRecentVelocity()) {
            return;
        }

        long now = System.currentTimeMillis();
        double aimRisk = data.aimRisk;
        double crossMatch = data.getCrossMatch();
        double killBuffer = data.getBuffer("Killaura");
        double aimFloor = 1.0 - data.consistency;
        double aimShredding = Math.min(0.8, data.getAimShredding() * 0.2);
        double impossibleAngle = Math.max(0.0, data.angleAnomaly - 0.7) * 2.4;
        double confidenceCredit = Math.min(0.8, data.getConfidence() / 120.0);
        double latencyCredit = Math.min(0.4, data.getPing() / 700.0);

        double correlation = aimRisk
                + crossMatch
                + (Math.max(0.0, killBuffer - 2.0) * 0.35)
                + aimFloor
                + aimShredding
                + impossibleAngle
                - confidenceCredit
                - latencyCredit;

        // Several heuristics converging becomes an explicit alert path.
        if (correlation < 3.5 || crossMatch < 0.30) {
            data.decayCorrelation(0.12);
            return;
        }

        // A false result from the cooldown ends the method with no flag and no buffer change.
        if (!tryAlertWithCooldown(data, "KillauraCorrelation", correlation, now)) {
            return;
        }

        plugin.flag(player, "Killaura",
                String.format("correlated-heuristics (conf=%.2f risk=%.2f cross=%.2f kBuf=%.2f)",
                        correlation, aimRisk, crossMatch, data.getBuffer("Killaura")), event);
        // Raising Killaura feeds back into later correlations at 0.35 per point above 2.
        // KillauraCorrelation is capped at 10.
        data.increaseBuffer("Killaura", 1.2);
        data.setBuffer("KillauraCorrelation", Math.min(10.0, data.getBuffer("KillauraCorrelation") + 1.0));
        data.recordAlert("killaura-correlation");
    }

    // ===== AIM ML (Heuristic Botness) =====
    private void checkAimMl(Player player, PlayerData data, EntityDamageByEntityEvent event, long now) {
        // Only when recently hit.
        if (now - data.lastAttackTime > 1500) return; // no recent targeting
        // Runs only while the aim monitor is active. Players who are very consistent (above 0.82)
        // with no shredding are also skipped unless the trusted monitor is active.
        if (!data.isMonitorActive("combat-aim-ml", now)) return;
        if (data.consistency > 0.82 && data.getAimShredding() == 0 && !data.isMonitorActive("combat-aim-ml-trusted", now)) {
            return;
        }

        double raw;
        // A model score computed within the last 40 ms is reused, so bursts of hits do not rerun
        // the model.
        if (now - data.mlScoreTime <= 40L) {
            raw = data.mlScore;
        } else {
            raw = BotProbabilityModel.calculateBotProbability(data.yawSamples, data.pitchSamples);
            data.setMlScore(raw, now);
        }
        double score = data.updateMlEwma(raw);

        // The smoothed score is updated before this test, so the first ten samples still feed it
        // without being judged.
        if (data.mlSampleCount < 10) {
            return;
        }

        double crossMatch = data.getCrossMatch();
        double threshold = 0.78;
        // With 25 or more baseline samples, the threshold becomes the baseline plus max(0.08, 2.2
        // × deviation), clamped to [0.72, 0.92]. Example: a baseline of 0.6 with a deviation of
        // 0.05 gives 0.71, which rises to 0.72. A baseline of 0.75 with a deviation of 0.1 gives
        // 0.97, which falls to 0.92.
        if (data.mlBaselineSamples >= 25) {
            double dynamicThreshold = data.mlBaseline + Math.max(0.08, data.getMlDeviation() * 2.2);
            threshold = Math.min(Math.max(0.72, dynamicThreshold), 0.92);
        }
        if (score >= threshold) {
            data.increaseBuffer("KillauraML", 1.1);
            // Example: a score of 0.85 gives 1.0 + 0.45 = 1.45.
            double dampen = 1.0 + Math.min(1.5, (score - 0.70) * 3.0);
            data.applyDampening("combat-aim-ml", dampen, now);
            if (crossMatch >= 0.70) {
                data.recordAlert("killaura-ml");
            }
        } else {
            data.decreaseBuffer("KillauraML", 0.12);
        }

        // At 1.1 per hit, reaching 6.0 takes six above-threshold hits from empty, and a flag also
        // needs crossMatch of at least 0.80.
        if (data.getBuffer("KillauraML") >= 6.0 && crossMatch >= 0.80 && !data.lagging && !data.hasRecentVelocity()) {
            // Example: a score of 0.9, crossMatch of 0.85 and consistency of 0.4 give 1.8 + 1.62 +
            // 0.85 + 0.6 = 4.87.
            double confidence = 1.8 + (score * 1.8) + crossMatch + (1.0 - data.consistency);
            if (!tryAlertWithCooldown(data, "KillauraML", confidence, now)) {
                return;
            }
            plugin.flag(player, "Killaura", String.format("aim-ml (score=%.3f ewma=%.3f thr=%.3f cross=%.2f conf=%.2f)", raw, score, threshold, crossMatch, confidence), event);
            data.increaseBuffer("Killaura", 1.2);
            // After the reset to 2.8, three more above-threshold hits reach 6.1.
            data.setBuffer("KillauraML", 2.8);
        }
    }

    /**
     * Counts distinct other targets from recentTargets that were attacked within a window scaled
     * by consistency and ping, and scores wide angles between them.
     */
    private void checkMultiAura(Player player, PlayerData data, Entity currentTarget,
                                long now, EntityDamageByEntityEvent event) {

        double consistency = data.consistency;
        int ping = data.getPing();

        List<Entity> recentTargets = data.recentTargets;
        long lastDelta = now - data.lastAttackTime;

        // Dynamic time window
        long window = 180L;
        if (consistency > 0.75) window = 220L;
        else if (consistency < 0.40) window = 160L;

        // Ping compensation
        if (ping > 200) window += 50L;
        else if (ping > 100) window += 25L;

        if (lastDelta > window) {
            return;
        }

        int sameTargetCount = 0;
        double maxAngleDiff = 0;

        Set<Integer> uniqueTargets = new HashSet<>();
        // Seeding the set with the current target's id skips that target and any duplicate ids, so
        // sameTargetCount counts only distinct other valid targets.
        uniqueTargets.add(currentTarget.getEntityId());

        Location eye = player.getEyeLocation();
        Vector currentDir = currentTarget.getLocation()
                .toVector()
                .subtract(eye.toVector())
                .normalize();

        for (Entity recentTargetRaw : recentTargets) {
            Entity recentTarget = recentTargetRaw;
            if (recentTarget == null || !recentTarget.isValid()) {
                continue;
            }

            int id = recentTarget.getEntityId();
            if (uniqueTargets.contains(id)) continue;

            sameTargetCount++;
            uniqueTargets.add(id);

            Vector tDir = recentTarget.getLocation()
                    .toVector()
                    .subtract(eye.toVector())
                    .normalize();

            double angle = Math.toDegrees(
                    Math.acos(clamp(currentDir.dot(tDir), -1.0, 1.0))
            );

            // Adaptive angle threshold
            double angleThreshold = 120;
            if (consistency > 0.75) angleThreshold = 140;
            else if (consistency < 0.4) angleThreshold = 105;

            // Ping compensation
            if (ping > 150) angleThreshold += 15;
            if (angle > angleThreshold && !data.lagging) {
                // Each target beyond the angle threshold adds 1.5, scaled to 1.05 at high
                // consistency or 1.95 at low consistency.
                double score = 1.5;
                if (consistency > 0.75) score *= 0.7;
                else if (consistency < 0.4) score *= 1.3;
                data.increaseBuffer("MultiAura", score);
            }

            if (angle > maxAngleDiff) {
                maxAngleDiff = angle;
            }
        }

        // Adaptive Multi Aura threshold (Buffer)
        double multiAuraThreshold = 5.0;
        if (consistency > 0.75) multiAuraThreshold = 7.0;
        else if (consistency < 0.4) multiAuraThreshold = 3.5;
        if (sameTargetCount >= 2) {

            // The allowed time grows with the widest angle. Example: 180° gives 250 + 80 = 330 ms,
            // which becomes 264 ms at high consistency or 396 ms at low consistency.
            double timeConstraint = (maxAngleDiff / 720.0) * 1000.0 + 80.0;

            if (consistency > 0.75) timeConstraint *= 0.8;
            else if (consistency < 0.4) timeConstraint *= 1.2;

            if (lastDelta < timeConstraint) {

                data.increaseBuffer("MultiAura", 2.0);

                if (data.getBuffer("MultiAura") > multiAuraThreshold) {
                    plugin.flag(player, "MultiAura",
                            String.format("%d targets (%.0fdeg in %dms)",
                                    sameTargetCount + 1, maxAngleDiff, lastDelta),
                            event);
                    // The reset keeps 60% of the threshold, e.g. 4.2 when the threshold is 7.0.
                    data.setBuffer("MultiAura", multiAuraThreshold * 0.6);
                }
            } else {
                data.decreaseBuffer("MultiAura", 0.5);
            }
        } else if (sameTargetCount > 0 && data.getPingVariance() > 15) {

            // A single other target only scores when ping variance is above 15, adding 0.8 per
            // hit.
            data.increaseBuffer("MultiAura", 0.8);

            if (data.getBuffer("MultiAura")  > multiAuraThreshold) {
                plugin.flag(player, "MultiAura", "switch-spam", event);
                data.setBuffer("MultiAura", 5.0);
            }
        } else {
            data.decreaseBuffer("MultiAura", 0.2);
        }
    }
}
