/*
 * Scores one melee hit, a player damaging an entity through an EntityDamageByEntityEvent, against
 * a series of killaura-style checks. runCombatChecks reads the attacker's PlayerData (attack
 * delay, position and rotation histories, swing and attack times, exemption, vehicle and sneaking
 * flags) and, for player victims, the victim's PlayerData. It then works through reach, line of
 * sight, ray hits, swing timing, field of view and rotation statistics in a fixed order. Every
 * check feeds one shared "Killaura" counter and alerts once a per-check threshold is met, so
 * earlier checks change when later ones fire. Some checks cancel the event when
 * plugin.cancelCombat is set, and the method ends by ticking the click tracker and running the
 * other enabled combat checks.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Bee;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Each call pushes new yaw and pitch offsets, accuracy samples and wide-angle counts into shared
 * state, so runCombatChecks should run exactly once per hit.
 */
public final class CombatChecks2 implements Listener {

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
     * Fixed part of the hitbox inflation, in blocks, added to baseSlack for attackers who are not
     * exempt.
     */
    private static final double BASE_REACH_MARGIN = 0.14;
    private static final long BURST_WINDOW_MS = 500L;
    private static final int MAX_SAMPLES = 6;
    /**
     * Supplies player data, the accuracy tracker, stats, alerting, the cancelCombat switch and the
     * per-check enable flags.
     */
    private final Main plugin;
    private final CheckRegistry2 checkRegistry;
    private final Alerts alerts;
    /**
     * Despite its type, the only shown use is handle(player, data, null), called after each
     * aim-offset sample is recorded.
     */
    private final CheckRegistry logger;

    /**
     * Consulted before some rotation alerts: when check(...).handled is true, plugin.alert is
     * skipped. clear is called after a confirmed ray hit.
     */
    private final Alerts2 alerts2;

