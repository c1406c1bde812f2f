/*
 * Runs anti-cheat combat checks for a player who has just damaged an entity: each private check
 * reads rolling histories and counters kept in the player's PlayerData, compares a statistic with
 * fixed or trust-scaled limits, and on a match adds to a named buffer such as Killaura,
 * AutoClicker, Criticals, Velocity or AutoBlock. When a buffer reaches its check's limit,
 * plugin.flag reports the player and the buffer is reduced, so a further flag needs fresh matches.
 * Several checks share one buffer, so weak evidence from different rotation tests adds up toward
 * the same Killaura flag. Some checks also write state that others read, such as attack times,
 * rotations and lastClickTime, and they often write it before testing exemptions. Static helpers
 * classify target entities by type, compute spread statistics and sample a line of sight through
 * blocks.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Bee;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Combat detection checks.
 * 
 * <p>This part covers rotation analysis (Killaura), AutoClicker, Criticals,
 * Velocity and AutoBlock detection.
 */
public final class CombatChecks2 implements Listener {
    /** Plugin instance */
    private final Main plugin;
    
    /** Location checks used for exemptions */
    private final LocationChecks checkRegistry;
    
    private final AlertManager alerts;
    
    private final ViolationLogger logger;
    
    private final MaterialClassifier materialClassifier;

    /**
     * Rolling window size for burst detection (milliseconds).
     */
    private static final long BURST_WINDOW_MS = 500L;
    
    /** Maximum samples per rolling window */
    private static final int MAX_SAMPLES = 6;
    
    private static final double MAX_REACH = 16.0;
    
    private static final double ANGLE_THRESHOLD = 0.18;

    /**
     * Sample data point for combat analysis.
     */
    static final class Sample {
        /**
         * Bounds are stored exactly as passed; nothing here checks that min is below max or that
         * count is positive.
         */
        final double minX, minY, maxX, maxY;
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
     * Returns a per-type hitbox factor for the given entity.
     * 
     * @param target The entity to estimate hitbox for
     * @return Hitbox factor for the entity type
     */
    private static double getHitboxWidth(Entity target) {
        // Branches are tested in order and the first match returns, so a baby zombie gets 1.6 from
        // the Zombie branch and never reaches the Ageable branch's 2.0.
        if (target instanceof Player) return 1.0;
        if (target instanceof EnderDragon || target instanceof Wither) return 2.5;
        if (target instanceof ElderGuardian) return 2.2;
        if (target instanceof Enderman || target instanceof Shulker || target instanceof Vex) return 2.0;
        if (target instanceof Phantom || target instanceof Ghast) return 2.2;
        if (target instanceof Spider || target instanceof CaveSpider) return 1.8;
        if (target instanceof Silverfish || target instanceof Bee) return 2.1;
        // Width grows with size: a size-4 slime gives 1.5 + 4 × 0.1 = 1.9, and getSize is used as
        // given with no upper limit.
        if (target instanceof Slime s) return 1.5 + s.getSize() * 0.1;
        if (target instanceof MagmaCube mc) return 1.5 + mc.getSize() * 0.1;
        if (target instanceof Zombie || target instanceof Skeleton || target instanceof Creeper) return 1.6;
        if (target instanceof Animals || target instanceof WaterMob) return 1.7;
        if (target instanceof Ageable a && !a.isAdult()) return 2.0;
        return 1.5; // Default hitbox width
    }

    /**
     * Checks if entity is creature-like.
     * 
     * @param target Entity to check
     * @return true if creature-like, false otherwise
     */
    private static boolean isCreatureLike(Entity target) {
        // True for any entity in at least one of these six Bukkit categories; since this is a
        // plain OR, belonging to several changes nothing.
        return target instanceof Creature || target instanceof Monster
                || target instanceof Animals || target instanceof WaterMob
                || target instanceof Ambient || target instanceof Flying;
    }

    /**
     * Checks if entity has evasive movement patterns (teleportation, phasing).
     * 
     * @param target Entity to check
     * @return true if evasive, false otherwise
     */
    private static boolean isEvasive(Entity target) {
        return target instanceof Enderman || target instanceof Shulker
                || target instanceof Vex;
    }

    /**
     * Checks if entity can fly or hover in air.
     * 
     * @param target Entity to check
     * @return true if airborne entity, false otherwise
     */
    private static boolean isAirborne(Entity target) {
        return target instanceof Phantom || target instanceof Ghast
                || target instanceof Vex || target instanceof Bee
                || target instanceof Parrot || target instanceof Bat;
    }

