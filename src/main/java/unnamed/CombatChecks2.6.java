/*
 * Scores one player's combat hits against rolling buffers kept in PlayerData (click intervals, hit
 * angles, yaw and pitch deltas, tick markers) to spot automated clicking and aiming. Each check
 * follows one pattern: when its statistic fires it adds to a named violation counter, calls
 * plugin.flag once the counter passes a threshold, then resets the counter to a lower value. When
 * the check is clean it decays the counter instead. Several tests share one counter, such as
 * "Autoclicker" or "KillauraSoft", so their increments add up. checkAutoclicker is the only method
 * here that appends click intervals, and the others that read that buffer see whatever has been
 * stored so far.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Holds no per-player state of its own: every buffer and counter lives in the PlayerData passed to
 * each check.
 */
public final class CombatChecks2 implements Listener {

    /**
     * Supplies flag(), the cancelEvents switch and the optional cpsTracker and tpsMonitor, each
     * null-checked before use.
     */
    private final Main plugin;
    private final CheckRegistry checkRegistry;
    private final AlertManager alerts;
    private final CombatTracker combatTracker;
    private final HitTracker hitTracker;

    private static final long BURST_WINDOW_MS = 500L;
    private static final int MAX_SAMPLES = 6;
    private static final double MAX_DISTANCE = 16.0;

    private static final double ANGLE_THRESHOLD = 0.18;
    private static final double AIM_ML_FLOOR = 0.12;

    /**
     * Immutable box of X and Y bounds plus a count; no other member of this class reads or writes
     * one.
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

    /**
     * Autoclicker detection from the statistics of click intervals.
     *
     * <p>Checks: raw CPS, timing regularity (std-dev), kurtosis (flat distribution),
     * Kolmogorov-Smirnov uniformity and repeated identical intervals.
     */
    private void checkAutoclicker(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Returns before anything is recorded, so clicks made while exempt or paused never enter
        // the interval buffer.
        if (data.checksDisabled || data.isClickCheckExempt() || data.isClickCheckPaused()) return;

        long now = System.currentTimeMillis();
        long lastClick = data.lastClickTime;
        // A zero lastClickTime means no earlier click; this method only reads the field and never
        // updates it.
        if (lastClick == 0) return;
        long interval = now - lastClick;
        // Gaps under 30 ms or over 3 s are dropped before storing, so bursts and long pauses don't
        // skew the statistics.
        if (interval < 30 || interval > 3000) return;

        // Stored before the size check, so the buffer keeps filling while the method still exits
        // early.
        data.addClickInterval(interval);

        // A read-only view of the live list, not a copy.
        List<Long> samples = Collections.unmodifiableList(data.clickIntervals);
        if (samples.size() < 8) return;

        // basic stats
        double avg = samples.stream().mapToLong(Long::longValue).average().orElse(0);
        double sd = populationStdDev(samples);
        // Math.max keeps the divisor at least 1 ms; for example a 125 ms mean gives 8 CPS.
        double cps = 1000.0 / Math.max(1.0, avg);

        if (plugin.cpsTracker != null) {
            // The cast truncates, so 8.9 CPS is reported as 8.
            plugin.cpsTracker.update(player, (int) cps);
        }
        // Runs on every hit once 8 samples exist, before the low-CPS exit below.
        alerts.onHit(player, data, event);

        // Below 4 CPS (a mean over 250 ms) the counter decays and every later test is skipped.
        if (cps < 4.0) { data.decayViolation("Autoclicker", 0.5); return; }

        // intervals below 35ms on average
        if (avg < 35 && !data.shouldSkip()) {
            // A mean under 35 ms is above about 28 CPS; at 2.5 a hit, the fifth such hit from zero
            // reaches 12.5 and flags. The return skips the remaining tests.
            data.addViolation("Autoclicker", 2.5);
            if (data.getViolation("Autoclicker") > 12.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("cps=%.1f (interval=%.0fms)", cps, avg), event);
                data.resetViolation("Autoclicker", 5.0);
            }
            return;
        }

