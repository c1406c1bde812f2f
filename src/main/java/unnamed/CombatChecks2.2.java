/*
 * Listens for entity-damage events and runs a chain of anti-cheat heuristics against a player who
 * lands a direct melee hit. onAttack drops events when the plugin is off, the attacker is not a
 * player, the player is in creative, the cause is not ENTITY_ATTACK, or the player has no
 * PlayerData. It then runs config-gated sections in a fixed order. Most follow one pattern: add
 * weight to a named violation score, compare it with a limit, flag through plugin, then subtract.
 * PlayerData is the shared state: sections append rotation, location and hit samples that later
 * sections read. The bookkeeping at the end runs after every check, so checks see those fields as
 * they stood before this attack.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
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
import org.bukkit.entity.EnderCrystal;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Combat detection checks run on every entity attack: Killaura, MultiAura, AutoClicker,
 * Criticals, Velocity, Reach, AutoBlock, BadPackets, Timer and related checks.
 */
public final class CombatChecks2 implements Listener {

    /**
     * Central access point used for config gates, player-data lookup, flagging, event cancellation
     * and the shared trackers and detectors.
     */
    private final Main plugin;
    private final CombatAnalyzer combatAnalyzer;
    private final CombatMonitor combatMonitor;
    /**
     * Gets one log call for each attack whose aim offset toward the target centre could be
     * computed.
     */
    private final DetectionLogger detectionLogger;
    /**
     * Routes ray-trace and precision alerts; where its result reports handled, the direct
     * plugin.flag call is skipped.
     */
    private final AlertBuffer alertBuffer;

    private static final long BURST_WINDOW_MS = 500L;
    private static final int  MAX_SAMPLES     = 6;
    private static final double MAX_REACH     = 16.0;
    private static final double ANGLE_THRESHOLD = 0.18;
    private static final double BASE_REACH_MARGIN = 0.14;
    private static final double FLY_SPEED     = 0.2;
    private static final double AIM_ML_FLOOR  = 0.12;