    /**
     * Checks if entity belongs to the ground climber group.
     * 
     * @param target Entity to check
     * @return true if ground climber, false otherwise
     */
    private static boolean isGroundClimber(Entity target) {
        return target instanceof Spider || target instanceof CaveSpider
                || target instanceof Silverfish || target instanceof Enderman
                || target instanceof Creeper;
    }

    /**
     * Checks if entity is stationary (passive mob or barely moving).
     * 
     * @param e Entity to check
     * @return true if stationary, false otherwise
     */
    private static boolean isStationary(Entity e) {
        // Entities outside all six categories, such as players, are never stationary.
        if (!(e instanceof Creature) && !(e instanceof Monster)
                && !(e instanceof Animals) && !(e instanceof WaterMob)
                && !(e instanceof Ambient) && !(e instanceof Flying)) {
            return false;
        }
        // Passive kinds count as stationary whatever their speed; only monsters, creatures and
        // flyers that are none of these reach the speed test.
        if (e instanceof Animals || e instanceof WaterMob || e instanceof Ambient) return true;
        // Speed cut-off on velocity length: a monster moving at 0.1 counts as stationary, one at
        // 0.2 does not; the final false covers only category members that are not LivingEntity.
        if (e instanceof LivingEntity le) return le.getVelocity().length() < 0.15;
        return false;
    }

    /**
     * Calculates standard deviation for a list of float values.
     * 
     * @param values List of float values
     * @return Standard deviation
     */
    private static double standardDeviation2(List<Float> values) {
        // With fewer than two values this returns 0, the same as perfectly constant input, so
        // callers must supply enough samples themselves; checkAimLock always passes ten.
        if (values.size() < 2) return 0;
        double sum = 0; for (Float v : values) sum += v;
        double avg = sum / values.size();
        double variance = 0;
        for (Float v : values) variance += Math.pow(v - avg, 2);
        // Population form, dividing by n rather than n − 1: for [1, 3] the mean is 2, squared
        // deviations sum to 2, and the result is sqrt(2 / 2) = 1.
        return Math.sqrt(variance / values.size());
    }


    /**
     * Calculates variance for a list of double values.
     * 
     * @param values List of double values
     * @return Variance
     */
    private static double variance(List<Double> values) {
        // Same short-input rule and population form as standardDeviation2, but returns the
        // variance itself, so [1, 3] gives 1.0.
        if (values.size() < 2) return 0;
        double avg = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        return values.stream().mapToDouble(v -> Math.pow(v - avg, 2)).average().orElse(0);
    }