        // timing consistency: allowed deviation grows with CPS
        final double sdThresh = 3.0 + cps * 0.8;
        // The allowed deviation grows with speed: at 10 CPS sdThresh is 3 + 8 = 11 ms, so a 100 ms
        // mean with 9 ms spread over at least 10 samples counts as stable.
        boolean stable = sd < sdThresh && avg < 200 && samples.size() >= 10 && cps >= 6;

        if (stable) {
            // At 1.2 a hit, nine stable hits from zero reach 10.8 and flag.
            data.addViolation("Autoclicker", 1.2);
            if (data.getViolation("Autoclicker") > 10.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("timing-regular (dev=%.1f mean=%.0fms)", sd, avg), event);
                data.resetViolation("Autoclicker", 5.0);
            }
        } else if (sd < sdThresh * 2.5 && avg < 150 && samples.size() >= 14 && cps >= 8) {
            // weaker regularity, only with more samples at high CPS
            data.addViolation("Autoclicker", 0.5);
            // The looser band allows 2.5 times the spread (27.5 ms at 10 CPS) but needs 14
            // samples, a mean under 150 ms and at least 8 CPS, and adds only 0.5 a hit.
            if (data.getViolation("Autoclicker") > 14.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("timing-suspect (dev=%.1f mean=%.0fms)", sd, avg), event);
                data.resetViolation("Autoclicker", 7.0);
            }
        } else {
            // This decay lowers the shared counter, offsetting points the later tests in the same
            // call may add.
            data.decayViolation("Autoclicker", 1.0);
        }

        // kurtosis: a very flat interval distribution
        double variance = samples.stream().mapToDouble(s -> Math.pow(s - avg, 2)).average().orElse(0);
        // The variance > 0 test stops a division by zero in the kurtosis when every interval is
        // equal.
        if (samples.size() >= 10 && variance > 0 && !data.shouldSkip()
                && cps >= 6) {
            double m4 = samples.stream().mapToDouble(s -> Math.pow(s - avg, 4)).average().orElse(0);
            // Kurtosis is the fourth central moment over the squared variance: about 3 for normal
            // data, 1.8 for uniform. The cutoff falls with speed, e.g. 1.6 − 0.5 = 1.1 at 10 CPS.
            double kurt = m4 / (variance * variance);
            if (kurt < 1.6 - (cps * 0.05) && sd < 12.0 && avg < 180) {
                data.addViolation("Autoclicker", 0.8);
                if (data.getViolation("Autoclicker") > 14.0) {
                    plugin.flag(player, "Autoclicker",
                            String.format("flat-distribution (kurt=%.2f dev=%.1f)", kurt, sd), event);
                    data.resetViolation("Autoclicker", 6.0);
                }
            }
        }

        // Kolmogorov-Smirnov distance to a uniform distribution over [min, max]
        if (samples.size() >= 20 && !data.shouldSkip() && avg < 200) {
            // Sorted on a copy because the samples view can't be modified.
            List<Long> sorted = new ArrayList<>(samples);
            Collections.sort(sorted);
            long min = sorted.get(0), max = sorted.get(sorted.size() - 1);
            double range = max - min;
            // A zero range (all intervals equal) would divide by zero in the uniform CDF.
            if (range > 0) {
                double ksMax = 0;
                for (int i = 0; i < sorted.size(); i++) {
                    // Compares the empirical CDF with a straight line from min to max. With 20
                    // values from 100 to 140, the 10th value at 120 gives 10/20 against 20/40, a
                    // gap of 0.
                    double cdfEmp = (double) (i + 1) / sorted.size();
                    double cdfUni = (sorted.get(i) - min) / range;
                    ksMax = Math.max(ksMax, Math.abs(cdfEmp - cdfUni));
                }
                // A distance under 0.08 means the intervals fill their range almost evenly. The sd
                // > 2 test leaves near-constant timings to the regularity test above.
                if (ksMax < 0.08 && sd > 2.0) {
                    data.addViolation("Autoclicker", 1.5);
                    if (data.getViolation("Autoclicker") > 12.0) {
                        plugin.flag(player, "Autoclicker",
                                String.format("ks-uniform (D=%.4f dev=%.1f)", ksMax, sd), event);
                        data.resetViolation("Autoclicker", 5.0);
                    }
                }
            }
        }

        // recent intervals within 1ms of the latest one
        if (samples.size() >= 5 && !data.shouldSkip()) {
            long last = samples.get(samples.size() - 1);
            // The sublist holds the four intervals just before the newest. For …, 100, 101, 99,
            // 100 followed by 100, all four lie within 1 ms, giving 4.
            long consecutiveSame = samples.subList(samples.size() - 5, samples.size() - 1).stream()
                    .filter(v -> Math.abs(v - last) <= 1)
                    .count();
            // Three of the four must match, and at 2.0 a hit the fifth such hit from zero passes
            // 8, sooner if other tests also add.
            if (consecutiveSame >= 3) {
                data.addViolation("Autoclicker", 2.0);
                if (data.getViolation("Autoclicker") > 8.0) {
                    plugin.flag(player, "Autoclicker",
                            String.format("identical-intervals (%d/%d at %dms)",
                                    consecutiveSame, 4, last), event);
                    data.resetViolation("Autoclicker", 4.0);
                }
            }
        }
    }

    /**
     * Tick-quantized timing detection: flags when nearly all click intervals
     * lie within 3ms of a multiple of 50ms (one tick).
     */
    private void checkTickQuantized(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.shouldSkip() || data.checksDisabled) return;
        List<Long> samples = Collections.unmodifiableList(data.clickIntervals);
        // Reads the buffer filled by checkAutoclicker and never adds to it itself.
        if (samples.size() < 12) return;

        double cps = 1000.0 / Math.max(1.0, samples.stream().mapToLong(Long::longValue).average().orElse(1000));
        // Under 8 CPS (a mean above 125 ms) the check never runs.
        if (cps < 8) return;

        // count intervals close to a multiple of 50ms
        long tickAligned = samples.stream()
                .filter(v -> v % 50 < 3 || v % 50 > 47)
                .count();

        // An interval counts as tick-aligned when its remainder mod 50 is 0–2 or 48–49, e.g. 101
        // or 149 but not 103. With 12 samples, 85% is 10.2, so 11 must align.
        if (tickAligned >= samples.size() * 0.85) {
            data.addViolation("Autoclicker", 1.0);
            if (data.getViolation("Autoclicker") > 10.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("tick-quantized (%d/%d)", tickAligned, samples.size()), event);
                data.resetViolation("Autoclicker", 5.0);
            }
        }
    }

    /**
     * Attack cooldown check: hits landed faster than the attack speed attribute allows.
     * Skipped when the server TPS is below 19.
     */
    private void checkAttackCooldown(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled) return;
        // Skipped under lag, since slow ticks stretch the tick gaps measured below.
        if (plugin.tpsMonitor != null && plugin.tpsMonitor.tps < 19.0) return;

        // Bukkit reports the attack charge as a 0–1 fraction.
        double cd = player.getAttackCooldown();
        int tick = data.currentTick;

        // A near-full charge only records the tick and returns, so a fully charged hit never
        // scores.
        if (cd >= 0.95) {
            data.lastFullCooldownTick = tick;
            return;
        }

        int last = data.lastFullCooldownTick;
        // Zero means no fully charged hit has been seen yet, so there is no start point.
        if (last == 0) return;

        // Falls back to 4.0 when the attribute is missing or the name lookup throws.
        double attackSpeed = 4.0;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.valueOf("GENERIC_ATTACK_SPEED"));
            if (attr != null) attackSpeed = attr.getValue();
        } catch (Exception ignored) {}

        // Ticks per attack at 20 ticks a second: speed 4 gives 5 ticks, and a sword's 1.6 gives
        // 12.5.
        double expectedCooldownTicks = 20.0 / attackSpeed;

        int dt = tick - last;
        // At speed 1.6 the limit is 10.625 ticks, so a hit 2–10 ticks after the last full charge
        // scores. Gaps of 0 or 1 tick are ignored.
        if (dt < expectedCooldownTicks * 0.85 && dt > 1) {
            data.addViolation("AttackCooldown", 1.5);
            if (data.getViolation("AttackCooldown") > 6.0) {
                // Ticks are shown as milliseconds at 50 ms each.
                plugin.flag(player, "AttackCooldown",
                        String.format("no-swing (elapsed=%dticks/%dms expected=%.1fticks/%dms speed=%.1f)",
                                dt, (long) dt * 50, expectedCooldownTicks,
                                (long) (expectedCooldownTicks * 50), attackSpeed), event);
                data.resetViolation("AttackCooldown", 3.0);
            }
        } else {
            data.decayViolation("AttackCooldown", 0.5);
        }
    }

    /**
     * Killaura angle analysis: the angle between the player's look direction and
     * the center of each hit target, checked for mean and spread.
     */
    private void checkKillauraAngle(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        if (data.checksDisabled || data.shouldSkip()) return;

        Location playerLoc = player.getEyeLocation();
        // Aims at the target's vertical middle: its location (feet) raised by half its height.
        Location targetLoc = target.getLocation().clone().add(0, target.getHeight() / 2.0, 0);

        Vector lookDir = playerLoc.getDirection().normalize();
        Vector toTarget = targetLoc.toVector().subtract(playerLoc.toVector()).normalize();

        double dot = lookDir.dot(toTarget);
        // Clamping keeps acos defined when rounding pushes the dot product just outside −1..1.
        double angleDeg = Math.toDegrees(Math.acos(clamp(dot, -1.0, 1.0)));

        // Stored before the 10-sample check, so the angle buffer fills from the first hit.
        data.addHitAngle(angleDeg);

        List<Double> angles = Collections.unmodifiableList(data.hitAngles);
        if (angles.size() < 10) return;

        double mean = angles.stream().mapToDouble(Double::doubleValue).average().orElse(90.0);
        double sd = stdDev(angles);

        // CPS from click timing
        List<Long> cps = Collections.unmodifiableList(data.clickIntervals);
        // With no click intervals the fallback of 500 ms gives 2 CPS, below both branch limits.
        double avgCps = 1000.0 / Math.max(1.0,
                cps.stream().mapToLong(Long::longValue).average().orElse(500));

        // The largest yaw turn in the buffer, so a player who isn't turning never scores here.
        double peakRot = data.yawDeltas.stream().mapToDouble(Math::abs).max().orElse(0.0);
        boolean perfectSnap = mean < 11.0 && sd < 3.2;
        // Small mean angle with little spread, while turning more than 2.5° at 7 CPS or more.
        if (perfectSnap && peakRot > 2.5 && avgCps >= 7.0) {
            data.addViolation("Killaura", 1.5);
            if (data.getViolation("Killaura") > 10.0) {
                plugin.flag(player, "Killaura",
                        String.format("heuristic-angle (mean=%.2fdeg cps=%.1f)", mean, avgCps), event);
                data.resetViolation("Killaura", 4.0);
            }
        } else if (mean < 4.0 && sd < 2.0 && avgCps >= 5 && peakRot > 1.5) {
            // near-perfect centering while rotating
            data.addViolation("Killaura", 2.0);
            if (data.getViolation("Killaura") > 10.0) {
                plugin.flag(player, "Killaura",
                        String.format("perfect-center (mean=%.2fdeg stddev=%.2f)", mean, sd), event);
                data.resetViolation("Killaura", 4.0);
            }
        } else {
            data.decayViolation("Killaura", 0.3);
        }
    }

    /**
     * AimAssist detection.
     *
     * <p>Checks how well the yaw deltas fit a common divisor (GCD) together with their
     * variance and magnitude, and whether pitch stays locked while the height changes.
     */
    private void checkAimAssist(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled || data.shouldSkip()) return;

        // Above 140 ms ping the rotation data is treated as unreliable; the counter decays and
        // nothing else runs.
        if (data.getPing() > 140) {
            data.decayViolation("AimAssist", 0.6);
            return;
        }

        List<Float> rawYaw = data.yawDeltas;
        List<Float> rawPitch = data.pitchDeltas;
        if (rawYaw.size() < 30) return;

        List<Long> cps = Collections.unmodifiableList(data.clickIntervals);
        // Too few clicks or hits decays the counter rather than leaving it.
        if (cps.size() < 8 || data.hitCount < 12) {
            data.decayViolation("AimAssist", 0.4);
            return;
        }

        List<Float> ygrimDeltas = removeOutliers(rawYaw);
        if (ygrimDeltas.size() < 20) return;

        List<Double> absYaw = new ArrayList<>();
        for (float val : ygrimDeltas) {
            float delta = Math.abs(val);
            // ignore very small movements
            if (delta > 0.025) absYaw.add((double) Math.abs(delta));
        }
        if (absYaw.size() < 18) return;

        // A result under 0.001, including 0 for a list of fewer than two values, is raised to
        // 0.001 so the division below stays bounded.
        double totalGcd = listGcd(absYaw);
        if (totalGcd < 0.001) totalGcd = 0.001;

        // share of deltas that are near a multiple of the GCD
        double matchCount = 0;
        for (double x : absYaw) {
            double q = x / totalGcd;
            // A delta matches when its quotient is within 0.1 of a whole number: with a divisor of
            // 0.15, 0.46 gives 3.07 and matches.
            if (Math.abs(q - Math.round(q)) < 0.1) matchCount++;
        }
        double consistency = matchCount / absYaw.size();

        double var = variance(absYaw);
        double meanAbs = absYaw.stream().mapToDouble(Double::doubleValue).average().orElse(0);

        double cpsAvg = 1000.0 / Math.max(1.0, cps.stream().mapToLong(Long::longValue).average().orElse(180));
        // The ratio needed falls from 0.98 for tiny turns to 0.94 once meanAbs reaches 1.5°; at
        // 0.75° it is 0.96.
        double gcdThreshold = 0.94 + (0.04 * (1.0 - Math.min(1.0, meanAbs / 1.5)));

        if (consistency > gcdThreshold && totalGcd > 0.0015 && var < 0.03 && meanAbs > 0.2 && meanAbs < 8.0
                && cpsAvg >= 5.5 && !data.checksDisabled) {
            data.addViolation("AimAssist", 0.45);
            if (data.getViolation("AimAssist") > 10.0) {
                plugin.flag(player, "AimAssist",
                        String.format("synthetic-rotation (ratio=%.2f var=%.4f avg=%.3f)", consistency, var, meanAbs), event);
                data.resetViolation("AimAssist", 5.0);
            }
        } else {
            data.decayViolation("AimAssist", 0.9);
        }

        // pitch locked while yaw moves
        if (rawPitch.size() >= 20 && rawYaw.size() >= 20) {
            // Uses absolute pitch deltas; a range under 0.0005 with a peak under 0.01 means pitch
            // barely moves.
            double maxPitch = rawPitch.stream().mapToDouble(Math::abs).max().orElse(0);
            double minPitch = rawPitch.stream().mapToDouble(Math::abs).min().orElse(0);
            double range = maxPitch - minPitch;

            if (data.lastLocation != null && range < 0.0005 && maxPitch < 0.01 && meanAbs > 1.0 && cpsAvg >= 6.5) {
                // only when the height changed by more than 1.5 blocks
                if (Math.abs(data.lastLocation.getY() - player.getLocation().getY()) > 1.5) {
                    data.addViolation("AimAssist", 0.35);
                    if (data.getViolation("AimAssist") > 12.0) {
                        plugin.flag(player, "AimAssist",
                                String.format("extreme-pitch-lock (range=%.8f)", range), event);
                        data.resetViolation("AimAssist", 6.0);
                    }
                }
            }
        }
    }

    private static double listGcd(List<Double> vals) {
        // Fewer than two values returns 0, which the caller raises to 0.001.
        if (vals.size() < 2) return 0;
        double result = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            result = gcd(result, vals.get(i));
            // Stops folding once the divisor falls below 0.001, the point where the caller treats
            // it as its floor.
            if (result < 0.001) return result;
        }
        return result;
    }

    // Euclid's algorithm with a 0.001 tolerance
    private static double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // Remainders of 0.001 or less count as zero, so floating values that are nearly multiples
        // still settle. For example, 0.45 and 0.3 reduce to 0.15.
        while (b > 0.001) {
            double t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    /** Attacking while the inventory is open. */
    private void checkInventoryCombat(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled) return;

        // At 2.0 a hit the fourth hit with an open inventory reaches 8 and flags. After the reset
        // to 2, every third such hit flags again.
        if (data.inventoryOpen) {
            data.addViolation("InventoryCombat", 2.0);
            if (data.getViolation("InventoryCombat") > 6.0) {
                plugin.flag(player, "InventoryCombat", "attack with open inventory", event);
                // Only the flagging hit is cancelled, and only when cancelEvents is on.
                if (plugin.cancelEvents) event.setCancelled(true);
                data.resetViolation("InventoryCombat", 2.0);
            }
        } else {
            data.decayViolation("InventoryCombat", 0.8);
        }
    }

    /**
     * Killaura (Legit) detection from several independent rotation signals.
     */
    private void checkKillauraSoft(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // There is no checksDisabled exit at the top; only signal 2 tests that flag. All seven
        // signals share one counter, so a single hit can add up to 11.8 and flag several times.
        List<Float> yaw = data.yawDeltas;
        List<Float> pitch = data.pitchDeltas;
        if (yaw.size() < 12 || pitch.size() < 12) return;

        List<Long> cps = Collections.unmodifiableList(data.clickIntervals);
        double avgCps = 1000.0 / Math.max(1.0,
                cps.stream().mapToLong(Long::longValue).average().orElse(500));
        double yawSd = deltaStdDev(yaw);
        double pitchSd = deltaStdDev(pitch);
        // Compares the signed value, so only a positive yaw delta above 2.0 sets it.
        boolean hasSignal = yaw.stream().anyMatch(v -> v > 2.0);

        // Signal 1: very low combined yaw/pitch deviation
        if (yawSd + pitchSd < 0.05 && hasSignal) {
            data.addViolation("KillauraSoft", 1.5);
            // At 1.5 a hit, four such hits from zero reach 6.0 and flag.
            if (data.getViolation("KillauraSoft") > 5.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("rotation-smooth (dev=%.5f)", yawSd + pitchSd), event);
                data.resetViolation("KillauraSoft", 4.0);
            }
        }

        // Signal 2: pitch stays stable while yaw moves
        if (pitchSd < 0.01 && yawSd > 0.6 && !data.checksDisabled && avgCps >= 7) {
            data.addViolation("KillauraSoft", 2.0);
            // Uses >=, so three hits at 2.0 from zero reach 6.0 and flag.
            if (data.getViolation("KillauraSoft") >= 5.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("frozen-pitch (yDev=%.3f pDev=%.5f cps=%.1f)", yawSd, pitchSd, avgCps), event);
                data.resetViolation("KillauraSoft", 3.5);
            }
        }

        // Signal 3: low rotation entropy
        double rotEntropy = rotationEntropy(yaw);
        // Entropy under 0.3 also meets signal 6, so above 10 CPS both can add on the same hit.
        if (rotEntropy < 0.4 && hasSignal && yaw.size() >= 16 && avgCps >= 6) {
            data.addViolation("KillauraSoft", 1.8);
            if (data.getViolation("KillauraSoft") >= 8.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("low-entropy (H=%.3f cps=%.1f)", rotEntropy, avgCps), event);
                data.resetViolation("KillauraSoft", 3.5);
            }
        }

        // Signal 4: narrow range of yaw delta magnitudes
        if (yaw.size() >= 16) {
            double yawMax = yaw.stream().mapToDouble(Math::abs).max().orElse(0);
            double yawMin = yaw.stream().mapToDouble(Math::abs).min().orElse(0);
            double yawRange = yawMax - yawMin;

            // Uses magnitudes: deltas all between 1.2 and 1.6 give a range of 0.4 with a peak of
            // 1.6 and score.
            if (yawRange < 0.5 && yawMax > 1.0 && avgCps >= 5) {
                data.addViolation("KillauraSoft", 1.0);
                if (data.getViolation("KillauraSoft") > 7.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("flat-delta-range (range=%.3f max=%.3f)", yawRange, yawMax), event);
                    data.resetViolation("KillauraSoft", 4.0);
                }
            }
        }

        // Signal 5: deviation of yaw jerk (change of change between deltas)
        if (yaw.size() >= 10) {
            List<Double> jerks = new ArrayList<>();
            // Builds size − 2 values from the change between successive absolute differences: yaw
            // 1.0, 1.5, 2.0 gives 0.5 and 0.5, a jerk of 0.
            for (int i = 0; i < yaw.size() - 2; i++) {
                double a1 = Math.abs(yaw.get(i) - yaw.get(i + 1));
                double a2 = Math.abs(yaw.get(i + 1) - yaw.get(i + 2));
                jerks.add(Math.abs(a1 - a2));
            }

            double jerkVar = stdDev(jerks);
            // Also needs the first stored yaw delta above 0.1 in the positive direction.
            if (jerkVar < 0.0003 && hasSignal && yaw.get(0) > 0.1) {
                data.addViolation("KillauraSoft", 1.5);
                if (data.getViolation("KillauraSoft") > 7.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("consistent-jerk (var=%.6f)", jerkVar), event);
                    data.resetViolation("KillauraSoft", 3.5);
                }
            }
        }

        // Signal 6: very low entropy at high CPS
        if (avgCps > 10.0 && rotEntropy < 0.3 && hasSignal) {
            data.addViolation("KillauraSoft", 2.0);
            if (data.getViolation("KillauraSoft") > 8.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("robotic-cps-aim (H=%.3f cps=%.1f)", rotEntropy, avgCps), event);
                data.resetViolation("KillauraSoft", 4.0);
            }
        }

        // Signal 7: consecutive yaw deltas of nearly equal magnitude
        if (yaw.size() >= 12 && pitch.size() >= 12) {
            int consecutiveMatches = 0;
            // Compares each delta with the next for i up to size − 3. Pairs such as 1.200 and
            // 1.205 count when the first exceeds 0.5, and six are needed.
            for (int i = 0; i < yaw.size() - 2; i++) {
                double curr = Math.abs(yaw.get(i));
                double next = Math.abs(yaw.get(i + 1));
                if (curr > 0.5 && Math.abs(curr - next) < 0.01) {
                    consecutiveMatches++;
                }
            }
            if (consecutiveMatches >= 6 && hasSignal) {
                data.addViolation("KillauraSoft", 2.0);
                if (data.getViolation("KillauraSoft") > 8.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("cinematic-smoothing (hits=%d)", consecutiveMatches), event);
                    data.resetViolation("KillauraSoft", 4.0);
                }
            }
        }
    }
}