    /**
     * Immutable range on X and Y plus a sample count; every field is final and set only by the
     * constructor.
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

    // ═══════════════════════════════════════════════════════════════════════
    //  Unified combat handler – single entry point
    // ═══════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST)
    public final void onAttack(EntityDamageByEntityEvent event) {
        // With the anti-cheat disabled, nothing is checked and no combat state is updated for this
        // hit.
        if (!plugin.isAntiCheatEnabled()) return;
        Entity damagerRaw = event.getDamager();
        // The pattern variable binds the attacker as a Player; projectiles and non-player damagers
        // return here.
        if (!(damagerRaw instanceof Player player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;

        // Only direct melee attacks are checked.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Entity target      = event.getEntity();
        PlayerData data    = plugin.getData(player);
        // Without PlayerData none of the histories exist, so the whole hit is ignored rather than
        // checked against empty state.
        if (data == null) return;

        // Only player targets count here; the first three sections and the aim-ML call at the end
        // run only when this is true.
        boolean isDamaging = target instanceof Player;          // hitting a player target
        long time          = System.currentTimeMillis();

        // Refreshed before any section reads combat state, so every check sees values that are
        // current for this hit.
        data.updateCombatState();

// -------------------------
//            // 1. MULTI-AURA: rapid target switch and multi-target window (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            List<Entity> recentTargets = data.getRecentTargets();

            if (!recentTargets.isEmpty()) {
                // Index 0 of the recent-target list is compared with the current target; a
                // different entity id is what marks a switch.
                Entity lastEntity = recentTargets.get(0);
                if (lastEntity != null && lastEntity.getEntityId() != target.getEntityId()) {
                    // Milliseconds since the stored last-hit time; only switches within 120 ms go
                    // on to the angle and window tests.
                    long dt = time - data.getLastHitTime();
                    if (dt <= 120) {
                        // Head rotation required to re-acquire the new target.
                        Vector eye  = player.getEyeLocation().toVector();
                        Vector toLast = lastEntity.getLocation().toVector().subtract(eye);
                        Vector toCurr = target.getLocation().toVector().subtract(eye);
                        // Skips the angle when either target sits almost on the eye point, because
                        // normalizing a near-zero vector gives NaN components.
                        if (toLast.lengthSquared() >= 1e-6 && toCurr.lengthSquared() >= 1e-6) {
                            // Rounding can push the dot product just past ±1, where acos returns
                            // NaN, so it is clamped first. The result is the turn, in degrees,
                            // between the two targets as seen from the eye.
                            double angle = Math.toDegrees(Math.acos(
                                clamp(toLast.normalize().dot(toCurr.normalize()), -1, 1)));
                            // A turn of more than 85° in under 70 ms adds weight to both MultiAura
                            // and KillauraSoft. MultiAura flags once it exceeds 4.0, which takes
                            // two such switches (2.2 + 2.2 = 4.4), and then drops by 2.0.
                            if (angle > 85 && dt < 70 && !data.isExempt() && !data.isGliding()) {
                                data.addViolation("MultiAura", 2.2);
                                data.addViolation("KillauraSoft", 1.2);
                                if (data.getViolation("MultiAura") > 4.0) {
                                    plugin.flag(player, "MultiAura",
                                        String.format("rapid-switch (%.1fdeg in %dms)", angle, dt), event);
                                    data.reduceViolation("MultiAura", 2.0);
                                }
                            }

                            // Reached only on a rapid switch with a usable angle, so the
                            // multi-target window below counts only hits recorded along this path.
                            data.recordHit(target.getEntityId(), time);

                            // Unique targets hit within the last 500 ms.
                            long window = 500L;
                            long cutoff = time - window;
                            // Counts map entries whose stored hit time lies inside the last 500
                            // ms. Because recordHit stores by entity id, repeated hits on one
                            // target count once.
                            int uniqueTargetsInWindow = (int) data.recentHitTimes.entrySet().stream()
                                    .filter(e -> e.getValue() >= cutoff).count();

                            List<Long> clickTimes = data.getHitIntervals();
                            // CPS is 1000 over the mean hit interval. For example, intervals of
                            // 100, 120 and 110 ms average 110 ms, giving about 9.1 CPS, which
                            // passes the > 8 test. An empty list gives 0.
                            double cps = clickTimes.isEmpty() ? 0 : 1000.0 / clickTimes.stream()
                                    .mapToLong(Long::longValue).average().orElse(1000);

                            // Three or more targets in 500 ms at over 8 CPS adds 3.0 per hit, so
                            // the third such hit (9.0 > 8.0) flags and subtracts 4.0. Any other
                            // outcome lets the score decay by 0.5.
                            if (uniqueTargetsInWindow >= 3 && cps > 8 && !data.isExempt() && !data.isGliding()) {
                                data.addViolation("MultiAuraWindow", 3.0);
                                if (data.getViolation("MultiAuraWindow") > 8.0) {
                                    plugin.flag(player, "MultiAura",
                                            String.format("multi-target (%d unique in 500ms cps=%.1f)", uniqueTargetsInWindow, cps), event);
                                    data.reduceViolation("MultiAuraWindow", 4.0);
                                }
                            } else {
                                data.decayViolation("MultiAuraWindow", 0.5);
                            }
                        }
                    }
                }
            }
        }

// -------------------------
//            // 2. KILL AURA: attack-during-death (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            // A zero lastDeathTime means no death has been recorded. Otherwise, hits within 3000
            // ms of it raise Killaura by 1.0 each, and the hit that finds the score already at 8.0
            // or more is flagged instead. The Killaura score is shared by many later sections, so
            // its level here depends on them too.
            if (data.lastDeathTime != 0 && System.currentTimeMillis() - data.lastDeathTime < 3000) {
                if (data.getViolation("Killaura") >= 8.0) {
                    plugin.flag(player, "Killaura", "attack-while-dead (timeSinceDeath=" + (data.lastDeathTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - data.lastDeathTime) + "ms)", event);
                    data.reduceViolation("Killaura", 4.0);
                } else {
                    data.addViolation("Killaura", 1.0);
                }
            }
        }

// -------------------------
//            // 3. KILL AURA: post-teleport attack (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            // Runs only when hasRecentTeleport() reports false; the elapsed time since
            // lastTeleportTime is then measured directly, and hits under 500 ms after it still
            // count.
            if (!data.hasRecentTeleport()) {
                // 0L = never teleported.
                long lastTp = data.lastTeleportTime;
                // The -1 sentinel keeps players who never teleported out of the 0–500 ms test
                // below.
                long timeSinceTp = lastTp == 0L ? -1L
                                        : System.currentTimeMillis() - lastTp;
                if (timeSinceTp >= 0 && timeSinceTp < 500L) {
                    data.addViolation("PostTeleportAttack", 2.0);
                    // At 2.0 per hit, the third qualifying hit reaches 6.0 and flags, then the
                    // score drops by 3.0. Hits outside the window decay it by 0.5.
                    if (data.getViolation("PostTeleportAttack") >= 6.0) {
                        plugin.flag(player, "PostTeleportAttack",
                                "attack-immediately-after-teleport (time=" + timeSinceTp + "ms)", event);
                        data.reduceViolation("PostTeleportAttack", 3.0);
                    }
                } else {
                    data.decayViolation("PostTeleportAttack", 0.5);
                }
            }
        }

// -------------------------
//            KILLAURA (advanced)
//            Covers: ray-trace, reach, through-wall, no-swing, FOV and precision checks.
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            long now = System.currentTimeMillis();
            // This window, in milliseconds, scales many margins below. Larger windows decay the
            // shared Killaura score slightly before any check adds to it.
            int hitWindow = data.getHitWindowMs();

            if (hitWindow > 400) {
                data.decayViolation("Killaura", 0.1);
            }

            boolean isGliding = data.isGliding();

            Location eye = player.getEyeLocation();
            Vector eyePos = eye.toVector();
            Vector look = eye.getDirection();

            // Recent target positions to ray-trace against.
            List<Location> historyLocs = new ArrayList<>();
            PlayerData targetData = null;
            // Non-player targets use positions the attacker's data keeps per entity id. Player
            // targets use their own recorded locations over the same window. The current location
            // is always appended, so the ray-trace loop has at least one box.
            if (!(target instanceof Player)) {
                List<PositionRecord> trace = data.getPositionHistory(target.getEntityId());
                for (PositionRecord r : trace) historyLocs.add(r.toLocation(target.getWorld()));
            } else {
                targetData = plugin.getData((Player) target);
                if (targetData != null) {
                    historyLocs.addAll(targetData.getRecentLocations(hitWindow));
                }
            }
            historyLocs.add(target.getLocation());

            // Hitbox margin: latency, jitter and sprint allowances.
            double dist = player.getEyeLocation().distance(target.getLocation());

            // Hitbox growth for the look ray-trace. For example, a 250 ms window gives 0.10, 50 ms
            // latency gives 0.20 capped to 0.12, and sprinting gives 0.25. The total is 0.10 +
            // 0.14 + 0.12 + 0.25 = 0.61, and at 2.0 blocks the close-range step below adds 0.06,
            // making 0.67.
            double dynamicMargin = Math.min((double)hitWindow / 2500.0, 0.20);
            double jitterBuffer  = Math.min(data.getLatencyEstimate() / 250.0, 0.12);
            double motionFactor  = data.isSprinting() ? 0.25 : 0.15;

            // Fixed, looser margin while gliding.
            double threshold = isGliding ? 0.55 : (dynamicMargin + BASE_REACH_MARGIN + jitterBuffer + motionFactor);

            // Extra margin at close range.
            if (dist < 1.4) {
                threshold += isGliding ? 0.25 : 0.20;
            } else if (dist < 2.5) {
                threshold += isGliding ? 0.10 : 0.06;
            }

            // NPC (Citizens) detection via metadata, scoreboard tags or class name.
            boolean isNpc = (target instanceof Player) && (
                    target.hasMetadata("NPC") || target.hasMetadata("CitizensNPC") ||
                    target.getScoreboardTags().stream().anyMatch(t -> {
                        String lt = t.toLowerCase(Locale.ROOT);
                        return lt.contains("npc") || lt.contains("citizens");
                    }) || target.getClass().getName().toLowerCase(Locale.ROOT).contains("citizens") ||
                    target.getClass().getName().toLowerCase(Locale.ROOT).contains("npc"));

            // Tighter margin for NPCs.
            if (isNpc && !isGliding) {
                // Math.min caps the margin at 0.08 for NPCs, so a real player on foot never gets a
                // smaller margin than an NPC.
                threshold = Math.min(threshold, 0.08);
            }

            boolean hitFound = false;

            // Aim offset relative to the target centre; feeds histories and detectors.
            {
                Location eyeLoc = player.getEyeLocation();
                // Aims at the vertical middle of the target (feet plus half its height), measured
                // from the attacker's eye.
                Vector toTgt = target.getLocation().clone()
                        .add(0, target.getHeight() / 2.0, 0)
                        .toVector().subtract(eyeLoc.toVector());
                if (toTgt.lengthSquared() >= 1e-6) {
                    // atan2(-x, z) follows the Minecraft yaw convention, where yaw 0 faces +Z.
                    // Pitch uses -y, so looking down is positive. A target straight ahead along +Z
                    // at eye height gives yaw 0 and pitch 0.
                    float exactYaw   = (float) Math.toDegrees(Math.atan2(-toTgt.getX(), toTgt.getZ()));
                    float exactPitch = (float) Math.toDegrees(Math.atan2(-toTgt.getY(),
                            Math.sqrt(toTgt.getX() * toTgt.getX() + toTgt.getZ() * toTgt.getZ())));

                    float realYaw   = player.getLocation().getYaw();
                    float realPitch = player.getLocation().getPitch();

                    // Only the yaw difference goes through normalizeYaw, because yaw wraps around
                    // at ±180° while pitch stays within ±90°.
                    double dYaw   = Math.abs(normalizeYaw(realYaw - exactYaw));
                    double dPitch = Math.abs(realPitch - exactPitch);

                    double deltaYaw   = Math.abs(dYaw);
                    double deltaPitch = Math.abs(dPitch);

                    // Both deques keep the newest offset first and trim from the tail, holding at
                    // most 14 entries each.
                    data.yawDeltas.addFirst(Math.abs(deltaYaw));
                    while (data.yawDeltas.size() > 14) data.yawDeltas.removeLast();
                    data.pitchDeltas.addFirst(Math.abs(deltaPitch));
                    while (data.pitchDeltas.size() > 14) data.pitchDeltas.removeLast();

                    if (plugin.getProfileTracker() != null) {
                        ProfileTracker pt = plugin.getProfileTracker();
                        ProfileTracker.RotationSamples rs = pt.profiles.get(player.getUniqueId());
                        if (rs != null) {
                            // Values are rounded to float precision before storing. Once over 100
                            // entries, index 0 is removed from both lists together so yaw and
                            // pitch samples stay paired.
                            rs.yawSamples.add((double)(float)deltaYaw);
                            rs.pitchSamples.add((double)(float)deltaPitch);
                            if (rs.yawSamples.size() > 100) {
                                rs.yawSamples.remove(0);
                                rs.pitchSamples.remove(0);
                            }
                        }
                        // Maps the combined offset to a 0–1 score. For example, 10° of yaw and 8°
                        // of pitch give 1 − 18/180 = 0.9. Offsets totalling 180° or more give 0.
                        double alignmentScore = Math.max(0, 1.0 - ((dYaw + dPitch) / 180.0));
                        plugin.getProfileTracker().recordAim(player, alignmentScore);
                    }

                    plugin.getStatisticalDetector().recordSample(player, "yaw_offset", dYaw);
                    plugin.getStatisticalDetector().recordSample(player, "pitch_offset", dPitch);
                    // The CPS sample is read here, before clickTracker.reset() further down clears
                    // the tracker.
                    plugin.getStatisticalDetector().recordSample(player, "cps", data.clickTracker.cps);

                    detectionLogger.log(player, data, null);
                }
            }

            double minDist = Double.MAX_VALUE;
            // The same window-based allowance as elsewhere. For example, a 1100 ms window gives
            // 0.5, capped to 0.25.
            double refMad = Math.min(data.getHitWindowMs() / 2200.0, 0.25);

            // 1. Tick-based reach against the target's recent hitboxes.
            List<Location> hitboxHistory = data.getRecentLocations(data.getHitWindowMs());
            // Distances are measured from the first entry of the attacker's own recent locations
            // when there is one; otherwise the current eye position is used.
            Vector rayOrigin = hitboxHistory.isEmpty() ? player.getEyeLocation().toVector() : hitboxHistory.get(0).toVector();

            if (targetData != null) {
                List<Location> targetHistory = targetData.getRecentLocations(data.getHitWindowMs());
                if (!targetHistory.isEmpty()) {
                    for (Location loc : targetHistory) {
                        // Keeps the smallest distance over all of the target's recorded hitboxes,
                        // so the position most favourable to the attacker decides.
                        double d = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, loc));
                        if (d < minDist) minDist = d;
                    }
                } else {
                    minDist = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
                }
            } else {
                minDist = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
            }

            // This path needs both a box distance over 3.15 plus refMad and a raw eye distance
            // over 3.8. It then adds 1.0 per hit, flags at 15.0 and subtracts 7.0.
            if (minDist > (3.15 + refMad) && !data.isGliding() && !data.isExempt()) {
                if (!isGliding && dist > 3.8) {
                    data.addViolation("Killaura", 1.0);
                    if (data.getViolation("Killaura") >= 15.0) {
                        plugin.flag(player, "Killaura", "tick-based reach violation", event);
                        data.reduceViolation("Killaura", 7.0);
                    }
                }
            }

            // 2. Simulated reach with latency compensation.
            double accurateReach = MovementSimulator.getReachDistance(player, target, data, targetData);
            // The base of 3.1 plus a window allowance capped at 0.25 is added to
            // MovementSimulator's speed term. A streak over 15 then adds 0.08, exempt players get
            // 0.08 and sprinting adds 0.25.
            double allowedReach = MovementSimulator.getAllowedSpeed(data) + 3.1 + Math.min(hitWindow / 2200.0, 0.25);

            // Streak-based allowance.
            double streak = data.getStreakCount();
            if (streak > 15) allowedReach += 0.08;
            else if (streak > 10) allowedReach += 0.04;

            if (data.isExempt()) {
                allowedReach += 0.08;
            }
            if (data.isSprinting()) {
                allowedReach += 0.25;
            }

            double actualDist = player.getEyeLocation().distance(target.getLocation());
            // Above 5.0 the flag fires on this single hit regardless of the accumulated score. The
            // 8.0 added is then outweighed by the 10.0 removed.
            if (accurateReach > 5.0) {
                data.addViolation("Killaura", 8.0);
                plugin.flag(player, "Killaura", String.format("BLATANT reach %.2f > 5.0", accurateReach), event);
                data.reduceViolation("Killaura", 10.0);
            }

            // Hard reach limit on the raw eye distance.
            if (actualDist > 5.2 && !isGliding) {
                data.addViolation("Killaura", 8.0);
                plugin.flag(player, "Killaura", String.format("blatant reach %.2f > 5.2", actualDist), event);
                data.reduceViolation("Killaura", 10.0);
                if (plugin.shouldCancel()) event.setCancelled(true);
            }

            if (accurateReach > allowedReach && !isGliding) {
                // The weight grows with the excess. For example, a simulated reach of 3.90 against
                // an allowed 3.60 adds 1 + 0.30 × 3 = 1.9.
                data.addViolation("Killaura", 1.0 + (accurateReach - allowedReach) * 3.0);
                if (data.getViolation("Killaura") >= 18.0) {
                    plugin.flag(player, "Killaura", String.format("simulated reach %.2f > %.2f", accurateReach, allowedReach), event);
                    data.reduceViolation("Killaura", 9.0);
                    // Cancellation here also needs the simulated reach above 3.6, so a flag raised
                    // for smaller excesses never cancels the hit.
                    if (plugin.shouldCancel() && accurateReach > 3.6) event.setCancelled(true);
                }
            }

            // Through-the-wall check.
            if (plugin.isCheckEnabled("combat", "killaura") && !isGliding) {
                Location vLoc = target.getLocation();
                // The line test runs only when the eye and the target share a world object. A zero
                // distance gives zero steps and leaves the target reachable.
                if (eye.getWorld() == vLoc.getWorld()) {
                    Vector start = eye.toVector();
                    Vector end = vLoc.toVector();
                    Vector dir = end.clone().subtract(start).normalize();
                    double maxDist = eye.distance(vLoc);
                    boolean reachable = true;

                    // Step along the line and look for solid blocks.
                    int steps = (int) Math.ceil(maxDist * 2.0); // Sample every 0.5 blocks
                    for (int i = 0; i < steps; i++) {
                        Vector pos = start.clone().add(dir.clone().multiply(maxDist * ((double) i / steps)));
                        Location testLoc = new Location(eye.getWorld(), pos.getX(), pos.getY(), pos.getZ());
                        Block b = testLoc.getBlock();
                        Material type = b.getType();

                        if (b.getType().isSolid()) {
                            // Leaves, glass and trapdoors do not block the line.
                            if (!type.name().contains("LEAVES") && !type.name().contains("GLASS") && !type.name().contains("TRAPDOOR")) {
                                reachable = false;
                                break;
                            }
                        }
                    }

                    if (!reachable) {
                        data.addViolation("Killaura", 1.0);
                        if (data.getViolation("Killaura") >= 15.0) {
                            plugin.flag(player, "Killaura", "attack-through-wall", event);
                            data.reduceViolation("Killaura", 7.0);
                        }
                    }
                }
            }

            // Ray-trace the look direction against each recorded target hitbox.
            for (Location hloc : historyLocs) {
                // Players use a fixed 0.6 × 1.8 box. Other entities take the width and height of
                // their current bounding box, applied at each historical position.
                double ewidth = 0.6, eheight = 1.8;
                if (!(target instanceof Player)) {
                    BoundingBox bb = target.getBoundingBox();
                    ewidth = bb.getWidthX();
                    eheight = bb.getHeight();
                }

                // The box rises from the recorded feet position and is centred on it horizontally,
                // then grows by the threshold on every side.
                BoundingBox checkBox = new BoundingBox(
                        hloc.getX() - ewidth / 2, hloc.getY(), hloc.getZ() - ewidth / 2,
                        hloc.getX() + ewidth / 2, hloc.getY() + eheight, hloc.getZ() + ewidth / 2
                );

                checkBox = checkBox.expand(threshold);

                // The look ray is traced up to 7.5 blocks. The first box it hits ends the loop, so
                // one matching historical position is enough.
                if (checkBox.rayTrace(eyePos, look, 7.5) != null) {
                    hitFound = true;
                    break;
                }
            }

            data.getTrustLevel();

            // Thresholds scale with the target's hitbox.
            double targetHitboxWidth = getHitboxWidth(target);

            if (!hitFound) {
                double hitInc = isGliding ? 0.05 : 0.08;
                double vLimit = isGliding ? 70.0 : 100.0;
                // The limit scales with the target's hitbox width. For example, a non-gliding
                // limit of 100 becomes 60 for a width of 0.6.
                vLimit *= targetHitboxWidth;

                // Weight is added only when the window is under 120 ms, but the limit test below
                // runs either way.
                if (hitWindow < 120) {
                    flagKillaura(data, "ray-miss", hitInc, now);
                }
                if (data.getViolation("Killaura") >= vLimit) {
                    plugin.flag(player, "Killaura", "ray-miss (" + hitWindow + "ms)", event);
                    data.reduceViolation("Killaura", 35.0);
                }
            } else {
                data.decayViolation("Killaura", 3.0);
                alertBuffer.alert(player, "Killaura");
            }

            // Attack without a recent swing.
            long lastSwing = now - data.getLastSwingTime();

            long maxCompensation = 2000 + Math.min(hitWindow, 800);
            long latencyBonus = (long) Math.min(data.getLatencyEstimate(), 200.0);
            // For example, a 300 ms window and 120 ms latency give 2000 + 300 + 120 = 2420 ms of
            // grace. The window part is capped at 800 and the latency part at 200.
            long gracePeriod = maxCompensation + latencyBonus;

            boolean hasSwungRecently = lastSwing <= gracePeriod;

            boolean legitAction = (now - data.getLastUseTime() <= 2000L) || isGliding || hitWindow >= 180;

            // A swing time up to 150 ms ahead of now is tolerated. Otherwise a recent swing, a use
            // within 2 s, gliding or a window of 180 ms or more counts as a normal attack.
            if (lastSwing >= -150 && (hasSwungRecently || legitAction)) {
                data.decayViolation("Killaura", 1.0);
            } else {
                flagKillaura(data, "no-swing", 0.3, now);
                if (data.getViolation("Killaura") >= 50.0) {
                     plugin.flag(player, "Killaura", "no-swing (" + lastSwing + "ms)", event);
                     data.reduceViolation("Killaura", 25.0);
                }
            }

            // ── KILL AURA B/C: FOV (Field of View) ──
            List<Float> yawHistory = data.getYawHistory();

            // At least three yaw entries are needed, because indices 0–2 are read below and index
            // 3 when it exists.
            if (yawHistory.size() >= 3) {
                data.getPitchHistory();
                data.getTrustLevel();
                double fovScale = getHitboxWidth(target);
                int fovWindow = data.getHitWindowMs();

                Vector targetDir = target.getLocation().clone().add(0, target.getHeight() / 2.0, 0).toVector()
                        .subtract(player.getEyeLocation().toVector()).normalize();
                Vector playerLook = player.getLocation().getDirection().normalize();
                // The cosine of the angle between the look direction and the target's centre: 1
                // dead on, 0 at 90°, −1 directly behind.
                double dot = playerLook.dot(targetDir);

                double minDotAllowed = 0.05;

                // Wider allowance at close range.
                double distValue = player.getEyeLocation().toVector().distance(target.getLocation().toVector());
                // The closer the target, the further off-axis a hit may be. For example, at 2.0
                // blocks the limit is −0.25, and a Spider subtracts a further 0.25, giving −0.5
                // before scaling.
                if (distValue < 1.5) minDotAllowed = -0.6;
                else if (distValue < 2.5) minDotAllowed = -0.25;
                else if (distValue < 4.0) minDotAllowed = -0.05;

                if (target instanceof Enderman || target instanceof Shulker || target instanceof Vex) {
                    minDotAllowed -= 0.3;
                } else if (target instanceof Phantom || target instanceof Ghast || target instanceof Vex || target instanceof Bee || target instanceof Parrot || target instanceof Bat) {
                    minDotAllowed -= 0.3;
                }
                if (target instanceof Spider || target instanceof CaveSpider || target instanceof Silverfish || target instanceof Enderman || target instanceof Creeper) {
                    minDotAllowed -= 0.25;
                }

                // Scaling by hitbox width moves a negative limit toward zero for narrow targets.
                // For example, −0.5 × 0.6 = −0.3.
                minDotAllowed *= fovScale;

                // Only short windows are judged. A dot below −0.5 adds 0.2 and other misses add
                // 0.08.
                if (dot < minDotAllowed && !data.isExempt() && fovWindow < 150) {
                    flagKillaura(data, "fov-out-of-fov", dot < -0.5 ? 0.2 : 0.08, now);
                    if (data.getViolation("Killaura") >= fovScale * 120.0) {
                        plugin.flag(player, "Killaura", String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distValue), event);
                        data.reduceViolation("Killaura", 60.0);
                    }
                }

                // Attack while looking more than 90 degrees away from the target.
                double angleDiff = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
                if (angleDiff > 90.0 && !data.isExempt() && fovWindow < 150) {
                    flagKillaura(data, "fov-silent-swing", 1.5, now);
                    if (data.getViolation("Killaura") >= 25.0) {
                        plugin.flag(player, "Killaura", String.format("silent-swing (angle=%.1f)", angleDiff), event);
                        data.reduceViolation("Killaura", 12.0);
                    }
                }

                // Sustained wide-angle hits at range.
                if (dot < 0.35 && !data.isExempt() && distValue > 4.2 && fovWindow < 150) {
                    // Counts consecutive qualifying hits. Any hit that fails the test, including
                    // exempt or close ones, resets the count to zero.
                    data.wideAngleCount++;

                    int wideAngleLimit = 35;
                    boolean isHostileMob = target instanceof Creature ||
                                         target instanceof Monster ||
                                         target instanceof Animals ||
                                         target instanceof WaterMob ||
                                         target instanceof Ambient ||
                                         target instanceof Flying;

                    // The limit is 35 hits. Animals, water mobs and ambient mobs get 50. Other
                    // listed categories get 50 only when moving slower than 0.15 per tick.
                    if (isHostileMob) {
                        if (target instanceof Animals || target instanceof WaterMob || target instanceof Ambient) {
                            wideAngleLimit += 15;
                        } else if (target instanceof LivingEntity) {
                             // Slow-moving mobs get extra allowance.
                             if (((LivingEntity)target).getVelocity().length() < 0.15) {
                                wideAngleLimit += 15;
                             }
                        }
                    }

                    if (data.wideAngleCount >= wideAngleLimit) {
                        flagKillaura(data, "fov-wide-angle", 0.15, now);
                        if (data.getViolation("Killaura") >= fovScale * 85.0) {
                            plugin.flag(player, "Killaura", String.format("wide-angle (dot=%.3f)", dot), event);
                            data.reduceViolation("Killaura", 42.0);
                        }
                    }
                } else {
                     data.wideAngleCount = 0;
                }

                // Behind-attack and snap-and-revert from the yaw history.
                if (yawHistory.size() >= 3) {
                    double dx = target.getLocation().getX() - player.getLocation().getX();
                    double dz = target.getLocation().getZ() - player.getLocation().getZ();
                    // Holds the plain horizontal distance (the square root is taken), and
                    // targetYaw uses the same yaw convention as the aim-offset block.
                    double distSqr = Math.sqrt(dx * dx + dz * dz);
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

                    float hist1 = yawHistory.get(2);
                    float hist2 = yawHistory.size() >= 4 ? yawHistory.get(3) : yawHistory.get(2);
                    // Entries 2 and 3 (or 2 twice) are compared with the current direction to the
                    // target. The smaller offset must exceed 178°, so both older yaws faced almost
                    // straight away from it.
                    float yawDiff1 = Math.min(Math.abs(normalizeYaw(hist1 - targetYaw)), Math.abs(normalizeYaw(hist2 - targetYaw)));

                    if (distSqr >= 2.5 && yawDiff1 > 178.0f && !data.isExempt() && fovWindow < 150) {
                        flagKillaura(data, "fov-behind-attack", yawDiff1 > 179.0f ? 1.0 : 0.5, now);
                        if (data.getViolation("Killaura") >= 50.0) {
                            plugin.flag(player, "Killaura", String.format("behind-attack (hist-diff=%.1f)", yawDiff1), event);
                            data.reduceViolation("Killaura", 20.0);
                        }
                    }

                    // Two large, nearly equal consecutive yaw changes.
                    float lastD = Math.abs(normalizeYaw(yawHistory.get(0) - yawHistory.get(1)));
                    float prevD = Math.abs(normalizeYaw(yawHistory.get(1) - yawHistory.get(2)));
                    // Both steps must exceed 25° and differ by under 1°. For example, turns of
                    // 30.0° and 30.5° pass when the target is over 3.5 blocks away.
                    if (lastD > 25.0f && prevD > 25.0f && Math.abs(lastD - prevD) < 1.0f && distSqr > 3.5 && !data.isExempt() && fovWindow < 150) {
                         flagKillaura(data, "fov-snap-revert", 0.15, now);
                         if (data.getViolation("Killaura") >= 45.0) {
                              plugin.flag(player, "Killaura", String.format("snap-and-revert (d1=%.1f d2=%.1f)", lastD, prevD), event);
                              data.reduceViolation("Killaura", 18.0);
                         }
                    }
                }
            }

            // ── ROTATION ANALYSIS (Precision Suite) ──
            if (data.checkCooldown("combat-killaura-core", now)) {
                // 1. Rotation lock detection.
                List<Float> accuracy = data.getAccuracySamples();
                if (accuracy.size() >= 8) {
                    // Needs eight samples with an almost zero spread from standardDeviation2,
                    // while the first sample is still above 5.0.
                    if (standardDeviation2(accuracy) < 0.008 && accuracy.get(0) > 5.0) {
                        flagKillaura(data, "precision-rotation-lock", 2.5, now);
                        if (data.getViolation("Killaura") > 12.0) {
                            if (!alertBuffer.alert(player, "Killaura", 2.5, "rotation-lock").handled) {
                                plugin.flag(player, "Killaura", "rotation-lock", event);
                            }
                            data.reduceViolation("Killaura", 4.0);
                        }
                    }

                    // 1b. Low interquartile range of the accuracy samples.
                    if (accuracy.size() >= 10 && !isGliding) {
                        List<Float> sorted = new ArrayList<>(accuracy);
                        Collections.sort(sorted);
                        int n = sorted.size();
                        // Quartiles are taken by index on the sorted copy. For example, with 10
                        // samples q1 is element 2 and q3 is element 7.
                        double q1 = sorted.get(n / 4);
                        double q3 = sorted.get(3 * n / 4);
                        double iqr = q3 - q1;

                        if (iqr < 0.08 && q3 > 0.5 && !data.isExempt()) {
                            flagKillaura(data, "precision-low-iqr", 1.5, now);
                            if (data.getViolation("Killaura") > 10.0) {
                                if (!alertBuffer.alert(player, "Killaura", 1.5,
                                       String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).handled) {
                                    plugin.flag(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                                }
                                data.reduceViolation("Killaura", 3.0);
                            }
                        }
                    }
                }

                // 2. Near-perfect aim at the target centre while the yaw is still moving.
                Vector targetVec = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector().subtract(player.getEyeLocation().toVector()).normalize();
                double dot = player.getLocation().getDirection().normalize().dot(targetVec);
                // A dot above 0.999985 means the look lies within about 0.31° of the centre, while
                // the first two yaw entries still differ by over 3°.
                if (dot > 0.999985 && !data.isExempt() && yawHistory.size() > 1) {
                    if (Math.abs(yawHistory.get(0) - yawHistory.get(1)) > 3.0) {
                         flagKillaura(data, "precision-aim", 1.5, now);
                         if (data.getViolation("Killaura") > 7.5) {
                              plugin.flag(player, "Killaura", String.format("precision-aim (dot=%.6f)", dot), event);
                              data.reduceViolation("Killaura", 4);
                         }
                    }
                }

                // 3. Two near-zero samples right after a large one.
                if (accuracy.size() >= 5) {
                    float a1 = accuracy.get(0);
                    float a2 = accuracy.get(1);
                    float a3 = accuracy.get(2);
                    // The first two samples must be almost zero and the third above 5.0; five
                    // samples are required, although only three are read.
                    if (a1 < 0.001 && a2 < 0.001 && a3 > 5.0) {
                        flagKillaura(data, "precision-robotic-stab", 1.5, now);
                        if (data.getViolation("Killaura") > 7) {
                            plugin.flag(player, "Killaura", "robotic-stabilization", event);
                            data.reduceViolation("Killaura", 3);
                        }
                    }
                }

                // 4. Precise aim at invisible targets without visible armor.
                if (target instanceof LivingEntity) {
                    LivingEntity victim = (LivingEntity) target;
                    if (victim.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                        // A Player wearing any non-air armour piece is excluded. An invisible
                        // non-player living entity always qualifies.
                        boolean isActuallyUnhideable = true;
                        if (victim instanceof Player) {
                            PlayerInventory inv = ((Player)victim).getInventory();
                            if ((inv.getHelmet() != null && inv.getHelmet().getType() != Material.AIR) ||
                                (inv.getChestplate() != null && inv.getChestplate().getType() != Material.AIR) ||
                                (inv.getLeggings() != null && inv.getLeggings().getType() != Material.AIR) ||
                                (inv.getBoots() != null && inv.getBoots().getType() != Material.AIR)) {
                                isActuallyUnhideable = false;
                            }
                        }

                        if (isActuallyUnhideable) {
                            Location eyeNow = player.getEyeLocation();
                            Vector toRot = victim.getLocation().clone().add(0, victim.getHeight() / 2, 0).toVector().subtract(eyeNow.toVector()).normalize();
                            double invisDot = eyeNow.getDirection().normalize().dot(toRot);
                            double invisDist = player.getEyeLocation().distance(victim.getLocation());

                            // A dot above 0.975 puts the look within about 12.8° of the target's
                            // centre, beyond 1.5 blocks. Misses inside this block decay Killaura
                            // by 0.5.
                            if (invisDot > 0.975 && invisDist > 1.5) {
                                flagKillaura(data, "precision-invis-target", 2.0, now);
                                if (data.getViolation("Killaura") >= 8.0) {
                                    plugin.flag(player, "Killaura", String.format("invisible-target (dot=%.4f d=%.1f)", invisDot, invisDist), event);
                                    data.reduceViolation("Killaura", 3);
                                }
                            } else {
                                data.decayViolation("Killaura", 0.5);
                            }
                        }
                    }
                }

                // ── KILL AURA PHASE 1 HEURISTICS ──
                checkRapidSwitch(player, data, event, now);
                checkDuplicateLook(player, data, event);
                checkPacketOrder(player, data, event);
                checkPatternRepeat(player, data, event);

                // ── Aim-lock: near-zero spread of the last 10 yaw and pitch values ──
                List<Float> yaws = data.getYawHistory();
                List<Float> pitches = data.getPitchHistory();

                // Fifteen entries are required, but only the last ten of each list are measured,
                // through subList views.
                if (yaws.size() >= 15 && pitches.size() >= 15) {
                    double yV = standardDeviation2(yaws.subList(yaws.size() - 10, yaws.size()));
                    double pV = standardDeviation2(pitches.subList(pitches.size() - 10, pitches.size()));

                    if (yV < 0.08 && pV < 0.08 && !data.isExempt() && !data.isGliding()) {
                        // Only low-trust players are flagged.
                        double hitTrust = data.getTrustLevel();
                        // Tight aim only adds weight when trust is below 0.5, so higher-trust
                        // players are never scored by this block.
                        if (hitTrust < 0.5) {
                            data.addViolation("Killaura", 2.5);
                            if (data.getViolation("Killaura") >= 15.0) {
                                plugin.flag(player, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yV, pV, hitTrust), event);
                                data.reduceViolation("Killaura", 4.0);
                            }
                        }
                    }
                }

                checkRotationGcd(player, data, event);
                checkRotationAcceleration(player, data, event);
                checkKillauraBehavior(player, data, event);
            }

            // Cleared after the precision suite and before the autoclicker and other gated checks
            // that follow.
            data.clickTracker.reset();

            if (plugin.isCheckEnabled("combat", "autoclicker")) {
                checkAutoClicker(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "criticals")) {
                checkCriticals2(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player victim) {
                // The velocity check runs on the victim and the victim's data, not on the
                // attacker.
                PlayerData vData = plugin.getData(victim); if (vData != null) checkVelocity(victim, vData, event);
            }
            if (plugin.isCheckEnabled("combat", "autoblock")) {
                checkAutoBlock(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "badpackets")) {
                checkBadPackets(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "timer")) {
                checkTimer(player, data, event);
            }
            plugin.getHitTracker().recordHitOffsets(player, data, target);
            // Uses its own cooldown key, separate from the precision suite's, so the two throttle
            // independently.
            if (data.checkCooldown("combat-killaura-advanced", time)) {
                checkKillauraSoft(player, data, event);
            }
        }

        // AIMASSIST (multi-layer, VL-based)
        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkAimAssistGcd(player, data, event);
            checkAimAssist(player, data, event);
            // Aim offsets go to the hit tracker only when this cooldown allows; the rotation and
            // timing analysis run on every gated hit.
            if (data.checkCooldown("combat-aimassist-v2", time)) {
                plugin.getHitTracker().recordAimOffsets(player, data, target);
            }
            plugin.getClientChecker().analyzeRotation(player, data);
            plugin.getClientChecker().analyzeAttackTiming(player, data);
        }

// -------------------------
//            // 6. AUTOCLICKER consistency
// -------------------------
        if (plugin.isCheckEnabled("combat", "autoclicker")) {
            checkAutoclicker(player, data, event);
            checkTickQuantized(player, data, event);
        }

// -------------------------
//            // 7. AIMLOCK
// -------------------------
        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkAimLockHeight(player, data, target);
        }

// -------------------------
//            // 8. AUTOCLICK
// -------------------------
        if (plugin.isCheckEnabled("combat", "autoclick")) {
            checkAttackCooldown(player, data, event);
        }

// -------------------------
//            // 9. KILLAURA – angle analysis
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKillauraAngle(player, data, target, event);
        }

// -------------------------
//            // 10. INVENTORY-WHILE-COMBAT
// -------------------------
        if (plugin.isCheckEnabled("combat", "inventorycombat")) {
            checkInventoryCombat(player, data, event);
        }

// -------------------------
//            // 11. CRITICALS
// -------------------------
        if (plugin.isCheckEnabled("combat", "criticals")) {
            checkCriticals(player, data, event);
        }

// -------------------------
//            // 12. REACH / HITBOX
// -------------------------
        if (plugin.isCheckEnabled("combat", "reach") || plugin.isCheckEnabled("combat", "hitbox")) {
            checkReach(player, data, target, event);
        }

// -------------------------
//            // 13. KILLAURA – keep-sprint
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKeepSprint(player, data, event);
        }

// -------------------------
//            // 14. MULTI-AURA
// -------------------------
        if (plugin.isCheckEnabled("combat", "multiaura")) {
            checkMultiAura(player, data, target, time, event);
        }

// -------------------------
//            // 15. VELOCITY – record the attacker's location and the hit time on the victim
// -------------------------
        if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player targetPlayer) {
            PlayerData targetData = plugin.getData(targetPlayer);
            // Stores the attacker's position and the hit time on the victim's data for later
            // knockback checks.
            if (targetData != null) {
                targetData.lastLocation = player.getLocation();
                targetData.setLastInteractTime(time);
            }
        }

// -------------------------
//            // 17. NO-SLOW (movement)
// -------------------------
        if (plugin.isCheckEnabled("movement", "noslow")) {
            checkNoSlow(player, data, event);
        }

// -------------------------
//            // 18. W-TAP
// -------------------------
        checkWTap(player, data, time);

        // Update attack tracking state.
        data.tickCount++;
        // The last interact time is set only when it was still 0, so an existing non-zero value is
        // kept.
        data.setLastInteractTime(data.getLastInteractTime() == 0 ? time : data.getLastInteractTime());
        long lastDamage = data.getLastDamageTime();
        // A damage delay is recorded only once a damage time exists, as the gap between now and
        // that time.
        if (lastDamage != 0) {
            data.recordDamageDelay(time - lastDamage);
        }
        data.updateTimestamp(time);
        // Set after all checks, so any check reading the last target during this event sees the
        // previous one.
        data.setLastTarget(target);

        // Only player targets feed the aim-ML check, and only when killaura or aim assist is
        // enabled.
        if ((plugin.isCheckEnabled("combat", "killaura") || plugin.isCheckEnabled("combat", "aimassist")) && isDamaging) {
            checkAimMl(player, data, event, time);
        }

        // Decay runs after every section has added its weights for this hit.
        applyCombatDecay(data, time);

        if (target instanceof EnderCrystal) {
            checkCrystalTiming(player);
        }

        // Runs on every processed hit with no config gate, after the VL-based post-teleport
        // section near the top.
        checkPostTeleportAttack(player, data, event);
    }
}
