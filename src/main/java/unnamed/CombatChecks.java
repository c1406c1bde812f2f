/*
 * Scores each hit a player lands for signs of aim assist, kill aura and faked critical hits.
 * checkCombat counts the hit through checkCriticals, then runs four rotation checks only if the
 * player passes isEligible and has at least 30 recorded rotations; all four share a single copy of
 * that rotation history. checkKillAura is a separate entry point that reads the same attackCount,
 * which checkCriticals resets every 10 seconds. Most checks raise a violation level or named
 * buffer in PlayerData on a suspicious sample and report through plugin.flag past a threshold.
 * After reporting, they drop the value to a lower non-zero number so repeat offences are flagged
 * sooner, and otherwise decay it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class CombatChecks {

    /**
     * Used both to report through flag and, in two checks, to ask alertManager whether an alert
     * should be shown.
     */
    private final Main plugin;

    public CombatChecks(Main plugin) {
        this.plugin = plugin;
    }

    // checks rotations for aim assist and kill aura
    public final void checkCombat(Player player, PlayerData data, Entity target) {
        if (target == null || !(target instanceof LivingEntity)) {
            return;
        }

        // checkCriticals counts every hit on a living target (attackCount), which the eligibility
        // gate reads, so it runs first.
        checkCriticals(player, data, target);

        // This gate runs after checkCriticals, so an ineligible hit still counts toward
        // attackCount and the crit rate.
        if (!isEligible(data)) {
            return;
        }

        // need a decent amount of rotation data to run any of this
        if (data.rotationHistory.size() < 30) {
            return;
        }

        // snapshot the rotation history once
        List<PlayerData.Rotation> rotations = new ArrayList<>(data.rotationHistory);

        // The first two checks work on the copied history, while silent and predictive aim read
        // the player's live eye direction at the moment of the hit.
        checkSmoothing(player, data, rotations);
        checkSnaps(player, data, rotations);
        checkSilentAim(player, data, target);
        checkPredictiveAim(player, data, target);
    }

    /**
     * Looks at the spread of rotation deltas between neighbouring samples: a 30-entry history
     * gives 29 yaw and pitch deltas. Near-zero variance combined with a mean yaw step above 0.35
     * degrees is counted as machine-smoothed turning.
     */
    private void checkSmoothing(Player player, PlayerData data, List<PlayerData.Rotation> rotations) {
        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();

        for (int i = 0; i < rotations.size() - 1; i++) {
            // Yaw is wrapped so a turn across the ±180 seam is measured the short way: from 179 to
            // -179 the raw difference 358 becomes -2, so the delta is 2.
            yawDeltas.add((double) Math.abs(normalizeAngle(rotations.get(i).yaw - rotations.get(i + 1).yaw)));
            pitchDeltas.add((double) Math.abs(rotations.get(i).pitch - rotations.get(i + 1).pitch));
        }

        double yVariance = variance(yawDeltas);
        double pVariance = variance(pitchDeltas);
        double avgYaw = yawDeltas.stream().mapToDouble(d -> d).average().orElse(0);

        // near-zero variance on a moving crosshair means the rotations are almost perfectly smooth
        if (yVariance < 0.012 && pVariance < 0.008 && avgYaw > 0.35 && yawDeltas.size() >= 24) {
            data.setSmoothingVl(data.smoothingVl + 1);

            // The level first exceeds 10 on the eleventh straight match. Resetting to 5 means six
            // more matches flag again, while a non-match lowers it by one only when
            // smoothingVlUpdated is over 5000 ms old.
            if (data.smoothingVl > 10) {
                plugin.flag(player, "AimAssist",
                    String.format("smoothing-type-A (yVar=%.4f yMean=%.2f)", yVariance, avgYaw), null);
                data.setSmoothingVl(5);
            }
        } else {
            if (System.currentTimeMillis() - data.smoothingVlUpdated > 5000) {
                data.setSmoothingVl(Math.max(0, data.smoothingVl - 1));
            }
        }
    }

    /**
     * The difference is taken as entry i minus entry i+1, so a pair counts only when the earlier
     * index is newer. The gap must be under 10 ms, and the combined movement must exceed 12
     * degrees: yaw 10 and pitch 8 give sqrt(164) ≈ 12.8, which counts.
     */
    private void checkSnaps(Player player, PlayerData data, List<PlayerData.Rotation> rotations) {
        int snapCount = 0;

        for (int i = 0; i < rotations.size() - 1; i++) {
            long timeDiff = rotations.get(i).time - rotations.get(i + 1).time;
            double deltaTotal = Math.sqrt(
                Math.pow(normalizeAngle(rotations.get(i).yaw - rotations.get(i + 1).yaw), 2) +
                Math.pow(rotations.get(i).pitch - rotations.get(i + 1).pitch, 2)
            );
            if (timeDiff > 0 && timeDiff < 10 && deltaTotal > 12) {
                snapCount++;
            }
        }

        // large rotations within a few milliseconds, repeated several times
        if (snapCount >= 6) {
            data.setSnapVl(data.snapVl + 1);

            // Crossing 8 takes nine windows with six or more snaps; the reset to 4 makes the next
            // report come after five more.
            if (data.snapVl > 8) {
                plugin.flag(player, "AimAssist", "inhuman-corrections (snaps=" + snapCount + ")", null);
                data.setSnapVl(4);
            }
        } else {
            if (System.currentTimeMillis() - data.snapVlUpdated > 6400) {
                data.setSnapVl(Math.max(0, data.snapVl - 1));
            }
        }
    }

    /**
     * Measures how far the crosshair is from the target's mid-height point at the moment of each
     * hit. It keeps the last ten angles to see whether landing hits while looking well away from
     * the target is a pattern rather than a one-off.
     */
    private void checkSilentAim(Player player, PlayerData data, Entity target) {
        if (data.exempt || data.isInGracePeriod() || data.getPing() > 150) {
            return;
        }

        Location eye = player.getEyeLocation();
        Vector lookVec = eye.getDirection().normalize();
        Vector toTarget = target.getLocation().add(0, target.getHeight() * 0.5, 0)
            .toVector().subtract(eye.toVector()).normalize();

        // how far the crosshair is from the target's center right now
        double angleOffTarget = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, lookVec.dot(toTarget)))));

        // The deque holds the newest angle at the front and is trimmed to ten entries.
        data.silentAimAngles.addFirst(angleOffTarget);
        if (data.silentAimAngles.size() > 10) {
            data.silentAimAngles.removeLast();
        }

        // Starting from zero, a hit at over 55 degrees, with at least six such angles among the
        // last ten, adds 2.5 to the buffer. It therefore reaches 8 on the fourth such hit (2.5, 5,
        // 7.5, 10), and after the reset to 4 it reports again on the second. This buffer is not
        // decayed here.
        if (angleOffTarget > 55) {
            long highAngles = data.silentAimAngles.stream().filter(angle -> angle > 55).count();
            if (highAngles >= 6) {
                data.addBuffer("KillAuraSilent", 2.5);
                if (data.getBuffer("KillAuraSilent") >= 8) {
                    plugin.flag(player, "KillAura",
                        String.format("silent-aim (angle=%.1f count=%d)", angleOffTarget, highAngles), null);
                    data.setBuffer("KillAuraSilent", 4);
                }
            }
        }
    }

    // checks if the player is aiming at where a target is predicted to be rather than where it is
    private void checkPredictiveAim(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity)) {
            return;
        }

        // Index 0 is treated as the newest snapshot. Only the two newest are used, but fewer than
        // four stored snapshots skips the check.
        List<PositionSnapshot> history = data.getPositionHistory(target.getEntityId());
        if (history.size() < 4) {
            return;
        }

        PositionSnapshot latest = history.get(0);
        PositionSnapshot previous = history.get(1);
        long dt = latest.timestamp - previous.timestamp;
        // A gap that is zero, negative or over 150 ms makes the velocity estimate meaningless or
        // stale.
        if (dt <= 0 || dt > 150) {
            return;
        }

        // extrapolate where they'll be in one tick (50ms) from their recent velocity
        double vx = latest.posX - previous.posX;
        double vy = latest.posY - previous.posY;
        double vz = latest.posZ - previous.posZ;
        // Scales the last movement to one 50 ms tick: 0.2 blocks moved over 100 ms gives scale 0.5
        // and a predicted step of 0.1 blocks.
        double scale = 50.0 / dt;
        Vector predictedVel = new Vector(vx * scale, vy * scale, vz * scale);
        // target is barely moving, nothing to predict
        if (predictedVel.length() < 0.05) {
            return;
        }

        Location eye = player.getEyeLocation();
        Vector lookVec = eye.getDirection().normalize();

        // angle to where they are going to be vs where they actually are right now
        Vector predictedDir = latest.toLocation(player.getWorld()).toVector().add(predictedVel).subtract(eye.toVector()).normalize();
        Vector currentDir = latest.toLocation(player.getWorld()).toVector().subtract(eye.toVector()).normalize();
        double predictedAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, lookVec.dot(predictedDir)))));
        double currentAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, lookVec.dot(currentDir)))));

        // exponentially weighted accuracy of aiming at the predicted position
        data.predictionAccuracy = 0.9 * data.predictionAccuracy + 0.1 * (1.0 - (predictedAngle / 10.0));

        if (data.predictionAccuracy > 0.94 && data.attackCount > 15) {
            data.addBuffer("CombatPredictionEWMA", 1.0);
            if (data.getBuffer("CombatPredictionEWMA") > 8) {
                plugin.flag(player, "AimAssist",
                    String.format("consistent-prediction (accuracy=%.2f%%)", data.predictionAccuracy * 100), null);
                data.setBuffer("CombatPredictionEWMA", 4);
            }
        }

        // tolerance grows with the target's angular size and the player's ping
        double pingAllowance = Math.max(0, (data.getPing() - 30) * 0.002) * 50.0;
        double lagAllowance = Math.toDegrees(Math.atan2(0.4,
            Math.max(1.0, eye.distance(latest.toLocation(player.getWorld()))))) + 12.0 + pingAllowance;

        // A violation is aiming within 1.5 degrees of the predicted spot while being further than
        // the tolerance from the current one. The level is reset to 5 even when alertManager
        // suppresses the alert, and any other hit lowers it by one.
        if (predictedAngle < 1.5 && currentAngle > lagAllowance) {
            data.setPredictionVl(data.predictionVl + 1);

            if (data.predictionVl > 10) {
                if (plugin.alertManager.shouldAlert(data, "AimAssist")) {
                    plugin.flag(player, "AimAssist",
                        String.format("predictive-lock (pred=%.1f act=%.1f tol=%.1f)", predictedAngle, currentAngle, lagAllowance), null);
                }
                data.setPredictionVl(5);
            }
        } else {
            data.setPredictionVl(Math.max(0, data.predictionVl - 1));
        }
    }

    // common gates for the rotation checks
    private static boolean isEligible(PlayerData data) {
        if (data.exempt || data.isInGracePeriod()) return false;
        if (data.getPing() > 120) return false;
        if (data.getPingJitter() > 40.0) return false;
        if (data.attackIntervals.size() < 10) return false;
        if (data.attackCount < 16) return false;
        return System.currentTimeMillis() - data.lastAttackTime <= 800;
    }

    // kill aura checks on sprint direction and attack timing
    public final void checkKillAura(Player player, PlayerData data, Entity target) {
        if (target == null) return;
        if (data.exempt || data.isInGracePeriod()) return;

        // attackCount comes from checkCriticals, so this needs eight hits on living targets within
        // the current 10-second window.
        if (data.attackCount < 8) {
            return;
        }

        // hitting something roughly behind them while sprinting
        if (player.isSprinting()) {
            // Both directions are flattened to the horizontal plane. A dot below -0.75 means the
            // target is more than about 139 degrees from where the player faces.
            Vector look = player.getLocation().getDirection().setY(0).normalize();
            Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0).normalize();
            double dot = look.dot(toTarget);

            if (dot < -0.75 && data.getPing() < 150) {
                data.addBuffer("KillAuraBackwards", 2);
                // From zero, the fourth backwards sprint hit reaches 8 and flags; the reset to 3.5
                // means the next report comes on the second such hit.
                if (data.getBuffer("KillAuraBackwards") >= 7) {
                    plugin.flag(player, "KillAura", String.format("backwards-sprint-hit (dot=%.2f)", dot), null);
                    data.setBuffer("KillAuraBackwards", 3.5);
                }
            }
        }

        // a tight cluster of attack intervals is the giveaway
        List<Long> hits = Collections.unmodifiableList(data.attackIntervals);
        if (hits.size() >= 8) {
            double avgGap = hits.stream().mapToLong(l -> l).average().orElse(0);
            double gapVariance = 0;
            for (Long gap : hits) {
                gapVariance += Math.pow(gap - avgGap, 2);
            }
            gapVariance /= hits.size();
            double gapStdDev = Math.sqrt(gapVariance);

            // Example: gaps of 100 ± 3 ms give a standard deviation near 3 and an average of 100,
            // so the buffer grows. Five such hits in a row from zero reach 10, and the reset to 5
            // applies whether or not alertManager lets the alert through.
            if (gapStdDev < 4.0 && avgGap < 120) {
                data.addBuffer("KillAuraTiming", 2);
                if (data.getBuffer("KillAuraTiming") >= 10) {
                    if (plugin.alertManager.shouldAlert(data, "KillAura")) {
                        plugin.flag(player, "KillAura",
                            String.format("consistent-timing (stdDev=%.2f avg=%.1f)", gapStdDev, avgGap), null);
                    }
                    data.setBuffer("KillAuraTiming", 5);
                }
            } else {
                data.decayBuffer("KillAuraTiming", 0.5);
            }
        }
    }

    // checks for unnatural critical hit rates and mini-jump criticals
    private void checkCriticals(Player player, PlayerData data, Entity target) {
        if (target == null) return;

        // conditions of a vanilla critical hit
        boolean realCrit = player.getFallDistance() > 0
            && !player.isOnGround()
            && !player.isInsideVehicle()
            && !player.hasPotionEffect(PotionEffectType.BLINDNESS)
            && player.getVelocity().getY() < 0;

        long now = System.currentTimeMillis();
        // When the window is more than 10 seconds old, both counters are cleared before this hit
        // is counted. The hit therefore starts the new window at one.
        if (now - data.critWindowStart > 10000) {
            data.attackCount = 0;
            data.critCount = 0;
            data.critWindowStart = now;
        }

        data.attackCount++;
        if (realCrit) data.critCount++;

        if (realCrit) {
            double airY = data.lastDeltaY;
            double fall = player.getFallDistance();

            // skip hits in water, on ladders, vines or cobwebs
            if (player.getLocation().getBlock().getType().name().contains("WATER") ||
                player.getLocation().getBlock().getType().name().contains("LADDER") ||
                player.getLocation().getBlock().getType().name().contains("VINE") ||
                player.getLocation().getBlock().getType().name().contains("COBWEB")) {
                return;
            }

            // 14 crits out of 15 hits gives 0.933, above 0.92. With no buffer, every further real
            // crit flags while the rate stays high.
            double rate = data.attackCount < 10 ? 0 : (double) data.critCount / data.attackCount;

            if (data.attackCount >= 15 && rate > 0.92) {
                plugin.flag(player, "Criticals", String.format("abnormal-rate (rate=%.1f%%)", rate * 100), null);
            }

            // tiny vertical movement and almost no fall distance while airborne
            if (airY > -0.01 && airY < 0.1 && fall < 0.15 && !player.isOnGround()) {
                data.addBuffer("CriticalsAdv", 1.0);
                if (data.getBuffer("CriticalsAdv") > 5) {
                    plugin.flag(player, "Criticals", String.format("mini-jump (y=%.4f fall=%.4f)", airY, fall), null);
                    data.setBuffer("CriticalsAdv", 2);
                }
            } else {
                data.decayBuffer("CriticalsAdv", 0.2);
            }
        }
    }

    /**
     * Returns the population variance, or 0 for fewer than two values.
     */
    private static double variance(List<Double> values) {
        if (values.size() < 2) return 0;
        double avg = values.stream().mapToDouble(d -> d).average().orElse(0);
        return values.stream().mapToDouble(d -> Math.pow(d - avg, 2)).average().orElse(0);
    }

    /**
     * Wraps by whole turns into [-180, 180], so 270 becomes -90 and 540 becomes 180.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }
}