    /**
     * Expects data to belong to player and target to be the entity damaged in event. The checks
     * run in sequence and share the "Killaura" counter, so reordering them changes which check
     * crosses its threshold first.
     */
    private void runCombatChecks(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        long now = System.currentTimeMillis();
        // The attack delay stands in for ping in every latency allowance below. Above 400 ms, 0.1
        // is added to the counter on every hit, whatever the other results.
        int ping = data.getAttackDelay();
        if (ping > 400) {
            data.addViolation("Killaura", 0.1);
        }
        boolean exempt = data.isExempt();
        Location eye = player.getEyeLocation();
        Vector origin = eye.toVector();
        // origin and look are captured once and reused for every ray trace later, so all victim
        // samples are tested against the same ray.
        Vector look = eye.getDirection();

        // For player victims these are the victim's positions for the attack delay. For other
        // entities they are positions stored on the attacker's data under the target's entity id.
        // The ray test passes if any sample is hit.
        List<Location> victimSamples = new ArrayList<>();
        PlayerData targetData = null;
        if (target instanceof Player p) {
            targetData = plugin.getPlayerData(p);
            if (targetData != null) {
                victimSamples.addAll(targetData.getPositionHistory(ping));
            }
        } else {
            for (PositionRecord rec : data.getEntityPositions(target.getEntityId())) {
                victimSamples.add(rec.toLocation(target.getWorld()));
            }
        }
        // ensure current location included
        victimSamples.add(target.getLocation());

        // Measured from the eye to the target's feet. It picks the close-range slack and gates the
        // tick-reach flag.
        double rawDistance = player.getEyeLocation().distance(target.getLocation());
        // Example: ping 200 gives 200 / 2500 = 0.08 blocks, reaching the 0.2 cap from 500 ms up.
        double latencyComp = Math.min(ping / 2500.0, 0.2);
        double movementComp = Math.min(data.getMovementPenalty() / 250.0, 0.12);
        double forcedMomentum = data.isSneaking ? 0.25 : 0.15;
        // Example for a standing, non-exempt attacker with ping 200 and movement penalty 10: 0.08
        // + 0.14 + 0.04 + 0.15 = 0.41 blocks. Exempt attackers get a flat 0.55 instead.
        double baseSlack = exempt ? 0.55 : latencyComp + BASE_REACH_MARGIN + movementComp + forcedMomentum;
        // Close targets get a wider hitbox tolerance
        if (rawDistance < 1.4) {
            // Continuing the example, a target 1.0 block away raises the slack from 0.41 to 0.61.
            baseSlack += exempt ? 0.25 : 0.20;
        } else if (rawDistance < 2.5) {
            baseSlack += exempt ? 0.10 : 0.06;
        }

        // NPC players (metadata, scoreboard tags or implementation class) get almost no hitbox tolerance
        boolean npc;
        // Only Player entities can count as NPCs. The metadata keys are tried first, then the
        // scoreboard tags, then the lowercased runtime class name.
        if (!(target instanceof Player)) {
            npc = false;
        } else if (target.hasMetadata("NPC") || target.hasMetadata("CitizensNPC")) {
            npc = true;
        } else {
            npc = false;
            for (String tag : target.getScoreboardTags()) {
                String lowerTag = tag.toLowerCase(Locale.ROOT);
                if (lowerTag.contains("npc") || lowerTag.contains("citizens")) {
                    npc = true;
                    break;
                }
            }
            if (!npc) {
                String className = target.getClass().getName().toLowerCase(Locale.ROOT);
                npc = className.contains("citizens") || className.contains("npc");
            }
        }
        if (npc) {
            if (!exempt) {
                // Math.min keeps any slack already below 0.08. Exempt attackers keep their full
                // slack even against NPCs.
                baseSlack = Math.min(baseSlack, 0.08);
            }
        }

        // Yaw/pitch offset between the attacker's view and the target's centre
        Location attackerEye = player.getEyeLocation();
        Vector toCenter = target.getLocation().clone().add(0.0, target.getHeight() / 2.0, 0.0).toVector()
                .subtract(attackerEye.toVector());
        // Skipped when the eye is almost at the target's centre, where the direction and therefore
        // the angles are undefined.
        if (!(toCenter.lengthSquared() < 1e-06)) {
            // atan2(-x, z) gives 0 degrees towards +Z and 90 towards -X. Pitch is negative when
            // the centre is above the eye. Both match the player's own yaw and pitch, so the two
            // can be subtracted.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-toCenter.getX(), toCenter.getZ()));
            float targetPitch = (float) Math.toDegrees(Math.atan2(-toCenter.getY(),
                    Math.sqrt(toCenter.getX() * toCenter.getX() + toCenter.getZ() * toCenter.getZ())));
            double yawOffset = Math.abs(normalizeYaw(player.getLocation().getYaw() - targetYaw));
            double pitchOffset = Math.abs(player.getLocation().getPitch() - targetPitch);
            // New offsets go to the front, and both deques are trimmed to their 14 most recent
            // values.
            data.yawOffsetHistory.addFirst(Math.abs(yawOffset));
            while (data.yawOffsetHistory.size() > 14) {
                data.yawOffsetHistory.removeLast();
            }
            data.pitchOffsetHistory.addFirst(Math.abs(pitchOffset));
            while (data.pitchOffsetHistory.size() > 14) {
                data.pitchOffsetHistory.removeLast();
            }
            if (plugin.tracker != null) {
                AccuracyTracker tracker = plugin.tracker;
                AccuracyTracker.Profile profile = tracker.profiles.get(player.getUniqueId());
                if (profile != null) {
                    // Offsets are narrowed to float precision before boxing. Yaw and pitch are
                    // removed together so their indexes stay paired, with at most 100 entries
                    // each.
                    profile.yawOffsets.add(Double.valueOf((float) yawOffset));
                    profile.pitchOffsets.add(Double.valueOf((float) pitchOffset));
                    if (profile.yawOffsets.size() > 100) {
                        profile.yawOffsets.remove(0);
                        profile.pitchOffsets.remove(0);
                    }
                }
                // Accuracy falls linearly with the summed offset. For example, 9 degrees of yaw
                // plus 9 of pitch gives 1 - 18/180 = 0.9, and 180 or more gives 0. This is
                // recorded even when the player has no profile.
                double accuracy = Math.max(0.0, 1.0 - (yawOffset + pitchOffset) / 180.0);
                plugin.tracker.recordAccuracy(player, accuracy);
            }
            // The cps value is recorded here, before clickTracker.tick() runs at the end of the
            // method.
            plugin.stats.record(player, "yaw_offset", yawOffset);
            plugin.stats.record(player, "pitch_offset", pitchOffset);
            plugin.stats.record(player, "cps", data.clickTracker.cps);
            logger.handle(player, data, null);
        }

        // Tick-based reach: distance from the attacker's lagged position to the target's lagged hitboxes
        Location targetLocation = target.getLocation();
        // The first entry of the attacker's history for the attack delay is used as the lagged
        // origin. With no history, the current eye position is used.
        List<Location> attackerHistory = data.getPositionHistory(data.getAttackDelay());
        Vector attackOrigin;
        if (!attackerHistory.isEmpty()) {
            attackOrigin = attackerHistory.get(0).toVector();
        } else {
            attackOrigin = player.getEyeLocation().toVector();
        }
        // Starting at MAX_VALUE lets the smallest distance over the victim's lagged hitboxes win.
        // Non-player victims, and players without history, are measured against their current
        // hitbox.
        double tickReach = Double.MAX_VALUE;
        if (targetData != null) {
            List<Location> targetHistory = targetData.getPositionHistory(data.getAttackDelay());
            if (!targetHistory.isEmpty()) {
                for (Location sample : targetHistory) {
                    double sampleReach = ReachMath.distanceToBox(attackOrigin, ReachMath.hitboxAt(target, sample));
                    if (sampleReach < tickReach) {
                        tickReach = sampleReach;
                    }
                }
            } else {
                tickReach = ReachMath.distanceToBox(attackOrigin, ReachMath.hitboxAt(target, target.getLocation()));
            }
        } else {
            tickReach = ReachMath.distanceToBox(attackOrigin, ReachMath.hitboxAt(target, target.getLocation()));
        }
        // The allowed tick reach is 3.15 plus the attack delay / 2200, with that addition capped
        // at 0.25. At 330 ms the limit is 3.15 + 0.15 = 3.30. The counter rises only when the raw
        // eye distance also exceeds 3.8.
        boolean tickReachExceeded = tickReach > Math.min(data.getAttackDelay() / 2200.0, 0.25) + 3.15
                && !data.isExempt() && !data.isInVehicle;
        if (tickReachExceeded && !exempt && rawDistance > 3.8) {
            data.raiseViolation("Killaura", 1.0);
            // Alerts at 15 and then calls decayViolation. Every later check uses the same raise,
            // alert and decay pattern with its own numbers.
            if (data.getViolation("Killaura") >= 15.0) {
                plugin.alert(player, "Killaura", "tick-based reach violation", event);
                data.decayViolation("Killaura", 7.0);
            }
        }

        double simulatedReach = ReachMath.simulateReach(player, target, data, targetData);
        // Example: allowance A, ping 110, jitter 12, on foot and not sneaking gives A + 3.1 + 0.05
        // + 0.04 = A + 3.19.
        double reachLimit = ReachMath.reachAllowance(data) + 3.1 + Math.min(ping / 2200.0, 0.25)
                + (data.getPingJitter() > 15 ? 0.08 : data.getPingJitter() > 10 ? 0.04 : 0.0)
                + (data.isInVehicle ? 0.08 : 0.0) + (data.isSneaking ? 0.25 : 0.0);
        double eyeDistance = player.getEyeLocation().distance(target.getLocation());
        // Neither blatant branch depends on reachLimit, and they run independently of each other.
        // The 5.0 branch has no exemption test. Only the eye-distance branch skips exempt players
        // and can cancel the hit.
        if (simulatedReach > 5.0) {
            data.raiseViolation("Killaura", 8.0);
            plugin.alert(player, "Killaura", String.format("BLATANT reach %.2f > 5.0", simulatedReach), event);
            data.decayViolation("Killaura", 10.0);
        }
        if (eyeDistance > 5.2 && !exempt) {
            data.raiseViolation("Killaura", 8.0);
            plugin.alert(player, "Killaura", String.format("blatant reach %.2f > 5.2", eyeDistance), event);
            data.decayViolation("Killaura", 10.0);
            if (plugin.cancelCombat) {
                event.setCancelled(true);
            }
        }
        if (simulatedReach > reachLimit && !exempt) {
            // The added weight grows with the excess. For example, 0.5 blocks over the limit adds
            // 1 + 0.5 × 3 = 2.5. The hit is cancelled only after the 18 threshold is reached and
            // only when the reach is over 3.6.
            data.raiseViolation("Killaura", 1.0 + (simulatedReach - reachLimit) * 3.0);
            if (data.getViolation("Killaura") >= 18.0) {
                plugin.alert(player, "Killaura",
                        String.format("simulated reach %.2f > %.2f", simulatedReach, reachLimit), event);
                data.decayViolation("Killaura", 9.0);
                if (plugin.cancelCombat && simulatedReach > 3.6) {
                    event.setCancelled(true);
                }
            }
        }

        // Walk the line of sight in half-block steps looking for solid, non-transparent blocks
        if (plugin.isEnabled("combat", "killaura") && !exempt) {
            boolean lineClear;
            if (eye.getWorld() == targetLocation.getWorld()) {
                // Samples lie at i/steps of the line for i from 0 to steps - 1, so the eye point
                // is tested and the target's feet point is not. A 3.2-block line gives ceil(6.4) =
                // 7 samples about 0.457 blocks apart. Targets in another world count as visible.
                Vector step = targetLocation.toVector().subtract(eye.toVector()).normalize();
                double lineLength = eye.distance(targetLocation);
                int steps = (int) Math.ceil(lineLength * 2.0);
                lineClear = true;
                for (int i = 0; i < steps; i++) {
                    Vector point = eye.toVector().add(step.clone().multiply(lineLength * ((double) i / steps)));
                    Block block = new Location(eye.getWorld(), point.getX(), point.getY(), point.getZ()).getBlock();
                    Material type = block.getType();
                    // Solid blocks whose material name contains LEAVES, GLASS or TRAPDOOR do not
                    // block the line.
                    if (block.getType().isSolid() && !type.name().contains("LEAVES") && !type.name().contains("GLASS")
                            && !type.name().contains("TRAPDOOR")) {
                        lineClear = false;
                        break;
                    }
                }
            } else {
                lineClear = true;
            }
            // A blocked line adds 1.0, and the attack-through-wall alert fires once the counter
            // reaches 15.
            if (!lineClear) {
                data.raiseViolation("Killaura", 1.0);
                if (data.getViolation("Killaura") >= 15.0) {
                    plugin.alert(player, "Killaura", "attack-through-wall", event);
                    data.decayViolation("Killaura", 7.0);
                }
            }
        }

        boolean wasAnyHit = false;
        for (Location loc : victimSamples) {
            // Players use a fixed 0.6 by 1.8 box. Other entities take their current bounding-box
            // width and height, applied at each past position. The box is centred on the sample in
            // X and Z, rises from its Y, and is then grown by baseSlack on every side before a
            // 7.5-block ray trace.
            double w = 0.6, h = 1.8;
            if (!(target instanceof Player)) {
                BoundingBox box = target.getBoundingBox();
                w = box.getWidthX();
                h = box.getHeight();
            }
            BoundingBox expanded = new BoundingBox(
                    loc.getX() - w / 2.0, loc.getY(), loc.getZ() - w / 2.0,
                    loc.getX() + w / 2.0, loc.getY() + h, loc.getZ() + w / 2.0)
                    .expand(baseSlack);
            if (expanded.rayTrace(origin, look, 7.5) != null) {
                wasAnyHit = true;
                break;
            }
        }

        boolean hit = wasAnyHit;

        PlayerData attacker = data;
        // The leniency from targetLeniency scales the miss threshold here and the field-of-view
        // thresholds below.
        double leniency = targetLeniency(target);
        if (!hit) {
            double buffer = exempt ? 0.05 : 0.08;
            // The miss threshold is 100 times leniency, or 70 times for exempt attackers. Misses
            // add weight only below 120 ms ping, but the threshold test runs at any ping.
            double threshold = (exempt ? 70.0 : 100.0) * leniency;
            if (ping < 120) {
                flagKillaura(attacker, "ray-miss", buffer, now);
            }
            if (attacker.getViolation("Killaura") >= threshold) {
                plugin.alert(player, "Killaura", "ray-miss (" + ping + "ms)", event);
                attacker.decayViolation("Killaura", 35.0);
            }
        } else {
            // A confirmed hit calls addViolation with 3.0 and clears the alerts2 state for this
            // check.
            attacker.addViolation("Killaura", 3.0);
            alerts2.clear(player, "Killaura");
        }

        {
            // An attack needs a recent arm swing, with extra allowance for latency and movement
            long lastSwing = now - attacker.lastSwingMs;
            long jitterCap = (long) Math.min(attacker.getMovementPenalty(), 200.0);
            // Example: ping 100 and movement penalty 50 give a window of 2000 + 100 + 50 = 2150
            // ms. A swing stamped more than 150 ms ahead flags at any ping, even for exempt
            // attackers. Otherwise the age, attack gap, exemption and ping conditions must all
            // hold.
            long swingWindow = 2000 + Math.min(ping, 800) + jitterCap;
            if (lastSwing < -150 || (lastSwing > swingWindow
                    && now - attacker.lastAttackMs > 2000
                    && !exempt && ping < 180)) {
                flagKillaura(attacker, "no-swing", 0.30, now);
                if (attacker.getViolation("Killaura") >= 50) {
                    plugin.alert(player, "Killaura", "no-swing (" + lastSwing + "ms)", event);
                    attacker.decayViolation("Killaura", 25.0);
                }
            } else {
                attacker.addViolation("Killaura", 1.0);
            }
        }

        // FOV check
        List<Float> angleHistory = attacker.getRotationHistory();
        // At least three yaw samples are needed because the behind-attack and snap checks read
        // indexes 0 to 2.
        if (angleHistory.size() >= 3) {
            attacker.getPitchHistory();
            double fovLeniency = targetLeniency(target);
            int currentPing = attacker.getAttackDelay();

            Vector desiredVec = target.getLocation().clone()
                    .add(0, target.getHeight() / 2.0, 0)
                    .toVector()
                    .subtract(player.getEyeLocation().toVector())
                    .normalize();
            // Cosine between the attacker's facing and the direction to the target's centre: 1
            // dead ahead, 0 at 90 degrees, -1 directly behind.
            double dot = player.getLocation().getDirection().normalize().dot(desiredVec);

            // closer the target is, the wider the field of view
            double distToFov = player.getEyeLocation().toVector()
                    .distance(target.getLocation().toVector());
            // fovCap is a cosine floor. It is 0.05 at 4 blocks or more and lower, so more lenient,
            // at closer range.
            double fovCap = 0.05;
            if (distToFov < 1.5)
                fovCap = -0.60;
            else if (distToFov < 2.5)
                fovCap = -0.25;
            else if (distToFov < 4.0)
                fovCap = -0.05;

            // teleporting or fast flying mobs get a looser angle
            boolean teleporter = target instanceof Enderman || target instanceof Shulker || target instanceof Vex;
            // Teleporters and fast fliers lower the floor by 0.30, and Vex, in both groups, is
            // counted once. An enderman 1 block away ends at -0.60 - 0.30 - 0.25 = -1.15, below
            // any possible dot, so it can never flag.
            if (!teleporter) {
                boolean highVelocity = (target instanceof Phantom || target instanceof Ghast || target instanceof Vex
                        || target instanceof Bee
                        || target instanceof Parrot || target instanceof Bat);
                if (highVelocity) {
                    fovCap -= 0.30;
                }
            } else {
                fovCap -= 0.30;
            }

            // small or wall-climbing mobs
            if (target instanceof Spider || target instanceof CaveSpider || target instanceof Silverfish
                    || target instanceof Enderman || target instanceof Creeper) {
                fovCap -= 0.25;
            }

            // dot is compared with fovCap multiplied by leniency. The added weight is 0.20 when
            // dot is below -0.5 and 0.08 otherwise.
            if (dot < fovCap * fovLeniency && !attacker.isInVehicle && currentPing < 150) {
                flagKillaura(attacker, "fov-out-of-fov", dot < -0.5 ? 0.20 : 0.08, now);
                if (attacker.getViolation("Killaura") >= fovLeniency * 120.0) {
                    plugin.alert(player, "Killaura",
                            String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distToFov), event);
                    attacker.decayViolation("Killaura", 60.0);
                }
            }

            // Clamping keeps acos defined when rounding pushes dot just past ±1. Above 90 degrees,
            // the target is behind the plane the attacker faces.
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
            if (angle > 90.0 && !attacker.isInVehicle && currentPing < 150) {
                flagKillaura(attacker, "fov-silent-swing", 1.50, now);
                if (attacker.getViolation("Killaura") >= 25.0) {
                    plugin.alert(player, "Killaura",
                            String.format("silent-swing (angle=%.1f)", angle), event);
                    attacker.decayViolation("Killaura", 12.0);
                }
            }
            // Repeated wide-angle hits at longer range
            if (dot < 0.35 && !attacker.isInVehicle && distToFov > 4.2 && currentPing < 150) {
                // Counts consecutive qualifying hits. Any hit that misses one of the conditions
                // resets it to zero in the else branch.
                attacker.wideAngleTicks++;
                int needed = 35;
                // Animals, water mobs, ambient mobs and living targets slower than 0.15 need 50
                // consecutive wide-angle hits instead of 35.
                boolean core = (target instanceof Creature || target instanceof Monster || target instanceof Animals
                        || target instanceof WaterMob || target instanceof Ambient || target instanceof Flying);
                boolean synced = false;
                if (core) {
                    if (target instanceof Animals || target instanceof WaterMob || target instanceof Ambient) {
                        synced = true;
                    } else if (target instanceof LivingEntity le && le.getVelocity().length() < 0.15) {
                        synced = true;
                    }
                }
                if (synced)
                    needed += 15;
                if (attacker.wideAngleTicks >= needed) {
                    flagKillaura(attacker, "fov-wide-angle", 0.15, now);
                    if (attacker.getViolation("Killaura") >= fovLeniency * 85.0) {
                        plugin.alert(player, "Killaura",
                                String.format("wide-angle (dot=%.3f)", dot), event);
                        attacker.decayViolation("Killaura", 42.0);
                    }
                }
            } else {
                attacker.wideAngleTicks = 0;
            }

            // Behind Attacks
            if (angleHistory.size() >= 3) {
                // yaw from the player's position to the target
                double dx = target.getLocation().getX() - player.getLocation().getX();
                double dz = target.getLocation().getZ() - player.getLocation().getZ();
                double distXZ = Math.sqrt(dx * dx + dz * dz);
                // Computed from the foot positions in the horizontal plane, using the same yaw
                // convention as above.
                float idealYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

                // smallest deviation of two older recorded yaws from the ideal yaw
                float yawLast = angleHistory.get(2);
                // With only three entries, both yaws come from index 2. A deviation above 178
                // degrees means the attacker is facing almost directly away.
                float yawPrev = angleHistory.size() >= 4 ? angleHistory.get(3) : angleHistory.get(2);
                float minYawDiff = Math.min(Math.abs(normalizeYaw(yawLast - idealYaw)),
                        Math.abs(normalizeYaw(yawPrev - idealYaw)));

                if (distXZ >= 2.5 && minYawDiff > 178.0f && !attacker.isInVehicle && currentPing < 150) {
                    // The weight is 1.0 beyond 179 degrees and 0.5 between 178 and 179.
                    double vl = (minYawDiff > 179.0f ? 1.00 : 0.50);
                    flagKillaura(attacker, "fov-behind-attack", vl, now);
                    if (attacker.getViolation("Killaura") >= 50.0) {
                        plugin.alert(player, "Killaura",
                                String.format("behind-attack (hist-diff=%.1f)", minYawDiff), event);
                        attacker.decayViolation("Killaura", 20.0);
                    }
                }
                // Snap and revert: two large turns of almost identical size
                float yaw0 = angleHistory.get(0);
                float yaw1 = angleHistory.get(1);
                float yaw2 = angleHistory.get(2);
                // Example: turns of 40.3 and 40.0 degrees differ by 0.3 and qualify. Turns of 40
                // and 42 differ by 2 and do not.
                float move1 = Math.abs(normalizeYaw(yaw0 - yaw1));
                float move2 = Math.abs(normalizeYaw(yaw1 - yaw2));
                if (move1 > 25.0f && move2 > 25.0f
                        && Math.abs(move1 - move2) < 1.0f
                        && distXZ > 3.5
                        && !attacker.isInVehicle && currentPing < 150) {
                    flagKillaura(attacker, "fov-snap-revert", 0.15, now);
                    if (attacker.getViolation("Killaura") >= 45.0) {
                        plugin.alert(player, "Killaura",
                                String.format("snap-and-revert (d1=%.1f d2=%.1f)", move1, move2), event);
                        attacker.decayViolation("Killaura", 18.0);
                    }
                }
            }
        }