    /**
     * Checks if there is clear line of sight between two locations.
     * Verifies no solid blocks obstruct the path.
     * 
     * @param from Starting location
     * @param to Target location
     * @return true if clear line of sight exists, false otherwise
     */
    private static boolean hasClearLineOfSight(Location from, Location to) {
        // Locations in different worlds are reported as clear rather than blocked.
        if (from.getWorld() != to.getWorld()) return true;
        Vector dir = to.toVector().subtract(from.toVector()).normalize();
        double dist = from.distance(to);
        // About two samples per block of distance: at 3.2 blocks, ceil(6.4) = 7 points at
        // fractions 0/7 to 6/7 of the way, so the start is tested and the end is not; at zero
        // distance no point is sampled and the result is true.
        int rays = (int) Math.ceil(dist * 2.0);
        for (int i = 0; i < rays; i++) {
            double step = (double) i / rays;
            Vector pos = from.toVector().add(dir.clone().multiply(dist * step));
            Location l = new Location(from.getWorld(), pos.getX(), pos.getY(), pos.getZ());
            Block b = l.getBlock();
            Material mt = b.getType();
            // A solid block ends the test unless its material name contains LEAVES, GLASS or
            // TRAPDOOR, which are treated as see-through.
            if (b.getType().isSolid() && !mt.name().contains("LEAVES") && !mt.name().contains("GLASS") && !mt.name().contains("TRAPDOOR")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detects duplicate look patterns (bot input duplication).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkDuplicateLook(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yaws = d.getYawHistory();
        List<Float> pitches = d.getPitchHistory();
        // Both histories need five entries, and only the first five of each are compared, so
        // longer histories add nothing here.
        if (yaws.size() < 5 || pitches.size() < 5) return;
        
        int duplicates = 0;
        float prevYaw = yaws.get(0);
        float prevPitch = pitches.get(0);
        // Four consecutive pairs are compared, so duplicates reaches 4 only when all five yaw and
        // pitch readings match within 0.001 degrees; yaw differences pass through normalizeYaw
        // first, pitch uses a plain difference.
        for (int i = 1; i < Math.min(yaws.size(), 5); i++) {
            float yawDiff = Math.abs(normalizeYaw(yaws.get(i) - prevYaw));
            float pitchDiff = Math.abs(pitches.get(i) - prevPitch);
            if (yawDiff < 0.001f && pitchDiff < 0.001f) duplicates++;
            prevYaw = yaws.get(i);
            prevPitch = pitches.get(i);
        }
        // Each match adds 2 to the Killaura buffer shared with the other rotation checks; the flag
        // fires at 8, and taking off 4 means roughly two more matches are needed before the next
        // flag.
        if (duplicates >= 4 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.0);
            if (d.getBuffer("Killaura") >= 8.0) {
                plugin.flag(p, "Killaura", "duplicate-look (identical-angles)", e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
    }

    /**
     * Detects packet order abnormalities (attack before swing, synced timing).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkPacketOrder(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        long now = System.currentTimeMillis();
        long last = d.lastSwingTime;
        // Attack time and current rotation are recorded before any exemption or early return, so
        // the histories read by the other Killaura checks stay complete even for exempt players.
        d.lastAttackTime = now;
        d.recordAttack(now);
        d.recordRotation(p.getLocation().getYaw(), p.getLocation().getPitch());
        // Without a recorded swing there is nothing to compare, and the synced-interval test below
        // is skipped as well.
        if (last == 0) return;
        long orderDiff = now - last;
        // orderDiff is negative when the stored swing time is later than this attack; beyond −50
        // ms it is treated as an attack arriving before its swing.
        if (orderDiff < -50 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.5);
            if (d.getBuffer("Killaura") >= 9.0) {
                plugin.flag(p, "Killaura", String.format("packet-order-violation (attack-before-swing %dms)", orderDiff), e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
        
        Queue<Long> arSnap = d.attackTimes;
        if (arSnap.size() >= 5) {
            List<Long> arList = new ArrayList<>(arSnap);
            long firstGap = arList.get(1) - arList.get(0);
            boolean synced = true;
            // Every gap between consecutive attack times must lie within 15 ms of the first gap:
            // for times 0, 80, 160, 245, 320 the gaps 80, 80, 85, 75 all pass, with firstGap 80.
            for (int i = 1; i < arList.size() - 1; i++) {
                long currGap = arList.get(i + 1) - arList.get(i);
                if (Math.abs(currGap - firstGap) > 15) { synced = false; break; }
            }
            // Requires a positive first gap under 100 ms and ping above 60; the attack recorded at
            // the top of this method is already in the queue.
            if (synced && firstGap < 100 && firstGap > 0 && !d.exempt && d.getPing() > 60) {
                d.addBuffer("Killaura", 1.5);
                if (d.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura", String.format("packet-order-synced (interval=%dms)", firstGap), e);
                    d.reduceBuffer("Killaura", 3.0);
                }
            }
        }
    }

    /**
     * Detects repeated attack patterns (scripted macros).
     * Counts repeated triplets of consecutive yaw deltas.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkPatternRepeat(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> rbo = d.yawDeltas;
        // At least ten deltas are needed; n deltas give n − 2 overlapping triplets.
        if (rbo.size() < 10) return;
        Map<String, Integer> patterns = new HashMap<>();
        for (int i = 0; i < rbo.size() - 2; i++) {
            // Rounding to four decimals in the key makes deltas equal at that precision count as
            // one triplet, so ten equal deltas produce eight identical keys and pass the 7 limit.
            String tripletKey = String.format("%.4f,%.4f,%.4f", rbo.get(i), rbo.get(i + 1), rbo.get(i + 2));
            patterns.put(tripletKey, patterns.getOrDefault(tripletKey, 0) + 1);
        }
        for (Map.Entry<String, Integer> entry : patterns.entrySet()) {
            if (entry.getValue() >= 7 && !d.exempt && !d.shouldSkipChecks()) {
                d.addBuffer("Killaura", 2.0);
                if (d.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura", String.format("pattern-detection (repeated=%d times)", entry.getValue()), e);
                    d.reduceBuffer("Killaura", 4.0);
                }
                // Only one repeated triplet is acted on per call, so this check adds at most 2 to
                // the buffer however many triplets repeat.
                break;
            }
        }
    }

    /**
     * Detects aim lock (near-constant yaw and pitch during attacks).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAimLock(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yaws = d.getYawHistory();
        List<Float> pitches = d.getPitchHistory();
        // Fifteen entries are required, but only the latest ten at the tail of each list are
        // measured.
        if (yaws.size() < 15 || pitches.size() < 15) return;
        double yawStd = standardDeviation2(yaws.subList(yaws.size() - 10, yaws.size()));
        double pitchStd = standardDeviation2(pitches.subList(pitches.size() - 10, pitches.size()));
        double trust = d.trustScore;
        // Low trust is required as well as near-constant angles, so a trustScore of 0.5 or more is
        // never buffered here; its flag limit of 15 is the highest of the Killaura checks shown.
        if (yawStd < 0.08 && pitchStd < 0.08 && !d.exempt && !d.shouldSkipChecks() && trust < 0.5) {
            d.addBuffer("Killaura", 2.5);
            if (d.getBuffer("Killaura") >= 15.0) {
                plugin.flag(p, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yawStd, pitchStd, trust), e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
    }

    /**
     * Detects rotation GCD correlation (bot traits in derivatives).
     * 
     * <p>Analyzes yaw rotation deltas for a common GCD.
     * Thresholds depend on the player's trust score.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkRotationGcd(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        double trust = d.trustScore;
        
        List<Float> yawSnap = d.yawDeltas;
        if (yawSnap.size() < 8) return;
        
        // Collect only the samples greater than 0.1 degrees
        List<Double> validDeltas = new ArrayList<>();
        for (Float delta : yawSnap) {
            // Only positive deltas above 0.1 are kept, so turns in the negative direction and
            // small jitter never enter the GCD.
            if (delta > 0.1) {
                validDeltas.add((double) delta);
            }
        }
        
        // Need 12 valid samples minimum
        if (validDeltas.size() < 12) return;
        
        // Calculate the overall GCD over all valid deltas
        double overallGcd = listGcd(validDeltas);
        // A non-positive result from listGcd means no usable divisor and ends the check.
        if (overallGcd <= 0) return;
        
        double adjustedGcdThreshold = 0.025;
        // Trust moves both limits in bands: above 0.75 the GCD must be under 0.020 and the buffer
        // reach 10; below 0.4 the limits are 0.03 and 6.5; in between, 0.025 and 8.
        if (trust > 0.75) adjustedGcdThreshold = 0.020;
        else if (trust < 0.4) adjustedGcdThreshold = 0.030000000000000002;
        
        // Alert threshold depends on trust
        double alertThreshold = 8.0;
        if (trust > 0.75) alertThreshold = 10.0;
        else if (trust < 0.4) alertThreshold = 6.5;
        
        if (overallGcd > 0 && overallGcd < adjustedGcdThreshold && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 1.5);
            // The signal is recorded on every match, whether or not a flag follows.
            d.recordSignal("combat-rotation-gcd", 1.1, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= alertThreshold) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                // Confidence rises as trust falls: with zero bias and trust 0.3 it is 1.7 + 0 +
                // 0.7 = 2.4.
                double adjustedConf = 1.7 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustScore);
                // The flag and buffer reduction happen only when tryAlertWithCooldown allows it
                // under the KillauraGCD key; while it refuses, the buffer is not reduced and keeps
                // growing by 1.5 per match.
                if (tryAlertWithCooldown(d, "KillauraGCD", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-gcd (gcd=%.6f conf=%.2f)", overallGcd, adjustedConf), e);
                    d.recordAlert("killaura-gcd");
                    d.reduceBuffer("Killaura", 3.0);
                }
            }
        }
    }

    /**
     * Detects rotation acceleration uniformity (too smooth/mechanical patterns).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkRotationAcceleration(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yawSnap = d.yawDeltas;
        if (yawSnap.size() < 6) return;
        
        // Calculate acceleration between consecutive deltas
        List<Double> accelerations = new ArrayList<>();
        // Each window of three consecutive deltas yields the change in acceleration, |d_i −
        // 2·d_{i−1} + d_{i−2}|; deltas 1.0, 1.1, 1.2 give accelerations 0.1 and 0.1, so a change
        // of 0.
        for (int i = 2; i < yawSnap.size(); i++) {
            double delta1 = yawSnap.get(i);
            double delta2 = yawSnap.get(i - 1);
            double delta3 = yawSnap.get(i - 2);
            
            // Skip if any delta is too small (noise)
            if (Math.abs(delta1) < 0.05 || Math.abs(delta2) < 0.05 || Math.abs(delta3) < 0.05) continue;
            
            double accel1 = delta1 - delta2;
            double accel2 = delta2 - delta3;
            double accelChange = Math.abs(accel1 - accel2);
            
            accelerations.add(accelChange);
        }
        
        // At least four windows must survive the noise filter; skipped windows do not count, so
        // six deltas can still be too few.
        if (accelerations.size() < 4) return;
        
        double avgAccel = accelerations.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double maxAccel = accelerations.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        
        // Computed before either test but read only by the uniformity test below.
        double accelStd = standardDeviation3(accelerations);
        
        // Both the mean and the largest change must be small, so a single window with a change of
        // 0.05 or more prevents this branch.
        if (avgAccel < 0.015 && maxAccel < 0.05 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.0);
            d.recordSignal("combat-rotation-accel-low", 1.0, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= 8.0) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                // Same confidence formula as the GCD check with a base of 1.9; each branch passes
                // its own cooldown key to tryAlertWithCooldown.
                double adjustedConf = 1.9 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustScore);
                if (tryAlertWithCooldown(d, "KillauraAccelLow", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-acceleration (avg=%.2f max=%.2f conf=%.2f)", avgAccel, maxAccel, adjustedConf), e);
                    d.recordAlert("killaura-accel-low");
                    d.reduceBuffer("Killaura", 4.0);
                }
            }
        }
        
        // Uniform acceleration has low deviation
        if (accelerations.size() >= 8 && accelStd < 0.0008 && !d.exempt && !d.shouldSkipChecks()) {
            // This branch is independent of the one above, so one call can add 2.0 + 1.75 = 3.75
            // to the Killaura buffer.
            d.addBuffer("Killaura", 1.75);
            d.recordSignal("combat-rotation-accel-uniform", 1.3, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= 8.0) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                double adjustedConf = 2.0 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustScore);
                if (tryAlertWithCooldown(d, "KillauraAccelUniform", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-accel-uniformity (std=%.4f avg=%.2f conf=%.2f)", accelStd, avgAccel, adjustedConf), e);
                    d.recordAlert("killaura-accel-uniform");
                    d.reduceBuffer("Killaura", 4.0);
                }
            }
        }
    }

    /**
     * Detects AutoClicker patterns (consistency, bursts, distribution).
     * Enhanced with skewness and kurtosis analysis.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAutoClicker(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        // No checks while mining or breaking blocks
        if (d.exempt || d.isMining()
                || d.isBreakingBlock()) return;
        
        // Update click timestamps
        long now = System.currentTimeMillis();
        // The first call only stores a time, so intervals start from the second click;
        // lastClickTime is also read by checkAutoBlock, so which of the two runs first in one
        // event changes the hit-to-block gap that check measures.
        if (d.lastClickTime > 0) {
            d.addClickInterval(now - d.lastClickTime);
        }
        d.lastClickTime = now;
        
        // These statistics are read from PlayerData as stored; this method computes none of them
        // and only feeds it the new interval above.
        double skewness = d.clickSkewness;
        double kurtosis = d.clickKurtosis;
        int burstCount = d.burstCount;
        int evenClicks = d.consistentClickCount;
        
        // Consistent clicks.
        if (evenClicks >= 3 && !d.exempt && !d.shouldSkipChecks()) {
            // All three branches feed the one AutoClicker buffer and can each fire in the same
            // call, adding up to 6.0 at once.
            d.addBuffer("AutoClicker", 2.0);
            if (d.getBuffer("AutoClicker") >= 8.0) {
                plugin.flag(p, "AutoClicker", String.format("consistent-clicks (count=%d)", evenClicks), e);
                d.reduceBuffer("AutoClicker", 3.0);
            }
        }
        
        // Burst patterns.
        if (burstCount >= 3 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("AutoClicker", 2.5);
            if (d.getBuffer("AutoClicker") >= 8.0) {
                plugin.flag(p, "AutoClicker", String.format("burst-pattern (count=%d)", burstCount), e);
                d.reduceBuffer("AutoClicker", 3.0);
            }
        }

        // Distribution check.
        if (Math.abs(skewness) < 0.2 && Math.abs(kurtosis) < 0.2 && !d.exempt) {
            // Skewness and kurtosis must both be near zero together; this branch flags at 9 rather
            // than 8 and takes off 4.
            d.addBuffer("AutoClicker", 1.5);
            if (d.getBuffer("AutoClicker") >= 9.0) {
                plugin.flag(p, "AutoClicker", String.format("unnatural-clicks (skew=%.3f kurt=%.3f)", skewness, kurtosis), e);
                d.reduceBuffer("AutoClicker", 4.0);
            }
        }
    }

    /**
     * Detects invalid critical hits.
     * Enhanced with consecutive hit tracking and micro-hop detection.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkCriticals2(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        // Ground state is read and stored before any exemption, so the per-player ground history
        // stays current even when the check is skipped.
        boolean onGround = p.isOnGround();
        
        // Update ground status
        d.updateOnGround(onGround);
        
        double fallDistance = p.getFallDistance();
        double hitDamage = e.getDamage();
        
        // Early exits for exempt scenarios
        if (d.exempt) return;
        if (d.shouldSkipChecks()) return;
        // The check runs only once the Criticals buffer already holds 1.5; this method adds
        // nothing while the buffer is below that.
        if (d.getBuffer("Criticals") < 1.5) return;
        // Being on the ground, exempt, in liquid, on a climbable block or in a vehicle clears the
        // consecutive count, so an invalid-critical streak must be unbroken by any of these.
        if (onGround || d.movementExempt || d.environmentExempt) { d.invalidCriticalCount = 0; return; }
        if (LocationChecks.isInLiquid(p.getLocation()) || LocationChecks.isOnClimbable(p.getLocation())) { d.invalidCriticalCount = 0; return; }
        if (p.isInsideVehicle()) { d.invalidCriticalCount = 0; return; }
        
        double yVelocity = p.getVelocity().getY();
        
        // Damage dealt in the air without any real fall
        if (hitDamage > 1.0 && fallDistance < 0.03 && yVelocity > -0.005 && yVelocity < 0.08) {
            // A hit over 1 damage in the air with under 0.03 fall distance and vertical speed
            // between −0.005 and 0.08 extends the streak; any other airborne hit resets it.
            d.incrementInvalidCriticals();
            // The buffer only grows from the third consecutive such hit, by 1 per hit.
            if (d.invalidCriticalCount >= 3) {
                d.addBuffer("Criticals", 1.0);
                if (d.getBuffer("Criticals") >= 8.0) {
                    plugin.flag(p, "Criticals", String.format("invalid-critical (consecutive=%d fallDist=%.2f Yvel=%.3f)", d.invalidCriticalCount, fallDistance, yVelocity), e);
                    d.reduceBuffer("Criticals", 3.0);
                }
            }
        } else {
            d.invalidCriticalCount = 0;
        }
        
        // Check for micro-hop patterns
        int microHops = d.microHopCount;
        
        // The micro-hop count is read from PlayerData as stored, and adds 0.8 only when the buffer
        // already holds 2.0.
        if (microHops >= 6 && d.getBuffer("Criticals") >= 2.0) {
            d.addBuffer("Criticals", 0.8);
            if (d.getBuffer("Criticals") >= 8.0) {
                plugin.flag(p, "Criticals", String.format("micro-hop-pattern (count=%d)", microHops), e);
                d.reduceBuffer("Criticals", 3.0);
            }
        }
    }

    /**
     * Detects Velocity manipulation.
     * Enhanced with ignored knockback tracking.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkVelocity(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        if (!p.isOnline()) return;
        // Velocity is recorded before any exemption test, so the history includes exempt and
        // blocked hits.
        d.recordVelocity(p.getVelocity());
        Vector velocity = p.getVelocity();
        double velLength = velocity.length();
        // Set when any of the four horizontal neighbours of the feet block, or the block above, is
        // solid, since a wall or ceiling can stop knockback.
        boolean near = false;
        
        // Check for solid blocks beside or above the player
        for (BlockFace f : new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST, BlockFace.UP})
            if (p.getLocation().getBlock().getRelative(f).getType().isSolid()) { near = true; break; }
        
        // Liquid at feet or head height counts as water.
        boolean inWater = p.getLocation().getBlock().isLiquid() || p.getLocation().clone().add(0, 1, 0).getBlock().isLiquid();
        // More than 5 remaining no-damage ticks is treated as already hit and excludes the check,
        // like water or cobweb.
        boolean wasHit = p.getNoDamageTicks() > 5;
        boolean blocked = inWater || p.getLocation().getBlock().getType().name().contains("COBWEB") || wasHit;
        
        // Detect ignored knockback (velocity less than threshold when hit)
        if (e instanceof EntityDamageByEntityEvent && velLength < 0.1 && !d.exempt && !d.shouldSkipChecks() && !near && !blocked) {
            // A total speed under 0.1 with no nearby solid block and none of those conditions adds
            // to the ignored-knockback count; the buffer only grows from the sixth such hit.
            d.incrementIgnoredKnockback();
            if (d.ignoredKnockbackCount >= 6) {
                d.addBuffer("Velocity", 1.5);
                // With a limit of 15 and a reduction of 7.5, a second flag needs at least five
                // more qualifying hits at 1.5 each.
                if (d.getBuffer("Velocity") >= 15.0) {
                    plugin.flag(p, "Velocity", String.format("knockback-ignored (count=%d velocity=%.3f)", d.ignoredKnockbackCount, velLength), e);
                    d.reduceBuffer("Velocity", 7.5);
                }
            }
        } else {
            // Any hit that does not qualify, exempt ones included, lowers the buffer by 0.5.
            d.decayBuffer("Velocity", 0.5);
        }
    }

    /**
     * Detects AutoBlock patterns (instant block, block intervals).
     * Accounts for player ping in timing analysis to avoid false positives.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAutoBlock(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        boolean isBlocking = p.isBlocking();
        d.updateBlocking(isBlocking);
        
        long now = System.currentTimeMillis();
        int ping = d.getPing();
        // Half the ping with integer division, capped at 30 ms: ping 45 gives 22, ping 100 gives
        // 30.
        long pingCompensation = Math.min(ping / 2, 30);
        
        if (isBlocking) {
            // Time since the last stored click; if lastClickTime is 0 this is the full clock value
            // and falls far outside the window below.
            long hitDiff = now - d.lastClickTime;
            long adjustedDiff = hitDiff - pingCompensation;
            
            // Only adjusted gaps from 1 to 64 ms count as instant blocks; gaps of zero or less
            // after compensation are ignored.
            if (adjustedDiff > 0 && adjustedDiff < 65 && !d.exempt && !d.shouldSkipChecks()) {
                d.incrementInstantBlocks();
                if (d.instantBlockCount >= 4) {
                    d.addBuffer("AutoBlock", 2.5);
                    if (d.getBuffer("AutoBlock") >= 8.0) {
                        plugin.flag(p, "AutoBlock", String.format("instant-block (consecutive=%d time=%dms adj=%dms ping=%dms)", d.instantBlockCount, hitDiff, adjustedDiff, ping), e);
                        d.reduceBuffer("AutoBlock", 3.0);
                        // After a flag the streak restarts, so four more instant blocks are needed
                        // before the buffer grows again.
                        d.instantBlockCount = 0;
                    }
                }
            }
            
            // An interval is recorded on every blocking hit, whether or not it was instant or
            // exempt.
            recordInterval(d, now);
        } else {
            // Not blocking breaks the streak and decays the buffer slowly, by 0.25 per hit.
            d.instantBlockCount = 0;
            d.decayBuffer("AutoBlock", 0.25);
        }
        
        // Runs on every call, blocking or not, with the same ping value used above.
        checkAutoBlockIntervals(p, d, e, ping);
    }

    /**
     * Records the time since the last block, keeping the latest 15 intervals.
     */
    private static void recordInterval(PlayerData d, long now) {
        // No interval is stored while lastBlockTime is 0; this method reads lastBlockTime but
        // never updates it.
        long lastInterval = d.lastBlockTime;
        if (lastInterval > 0) {
            ArrayDeque<Long> intervals = d.blockIntervals;
            
            intervals.addLast(now - lastInterval);
            
            // Oldest intervals are dropped from the front, so the deque keeps at most the latest
            // 15.
            while (intervals.size() > 15) {
                intervals.pollFirst();
            }
        }
    }

}
