/*
 * Runs a series of combat heuristics on one player's attack against an entity. Each heuristic adds
 * weight to a named violation level in PlayerData ("Killaura", "PostTeleportAttack" or
 * "AimAssist"). Once that level crosses a limit specific to the check, it calls plugin.flag and
 * sets the level back to a lower floor, so one flag does not repeat on every following hit. The
 * checks share per-player state through PlayerData: swing, hit, death and teleport timestamps,
 * rolling yaw/pitch offset lists, yaw deltas and counters such as wideAngleCount. The offset lists
 * read by checkAimConsistency are filled newest-first by recordAimOffsets.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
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
import org.bukkit.util.Vector;

public final class CombatChecks2 implements Listener {

    private final Main plugin;
    private final AttackAnalyzer analyzer;
    private final CombatTracker combatTracker;
    private final CombatLogger logger;
    /**
     * Besides resetting alert state, alerts2.trigger returns an object whose suppressed field
     * decides whether the rotation-lock and low-iqr checks call plugin.flag.
     */
    private final AlertManager alerts2;

    private static final long BURST_WINDOW_MS = 500L;
    private static final int  MAX_SAMPLES     = 6;
    private static final double ANGLE_THRESHOLD = 0.18;

    /**
     * Immutable holder for a rectangle's min/max x and y bounds plus a count; every field is
     * assigned once, in the constructor.
     */
    static final class Sample {
        final double minX, minY, maxX, maxY;
        final int count;

        Sample(double minX, double minY, double maxX, double maxY, int count) {
            this.minX  = minX;  this.minY  = minY;
            this.maxX  = maxX;  this.maxY  = maxY;
            this.count = count;
        }
    }

    // ── Swing timing between attacks ────────────────────

    private void checkSwingTiming(Player player, PlayerData data, EntityDamageByEntityEvent event, boolean creative, int attacksInSecond, long currentTime, boolean targetAlive, Entity entity) {
        double playerWidth = data.accuracy;
        // Scales both the flag limit and the FOV margins in this class. For example, a width of
        // 0.6 gives a survival ray-miss limit of 100 * 0.6 = 60.
        double hitboxWidth = getHitboxWidth(entity);
        
        // Ray miss: the attack did not hit a live target
        if (!targetAlive) {
            double missTolerance = creative ? 0.05 : 0.08; 
            double threshold = (creative ? 70.0 : 100.0) * hitboxWidth;
            // Weight is added only below 120 attacksInSecond, but the limit test below still runs,
            // so a level raised by other checks can flag here too. After a flag the level is set
            // to 35.
            if (attacksInSecond < 120) { 
                flagKillaura(data, "ray-miss", missTolerance, currentTime);
            }
            if (data.getViolationLevel("Killaura") >= threshold) {
                plugin.flag(player, "Killaura", "ray-miss (" + attacksInSecond + "ms)", event);
                data.setViolation("Killaura", 35.0);
            }
        } else {
            // A hit on a live target lowers the shared Killaura level by 3 and clears alerts2's
            // Killaura state.
            data.decayViolation("Killaura", 3.0);
            alerts2.resetAlerts(player, "Killaura");
        }


        // Check for Missing Swing
        // Latency (capped at 200) is added to the threshold.
        long msSinceSwing = currentTime - data.lastSwingMs;
        long latencyBuffer = (long) Math.min(data.getLatency(), 200);
        // Example: a latency of 350 is capped to 200, and with attacksInSecond 50 the limit is
        // 2000 + 50 + 200 = 2250 ms.
        long threshold = 2000 + Math.min(attacksInSecond, 800) + latencyBuffer; 
        // A value below -150 means the recorded swing is more than 150 ms after currentTime; that
        // branch flags even in creative. The late-swing branch needs all four conditions together.
        if (msSinceSwing < -150 || (msSinceSwing > threshold && (currentTime - data.lastHitMs > 2000) && !creative && attacksInSecond < 180)) {
            flagKillaura(data, "no-swing", 0.3, currentTime);
            if (data.getViolationLevel("Killaura") >= 50) {
                plugin.flag(player, "Killaura", "no-swing (" + msSinceSwing + "ms)", event);
                data.setViolation("Killaura", 25.0);
            }
        } else {
            // Any attack with a plausible swing gap lowers the level by 1.
            data.decayViolation("Killaura", 1.0);
        }
    }

    private void checkFieldOfView(Player player, PlayerData data, Entity entity, EntityDamageByEntityEvent event, List<Float> hist, long currentTime) {
        double practice = data.accuracy;

        double hitboxScale = getHitboxWidth(entity); 
        int tickCooldown = data.getTicksSinceLastHit();

        // Phase 1: Strict FOV Dot Product
        Vector toTarget = entity.getLocation().clone().add(0, entity.getHeight() / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize();
        // toTarget points from the eye to the target's mid-height. The dot of the two unit vectors
        // is the cosine of the angle between the look direction and the target.
        Vector playerLook = player.getLocation().getDirection().normalize();
        double dot = playerLook.dot(toTarget);

        // Closer targets get a more lenient minimum dot product
        double distToTarget = player.getEyeLocation().toVector().distance(entity.getLocation().toVector());
        // Distance is measured from the eye to the target's feet, so a tall target directly in
        // front can still fall into a closer, more lenient band. Example: at 2.0 blocks, minDot is
        // -0.25.
        double minDot = 0.05; // Standard FOV (~87 deg)
        if (distToTarget < 1.5) {
            minDot = -0.60; // Nearly omnidirectional for immediate proximity
        } else if (distToTarget < 2.5) {
            minDot = -0.25; // Wide-angle support for close quarters
        } else if (distToTarget < 4.0) {
            minDot = -0.05; 
        }

        // Erratic, teleporting and flying entities get extra leniency
        boolean isErratic = entity instanceof Enderman || entity instanceof Shulker || entity instanceof Vex;
        // Margins stack. An Enderman at 3 blocks gets -0.05 - 0.30 - 0.25 = -0.60, because it
        // matches both the erratic list and the jittery list below.
        if (isErratic) minDot -= 0.30;
        else if (entity instanceof Phantom || entity instanceof Ghast || entity instanceof Vex || entity instanceof Bee || entity instanceof Parrot || entity instanceof Bat) {
            minDot -= 0.30;
        }
        
        // Movement-based leniency for jittery targets
        if (entity instanceof Spider || entity instanceof CaveSpider || entity instanceof Silverfish || entity instanceof Enderman || entity instanceof Creeper) {
            minDot -= 0.25;
        }

        // minDot is scaled by the hitbox width
        if (dot < (minDot * hitboxScale) && !data.bypassing && tickCooldown < 150) {
            // The band is multiplied by hitboxScale, so a narrow target also narrows the negative
            // margin. Example: -0.25 * 0.6 = -0.15. A hit more than about 120 degrees off (dot <
            // -0.5) adds 0.2 instead of 0.08.
            flagKillaura(data, "fov-out-of-fov", dot < -0.5 ? 0.2 : 0.08, currentTime);
            // Threshold scales with the hitbox width
            if (data.getViolationLevel("Killaura") >= (120 * hitboxScale)) {
                // The limit is 120 * hitboxScale, or 72 for width 0.6. After a flag the level is
                // set to 60.
                plugin.flag(player, "Killaura", String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distToTarget), event);
                data.setViolation("Killaura", 60.0);
            }
        }

        // The dot is clamped to [-1, 1] so rounding just past 1 cannot make acos return NaN. The
        // result is in degrees.
        double angleRad = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        // A swing happening > 90 degrees from the look vector is impossible under normal FOV
        if (angleRad > 90.0 && !data.bypassing && tickCooldown < 150) {
            // Unlike the band check above, this one ignores distance and entity type: any angle
            // over 90 degrees (dot below 0) adds 1.5.
            flagKillaura(data, "fov-silent-swing", 1.5, currentTime);
            if (data.getViolationLevel("Killaura") >= 25.0) {
                plugin.flag(player, "Killaura", String.format("silent-swing (angle=%.1f)", angleRad), event);
                data.setViolation("Killaura", 12.0);
            }
        }

        // Phase 2: Wide-Angle Pattern
        // Counts consecutive distant hits on targets far from the look direction
        if (dot < 0.35 && !data.bypassing && distToTarget > 4.2 && tickCooldown < 150) {
            // Counts consecutive qualifying hits. Any hit that misses one of the four conditions
            // resets it to 0 at the else branch.
            data.wideAngleCount++;
            // Slightly more lenient against passive or slow targets
            int required = 35;
            // Players are not in any of these types, so player targets always need 35 hits.
            boolean unpredictable = entity instanceof Creature || entity instanceof Monster || 
                                   entity instanceof Animals || entity instanceof WaterMob || 
                                   entity instanceof Ambient || entity instanceof Flying;
            boolean lenient;
            if (unpredictable) { 
                if (entity instanceof Animals || entity instanceof WaterMob || entity instanceof Ambient) {
                    lenient = true;
                } else if (entity instanceof LivingEntity && ((LivingEntity) entity).getVelocity().length() < 0.15) {
                    // A Creature, Monster or Flying target that is neither Animals, WaterMob nor
                    // Ambient counts as lenient only while its velocity length is under 0.15.
                    lenient = true;
                } else {
                    lenient = false;
                }
            } else {
                lenient = false;
            }
            if (lenient) {
                // This raises the requirement from 35 to 50.
                required += 15;
            }
            if (data.wideAngleCount >= required) {
                // The counter keeps growing past required, so every further qualifying hit in the
                // streak adds 0.15.
                flagKillaura(data, "fov-wide-angle", 0.15, currentTime);
                if (data.getViolationLevel("Killaura") >= (85 * hitboxScale)) {
                    plugin.flag(player, "Killaura", String.format("wide-angle (dot=%.3f)", dot), event);
                    data.setViolation("Killaura", 42.0);
                }
            }
        } else {
            // A single hit near the look direction, at close range, or while bypassing ends the
            // streak.
            data.wideAngleCount = 0;
        }

        // Phase 3: Temporal Behind-Attack & Snap-and-Revert
        if (hist.size() >= 3) {
            // Compare earlier yaw samples against the yaw toward the target
            double dx = entity.getLocation().getX() - player.getLocation().getX();
            double dz = entity.getLocation().getZ() - player.getLocation().getZ();
            double hDist = Math.sqrt(dx * dx + dz * dz);
            // Yaw toward the target in Minecraft's convention, where 0 faces +Z and 90 faces -X.
            // Example: dx = -1, dz = 0 gives atan2(1, 0) = 90.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            
            float hit50ms = hist.get(2); 
            // With exactly three entries, index 2 is used for both samples, so the two differences
            // are equal.
            float hit100ms = hist.size() >= 4 ? hist.get(3) : hist.get(2);
            // The differences are folded through normalizeYaw before taking the absolute value, so
            // turning the long way round is not counted twice.
            float dHist50 = Math.abs(normalizeYaw(hit50ms - targetYaw));
            float dHist100 = Math.abs(normalizeYaw(hit100ms - targetYaw));

            // Both earlier samples looked almost directly away from the target
            if (hDist >= 2.5 && Math.min(dHist50, dHist100) > 178.0f && !data.bypassing && tickCooldown < 150) {
                // Both samples must be over 178 degrees from the target yaw, meaning within 2
                // degrees of facing directly away. The weight rises to 1.0 when both exceed 179.
                float diff = Math.min(dHist50, dHist100);
                flagKillaura(data, "fov-behind-attack", diff > 179.0f ? 1.0 : 0.5, currentTime);
                if (data.getViolationLevel("Killaura") >= 50.0) {
                    plugin.flag(player, "Killaura", String.format("behind-attack (hist-diff=%.1f)", diff), event);
                    data.setViolation("Killaura", 20.0);
                }
            }

            // Snap-and-Revert: two large, nearly equal yaw changes in a row
            float dY1 = Math.abs(normalizeYaw(hist.get(0) - hist.get(1)));
            // Example: entries 0, 30 and 0.5 give dY1 = 30 and dY2 = 29.5. Both are over 25 and
            // differ by 0.5, so at a horizontal distance above 3.5 the hit adds 0.15.
            float dY2 = Math.abs(normalizeYaw(hist.get(1) - hist.get(2)));
            if (dY1 > 25.0f && dY2 > 25.0f && Math.abs(dY1 - dY2) < 1.0f && hDist > 3.5 && !data.bypassing && tickCooldown < 150) {
                flagKillaura(data, "fov-snap-revert", 0.15, currentTime);
                if (data.getViolationLevel("Killaura") >= 45.0) {
                    plugin.flag(player, "Killaura", String.format("snap-and-revert (d1=%.1f d2=%.1f)", dY1, dY2), event);
                    // After a flag the level is set to 18, just under the 45 limit for this
                    // pattern.
                    data.setViolation("Killaura", 18.0);
                }
            }
        }
    }

    // ── Blatant rotation pattern detection ───────────

    private void checkRotationPatterns(Player player, PlayerData data, Entity entity, EntityDamageByEntityEvent event, boolean creative, List<Float> yawHist, List<Float> pitchHist, long currentTime) {
        // 1. Micro-correction Lock (Extremely Low Deviation)
        // A yaw deviation below 0.008 while the latest yaw value is still above 5 looks locked.
        if (yawHist.size() >= 8) {
            // With the deviation under 0.008 and the first entry above 5, every sampled value sits
            // tightly around the same non-trivial number.
            double yawSD = standardDeviation2(yawHist);
            if (yawSD < 0.008 && yawHist.get(0) > 5.0) {
                flagKillaura(data, "precision-rotation-lock", 2.5, currentTime);
                if (data.getViolationLevel("Killaura") > 12.0) {
                    // The level is set to 4 whether or not the alert was suppressed.
                    if (!alerts2.trigger(player, "Killaura", 2.5, "rotation-lock").suppressed) plugin.flag(player, "Killaura", "rotation-lock", event);
                    data.setViolation("Killaura", 4.0);
                }
            }
            
            // Interquartile Range (IQR) check for ultra-tight clusters
            if (yawHist.size() >= 10 && !creative) {
                // The copy is sorted so yawHist keeps its order for the later index-based checks.
                List<Float> sorted = new ArrayList<>(yawHist);
                Collections.sort(sorted);
                int q1Idx = sorted.size() / 4;
                // Quartiles are plain indices without interpolation. Example: 10 entries give
                // q1Idx = 2 and q3Idx = 7.
                int q3Idx = (3 * sorted.size()) / 4;
                double q1 = sorted.get(q1Idx);
                double q3 = sorted.get(q3Idx);
                double iqr = q3 - q1;
                
                // The middle half of the values lies within 0.08 of each other while the upper
                // quartile stays above 0.5, which rules out a player simply holding still.
                if (iqr < 0.08 && q3 > 0.5 && !data.bypassing) {
                    flagKillaura(data, "precision-low-iqr", 1.5, currentTime);
                    if (data.getViolationLevel("Killaura") > 10.0) {
                        if (!alerts2.trigger(player, "Killaura", 1.5, String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).suppressed) plugin.flag(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                        data.setViolation("Killaura", 3.0);
                    }
                }
            }
        }

        // 2. Extreme Precision Check (High Dot Product + pitch movement)
        Vector toTarget = entity.getLocation().clone().add(0, entity.getHeight() / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize();
        // Uses the same mid-height target vector as the FOV check. 0.999985 is a far stricter cone
        // than the FOV bands.
        double dot = player.getLocation().getDirection().normalize().dot(toTarget);
        // size() > 1 guarantees that both pitch entries read below exist.
        if (dot > 0.999985 && !data.bypassing && pitchHist.size() > 1) {
            float pY1 = pitchHist.get(0);
            float pY2 = pitchHist.get(1);
            // pD is the absolute difference between the first two pitch entries.
            float pD = Math.abs(pY1 - pY2);

            // Looking EXACTLY at the target (within ~0.3 deg) while the pitch just moved by more than 3
            if (pD > 3.0) {
                flagKillaura(data, "precision-aim", 1.5, currentTime);
                if (data.getViolationLevel("Killaura") > 7.5) {
                    plugin.flag(player, "Killaura", String.format("precision-aim (dot=%.6f)", dot), event);
                    data.setViolation("Killaura", 4.0);
                }
            }
        }
        // 3. Robotic stabilisation: two near-zero yaw values followed by one above 5
        if (yawHist.size() >= 5) {
            double yawV0 = yawHist.get(0);
            // Five entries are required even though only the first three are read.
            double yawV1 = yawHist.get(1);
            double yawV2 = yawHist.get(2);
            // The first two values are near zero and the third is above 5.
            if (yawV0 < 0.001 && yawV1 < 0.001 && yawV2 > 5.0) { 
                flagKillaura(data, "precision-robotic-stab", 1.5, currentTime);
                if (data.getViolationLevel("Killaura") > 7.0) {
                    plugin.flag(player, "Killaura", "robotic-stabilization", event);
                    data.setViolation("Killaura", 3.0);
                }
            }
        }

        // 4. Aiming precisely at an invisible target
        if (entity instanceof LivingEntity) {
            // Only living targets that currently have the invisibility effect reach this part of
            // the check.
            LivingEntity le = (LivingEntity) entity;
            if (le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                // Only unarmoured invisible targets are checked; visible armour gives the position away.
                boolean isUnarmored = true;
                if (le instanceof Player) {
                    PlayerInventory inv = ((Player) le).getInventory();
                    // A null slot or an AIR item counts as empty. Non-player living entities skip
                    // this test and are always treated as unarmoured.
                    if ((inv.getHelmet() != null && inv.getHelmet().getType() != Material.AIR) ||
                        (inv.getChestplate() != null && inv.getChestplate().getType() != Material.AIR) ||
                        (inv.getLeggings() != null && inv.getLeggings().getType() != Material.AIR) ||
                        (inv.getBoots() != null && inv.getBoots().getType() != Material.AIR)) {
                        isUnarmored = false;
                    }
                }

                if (isUnarmored) {
                    Location eye = player.getEyeLocation();
                    Vector dir = le.getLocation().clone().add(0, le.getHeight() / 2, 0).toVector()
                            .subtract(eye.toVector()).normalize();
                    // eyeDot above 0.975 means the look direction is within roughly 12.8 degrees
                    // of the target's centre.
                    double eyeDot = eye.getDirection().normalize().dot(dir);

                    // The 1.5 limit is measured from the eye to the target's feet and excludes
                    // point-blank hits.
                    if (eyeDot > 0.975 && eye.distance(le.getLocation()) > 1.5) {
                        flagKillaura(data, "precision-invis-target", 2.0, currentTime);
                        if (data.getViolationLevel("Killaura") >= 8.0) {
                            plugin.flag(player, "Killaura", String.format("invisible-target (dot=%.4f d=%.1f)", eyeDot, eye.distance(le.getLocation())), event);
                            data.setViolation("Killaura", 3.0);
                        }
                    } else {
                        // The decay applies only when an unarmoured invisible target was not aimed
                        // at.
                        data.decayViolation("Killaura", 0.5);
                    }
                }
            }
        }
    }
    /**
     * Computes the yaw and pitch needed to face the target's mid-height and stores the player's
     * absolute deviation from each. It then feeds those deviations to the profile tracker, the
     * baseline manager and the logger.
     */
    private void recordAimOffsets(Player player, PlayerData data, Entity target) {
        Location eye = player.getEyeLocation();
        Vector toTarget = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector().subtract(eye.toVector());
        // Returns without recording anything when the eye is practically at the target centre,
        // where no direction can be derived.
        if (toTarget.lengthSquared() < 1.0E-6) return;
        
        float expectedYaw = (float) Math.toDegrees(Math.atan2(-toTarget.getX(), toTarget.getZ()));
        // Pitch is positive for a target below the eye, matching Minecraft's convention where
        // positive pitch looks down.
        float expectedPitch = (float) Math.toDegrees(Math.atan2(-toTarget.getY(), Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ())));
        
        double yawOffset = Math.abs(normalizeYaw(player.getLocation().getYaw() - expectedYaw));
        double pitchOffset = Math.abs(player.getLocation().getPitch() - expectedPitch);
        
        // The newest offset goes to the front, and the trimming below keeps at most 14 entries,
        // dropping the oldest.
        data.yawOffsets.addFirst(Math.abs(yawOffset));
        while (data.yawOffsets.size() > 14) data.yawOffsets.removeLast();
        
        data.pitchOffsets.addFirst(Math.abs(pitchOffset));
        while (data.pitchOffsets.size() > 14) data.pitchOffsets.removeLast();

        // Feed the profile tracker (keeps the last 100 samples per player)
        if (plugin.profileTracker != null) {
            ProfileTracker profileTracker = plugin.profileTracker;
            ProfileTracker.Profile profile = profileTracker.profiles.get(player.getUniqueId());
            if (profile != null) {
                // Offsets pass through float before being boxed as Double, so precision beyond
                // float is dropped.
                profile.yawSamples.add(Double.valueOf((float) yawOffset));
                profile.pitchSamples.add(Double.valueOf((float) pitchOffset));
                // Only yawSamples is size-checked; both lists lose their oldest entry together.
                if (profile.yawSamples.size() > 100) {
                    profile.yawSamples.remove(0);
                    profile.pitchSamples.remove(0);
                }
            }
            // Smaller offsets give a higher score
            double rotationScore = Math.max(0, 1.0 - (yawOffset + pitchOffset) / 180.0);
            // Example: yaw and pitch offsets of 9 each give 1 - 18 / 180 = 0.9. A combined offset
            // of 180 or more gives 0.
            plugin.profileTracker.recordScore(player, rotationScore);
        }

        // Behaviour baseline
        plugin.baselineManager.checkDeviation(player, "yaw_offset", yawOffset);
        plugin.baselineManager.checkDeviation(player, "pitch_offset", pitchOffset);
        // The current clicks-per-second value is checked against the baseline alongside the aim
        // offsets.
        plugin.baselineManager.checkDeviation(player, "cps", data.clickStats.cps);

        logger.handle(player, data, null);
    }

    private void checkAimConsistency(Player player, PlayerData data, EntityDamageByEntityEvent event, long currentTime) {
        // Returns before reading the offset lists when bypassing or flying.
        if (data.bypassing || data.isFlying()) return;
        List<Double> yas = Collections.unmodifiableList(data.yawOffsets);
        List<Double> pas = Collections.unmodifiableList(data.pitchOffsets);
        // At least 8 samples on each axis are needed before the deviations mean anything.
        if (yas.size() < 8 || pas.size() < 8) return;
        
        double ym = yas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double pm = pas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double ys = Math.sqrt(yas.stream().mapToDouble(v -> Math.pow(v - ym, 2)).average().orElse(0));
        // Population standard deviation: the average squared distance from the mean, divided by n.
        double ps = Math.sqrt(pas.stream().mapToDouble(v -> Math.pow(v - pm, 2)).average().orElse(0));
        
        // EWMA (Exponential Weighted Moving Average)
        // Detects intentionally smoothed aura
        double alpha = 0.15;
        // Seeded with index 0, the newest entry, and walking toward older ones, so the oldest
        // entries weigh most. With 14 entries the last one weighs 0.15 and the seed only about
        // 0.12.
        double ewmaY = yas.get(0), ewmaP = pas.get(0);
        for (int i = 1; i < yas.size(); i++) {
            ewmaY = alpha * yas.get(i) + (1 - alpha) * ewmaY;
            ewmaP = alpha * pas.get(i) + (1 - alpha) * ewmaP;
        }

        // ewmaTotal is the yaw average alone.
        double ewmaTotal = ewmaY;
        
        double confidence = 0;
        String flagDetail = null;
        double resetVl = 0;
        double limitVl = 0;

        // 1. Precision Lock (low deviation on both axes)
        if (ys < 0.025 && ps < 0.025) {
            // Both patterns can match on the same hit. The second overwrites the label and limits,
            // while confidence keeps the higher 0.8, so such a hit adds 0.8 under "smooth-lock"
            // with a limit of 12.
            confidence = Math.max(confidence, 0.8);
            flagDetail = "aim-consistent";
            limitVl = 15.0;
            resetVl = 6.0;
        }

        // 2. Smooth Drift
        if (ewmaTotal > 0.015 && ewmaTotal < 0.2 && ys < 0.03) {
            confidence = Math.max(confidence, 0.6);
            flagDetail = "smooth-lock";
            limitVl = 12.0;
            resetVl = 5.0;
        }

        if (confidence > 0) {
            // confidence is passed as the weight, so a precision lock adds 0.8 per hit and a
            // smooth lock adds 0.6.
            flagKillaura(data, "aim-consistency-" + flagDetail, confidence, currentTime);
            if (data.getViolationLevel("Killaura") > limitVl) {
                plugin.flag(player, "Killaura", String.format("%s (yStd=%.4f pStd=%.4f ewma=%.3f)", flagDetail, ys, ps, ewmaTotal), event);
                data.setViolation("Killaura", resetVl);
            }
        } else {
            // When neither pattern matches, the shared Killaura level lowers only slightly.
            data.decayViolation("Killaura", 0.15);
        }
    }

    // ── Attacking while dead ─────────────────────────────────────────────────

    private void checkAttackWhileDead(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // A deathTimeMs of 0 means no recorded death; mapping it to Long.MAX_VALUE keeps justDied
        // false.
        long timeSinceDeath = data.deathTimeMs == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() - data.deathTimeMs;
        // Only attacks within 3 seconds of death count
        boolean justDied = timeSinceDeath < 3000L;
        if (!justDied) return;

        // Require multiple hits before flagging
        if (data.getViolationLevel("Killaura") >= 8.0) {
            // The limit reads the shared Killaura level, so weight added by the other checks also
            // counts toward this flag.
            plugin.flag(player, "Killaura",
                "attack-while-dead (timeSinceDeath=" + (data.deathTimeMs == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - data.deathTimeMs) + "ms)", event);
            data.setViolation("Killaura", 4.0);
        } else {
            // Below the limit, each attack within 3 seconds of death adds 1.
            data.addViolation("Killaura", 1.0);
        }
    }

    // ── Attacking within 500 ms of a teleport ───────────────────────────────

    private void checkPostTeleportAttack(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Teleport-exempt players skip the check entirely, including the decay.
        if (data.isTeleportExempt()) return;

        long teleportTime = data.lastTeleportMs;
        // A lastTeleportMs of 0 gives -1, and a teleport time ahead of the clock gives a negative
        // value; neither counts as too soon.
        long ago = teleportTime == 0 ? -1 : System.currentTimeMillis() - teleportTime;
        boolean tooSoon = ago >= 0 && ago < 500;

        if (tooSoon) {
            data.addViolation("PostTeleportAttack", 2.0);
            // Example: three attacks each within 500 ms of a teleport add 2 + 2 + 2 = 6 and flag.
            // After the reset to 3, two more such attacks reach 7 and flag again.
            if (data.getViolationLevel("PostTeleportAttack") >= 6.0) {
                plugin.flag(player, "PostTeleportAttack",
                    "attack-immediately-after-teleport (time=" + ago + "ms)", event);
                data.setViolation("PostTeleportAttack", 3.0);
            }
        } else {
            data.decayViolation("PostTeleportAttack", 0.5);
        }
    }

    // ── GCD (Greatest Common Divisor) Rotation Check ──────

    private void checkAimAssistGcd(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.bypassing || data.isFlying()) return;
        // Aim-assist weight decays while the player has not hit anything for more than 130 ticks.
        if (data.getTicksSinceLastHit() > 130) { data.decayViolation("AimAssist", 0.7); return; }
        List<?> rots = Collections.unmodifiableList(data.rotationHistory);
        // Requires at least 10 rotation-history entries and 14 rotation updates before any delta
        // analysis.
        if (rots.size() < 10 || data.rotationUpdates < 14) { data.decayViolation("AimAssist", 0.5); return; }
        List<Float> yawDelta = data.yawDeltas;
        if (yawDelta.size() < 20) return;
        List<Float> unique = new ArrayList<>();
        // Keeps the magnitudes of deltas above 0.2, so tiny jitters do not drive the divisor down.
        // Repeated values are kept.
        for (float d : yawDelta) if (Math.abs(d) > 0.2f) unique.add(Math.abs(d));
        if (unique.size() < 14) return;
        // A non-positive result returns without any decay.
        long gcd = rotationGranularity(unique);
        if (gcd <= 0) return;
        double maxGcd = 28.0;
        double acc = data.accuracy;
        // The allowed maximum is 34 for accuracy above 0.75, 24 below 0.4, and 28 otherwise.
        if (acc > 0.75) maxGcd = 34.0;
        else if (acc < 0.4) maxGcd = 24.0;
        // With 14 to 17 kept deltas the check reaches the decay branch instead of adding weight.
        if (gcd > 0 && gcd < maxGcd && unique.size() >= 18) {
            // Starting from 0, it takes 23 qualifying hits to reach 10 (23 * 0.45 = 10.35). After
            // the reset to 4, it takes 14 more.
            data.addViolation("AimAssist", 0.45);
            if (data.getViolationLevel("AimAssist") >= 10.0) {
                plugin.flag(player, "AimAssist", String.format("gcd-analysis (gcd=%d samples=%d)", gcd, unique.size()), event);
                data.setViolation("AimAssist", 4.0);
            }
        } else {
            data.decayViolation("AimAssist", 0.8);
        }
    }
}