        // The precision checks below run only when isEnabledCore approves this attacker at this
        // time.
        if (data.isEnabledCore("combat-killaura-core", now)) {
            List<Float> deltas = attacker.rotationDeltas;
            if (deltas.size() >= 8) {
                // Needs at least eight deltas with almost no spread and a first delta over 5,
                // which means repeated large turns of nearly the same size.
                if (standardDeviation2(deltas) < 0.008 && deltas.get(0) > 5.0) {
                    flagKillaura(attacker, "precision-rotation-lock", 2.5, now);
                    if (attacker.getViolation("Killaura") > 12.0) {
                        if (!alerts2.check(player, "Killaura", 2.5, "rotation-lock").handled) {
                            plugin.alert(player, "Killaura", "rotation-lock", event);
                        }
                        attacker.decayViolation("Killaura", 4.0);
                    }
                }

                // Interquartile range of the rotation deltas
                if (deltas.size() >= 10 && !exempt) {
                    List<Float> sorted = new ArrayList<>(deltas);
                    Collections.sort(sorted);
                    int n = sorted.size();
                    // With n = 10, the quartiles are sorted[2] and sorted[7]. An IQR under 0.08
                    // with q3 over 0.5 means most turns share almost the same non-trivial size.
                    double q1 = sorted.get(n / 4);
                    double q3 = sorted.get(3 * n / 4);
                    double iqr = q3 - q1;
                    if (iqr < 0.08 && q3 > 0.5 && !attacker.isInVehicle) {
                        flagKillaura(attacker, "precision-low-iqr", 1.5, now);
                        if (attacker.getViolation("Killaura") > 10.0) {
                            // When alerts2 reports the check as handled, plugin.alert is skipped
                            // but the decay still runs.
                            if (!alerts2.check(player, "Killaura", 1.5, String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).handled) {
                                plugin.alert(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                            }
                            attacker.decayViolation("Killaura", 3.0);
                        }
                    }
                }
            }

            // Near-perfect aim right after a large turn
            Vector directionToTarget = target.getLocation().clone().add(0,
                    target.getHeight() / 2.0, 0).toVector().subtract(player.getEyeLocation().toVector()).normalize();
            Vector lookDir = player.getLocation().getDirection().normalize();
            double dotProduct = lookDir.dot(directionToTarget);
            // 0.999985 is the cosine of about 0.31 degrees. The check also needs a raw difference
            // over 3 between yaw entries 0 and 1, meaning the attacker turned just before landing
            // dead-centre.
            if (dotProduct > 0.999985 && !attacker.isInVehicle
                    && angleHistory.size() > 1
                    && Math.abs(angleHistory.get(0) - angleHistory.get(1)) > 3.0) {
                flagKillaura(attacker, "precision-aim", 1.5, now);
                if (attacker.getViolation("Killaura") > 7.5) {
                    plugin.alert(player, "Killaura",
                            String.format("precision-aim (dot=%.6f)", dotProduct), event);
                    attacker.decayViolation("Killaura", 4.0);
                }
            }

            // Two frozen deltas following a large one
            if (deltas.size() >= 5) {
                float d1 = deltas.get(0);
                float d2 = deltas.get(1);
                float d3 = deltas.get(2);
                // The two newest deltas are almost zero while the third is over 5: a large turn
                // followed by complete stillness.
                if (d1 < 0.001 && d2 < 0.001 && d3 > 5.0) {
                    flagKillaura(attacker, "precision-robotic-stab", 1.5, now);
                    if (attacker.getViolation("Killaura") > 7.0) {
                        plugin.alert(player, "Killaura", "robotic-stabilization", event);
                        attacker.decayViolation("Killaura", 3.0);
                    }
                }
            }
            // Precise aim at an invisible target that wears no armour
            if (target instanceof LivingEntity le
                    && le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                // An invisible non-player target always counts as unarmoured. A player counts only
                // if every armour slot is null or AIR.
                boolean naked = true;
                if (le instanceof Player tplayer) {
                    PlayerInventory eq = tplayer.getInventory();
                    naked = !(eq.getHelmet() != null && eq.getHelmet().getType() != Material.AIR)
                            && !(eq.getChestplate() != null && eq.getChestplate().getType() != Material.AIR)
                            && !(eq.getLeggings() != null && eq.getLeggings().getType() != Material.AIR)
                            && !(eq.getBoots() != null && eq.getBoots().getType() != Material.AIR);
                }
                if (naked) {
                    Location invisEye = player.getEyeLocation();
                    Vector attack = le.getLocation().clone().add(0, le.getHeight() / 2.0, 0).toVector()
                            .subtract(invisEye.toVector()).normalize();
                    double angle = invisEye.getDirection().normalize().dot(attack);
                    double dist = player.getEyeLocation().distance(le.getLocation());
                    // A dot above 0.975 means within about 12.8 degrees of the centre. Beyond 1.5
                    // blocks that adds 2.0; any other hit on the target adds 0.5 instead.
                    if (angle > 0.975 && dist > 1.5) {
                        flagKillaura(attacker, "precision-invis-target", 2.0, now);
                        if (attacker.getViolation("Killaura") >= 8.0) {
                            plugin.alert(player, "Killaura",
                                    String.format("invisible-target (dot=%.4f d=%.1f)", angle, dist), event);
                            attacker.decayViolation("Killaura", 3.0);
                        }
                    } else {
                        attacker.addViolation("Killaura", 0.5);
                    }
                }
            }

            // These helpers run in this fixed order, and their results reach this method only
            // through the shared counter.
            checkAimConsistency(player, data, event, now);
            checkDuplicateLook(player, data, event);
            checkPacketOrder(player, data, event);
            checkPatternRepeat(player, data, event);

            // Aim lock: both yaw and pitch barely vary over the last ten samples
            {
                PlayerData attacker2 = data;
                List<Float> yHist = attacker2.getRotationHistory();
                List<Float> pHist = attacker2.getPitchHistory();
                if (yHist.size() >= 15 && pHist.size() >= 15) {
                    // Once both histories hold fifteen entries, the standard deviation is taken
                    // over the last ten entries of each list. Both under 0.08 is treated as aim
                    // lock, and only attackers with trustLevel below 0.5 are raised.
                    double yS = standardDeviation2(yHist.subList(yHist.size() - 10, yHist.size()));
                    double pS = standardDeviation2(pHist.subList(pHist.size() - 10, pHist.size()));
                    if (yS < 0.080 && pS < 0.080 && !attacker2.isInVehicle && !attacker2.isExempt()) {
                        double trustLvl = attacker2.trustLevel;
                        if (trustLvl < 0.5) {
                            attacker2.raiseViolation("Killaura", 2.5);
                            if (attacker2.getViolation("Killaura") >= 15.0) {
                                plugin.alert(player, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yS, pS, trustLvl), event);
                                attacker2.decayViolation("Killaura", 4.0);
                            }
                        }
                    }
                }
            }

            checkRotationGcd(player, data, event);
            checkRotationAcceleration(player, data, event);
            checkKillauraBehavior(player, data, event);
        }

        // Ticked after this hit's cps was recorded, and before the autoclicker check reads the
        // tracker.
        data.clickTracker.tick();
        if (plugin.isEnabled("combat", "autoclicker")) checkAutoClicker(player, data, event);
        if (plugin.isEnabled("combat", "criticals")) checkCriticals2(player, data, event);
        // The velocity check runs on the victim and the victim's own data, and only when the
        // victim is a player with data.
        if (plugin.isEnabled("combat", "velocity")) {
            if (target instanceof Player victim) {
                PlayerData td = plugin.getPlayerData(victim);
                if (td != null) checkVelocity(victim, td, event);
            }
        }
        // The remaining checks depend only on their enable flags, not on any result above.
        if (plugin.isEnabled("combat", "autoblock")) checkAutoBlock(player, data, event);
        if (plugin.isEnabled("combat", "badpackets")) checkBadPackets(player, data, event);
        if (plugin.isEnabled("combat", "timer")) checkTimer(player, data, event);
    }

}
