/*
 * Predicts a player's movement for each tick and measures how far a real move goes past that
 * prediction, and also measures attack reach. simulateStep reads the motion that PlayerData holds
 * from the previous step and builds horizontal and vertical predictions from it. It then builds a
 * tolerance from ping, server tick rate, player age and trust, returns the excess and writes the
 * new motion back, so each player's moves must be fed in tick order. The reach helpers choose an
 * eye point from the attacker's location history and take the closest hitbox across the target's
 * history.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class MovementSimulator {

    /**
     * Plugin handle that simulateStep reads tpsMonitor from; it may hold a null monitor, which the
     * tolerance check allows for.
     */
    public final Main plugin;

    public MovementSimulator(Main p) {
        this.plugin = p;
    }

    // Predicted horizontal speed from the stored motion plus this tick's movement input.
    private static double predictSpeed(PlayerData pd, Player player, double friction) {
        double h = Math.sqrt(pd.motionX * pd.motionX + pd.motionZ * pd.motionZ);
        double f, s;
        // On ground the ground friction is scaled by 0.91, and acceleration shrinks as friction
        // grows; friction 0.6 gives (0.6/0.6*0.91)^3*0.1 ≈ 0.0754.
        if (pd.isOnGround()) {
            f = friction * 0.91;
            s = 0.1 * Math.pow(0.6 / friction * 0.91, 3.0);
        } else {
            f = 0.91;
            s = 0.02;
        }

        if (player.isSprinting()) {
            s *= 1.3;
        }
        if (player.isSneaking()) {
            s *= 0.3;
        }

        // The multiplier grows by 0.2 per level: Speed I (amplifier 0) gives 1.2 and Speed II
        // gives 1.4.
        s *= getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);

        double sm = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
        if (sm < 1.0) {
            s *= sm;
        }

        return h * f + s;
    }

    private static double predictVerticalSpeed(double lastY, PlayerData pd, Player player) {
        double pv = lastY;
        // A rise above 0.1 while on ground counts as a jump, which starts at 0.42 plus 0.1 for
        // each Jump Boost level.
        if (pd.isOnGround() && lastY > 0.1) {
            pv = 0.42 + getPotionLevel(player, PotionEffectType.JUMP_BOOST) * 0.1;
        }
        // Gravity comes first and then drag, so a jump of 0.42 becomes (0.42-0.08)*0.98 = 0.3332.
        pv = (pv - 0.08) * 0.98;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            pv += 0.05 * (getPotionLevel(player, PotionEffectType.LEVITATION));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            pv = Math.max(pv, -0.04);
        }

        if (player.isInWater()) pv *= 0.8;
        if (player.getLocation().getBlock().getType() == Material.LAVA) pv *= 0.5;
        // -0.0784 is the value a zero speed reaches after gravity and drag, (0-0.08)*0.98, so a
        // grounded player never predicts a faster fall.
        if (pd.isOnGround() && pv < 0) pv = -0.0784;
        return pv;
    }

    private static double applyFriction(double friction, boolean onGround) {
        return onGround ? friction * 0.91 : 0.91;
    }

    // Friction of the block below the given location.
    private static double getGroundFriction(Location l) {
        // The location is cloned because Location.subtract changes the object it is called on,
        // which would move the caller's location.
        return CollisionHelper.getBlockFriction(BlockCache.getInstance().getMaterial(l.clone().subtract(0, 1, 0)));
    }

    public static double getPotionMultiplier(Player player, PotionEffectType type, double multiplier) {
        if (!player.hasPotionEffect(type)) return 1.0;
        PotionEffect eff = player.getPotionEffect(type);
        // A second guard, for when the effect lookup returns null even though hasPotionEffect was
        // true.
        if (eff == null) return 1.0;
        return 1.0 + (eff.getAmplifier() + 1) * multiplier;
    }

    // Returns how far the move exceeds the predicted motion, then stores the new motion.
    private double simulateStep(Player player, Location from, Location to, PlayerData pd) {
        // The first step for a player has no earlier motion to predict from, so it zeroes the
        // motion, marks the reset time and reports no error.
        if (!pd.motionInitialized) {
            pd.setMotion(0,0,0);
            pd.motionResetTime = System.currentTimeMillis();
            return 0;
        }

        double hD = Math.sqrt(Math.pow(to.getX() - from.getX(), 2) + Math.pow(to.getZ() - from.getZ(), 2));
        double vD = to.getY() - from.getY();

        double groundFriction = getGroundFriction(from);

        double inertiaH = Math.sqrt(pd.motionX * pd.motionX + pd.motionZ * pd.motionZ);

        double mf;

        if (pd.isOnGround()) {
            mf = 0.1 * Math.pow(0.6 / groundFriction * 0.91, 3.0);
        } else {
            mf = 0.02;
        }

        if (player.isSprinting()) {
            mf *= 1.3;
        }

        if (player.isSneaking()) {
            mf *= 0.3;
        }

        mf *= getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);


        double sm = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
        if (sm < 1.0) {
            mf *= sm;
        }

        // Horizontal prediction is the stored motion, already decayed by the last tick's friction,
        // plus this tick's acceleration.
        double ph = inertiaH + mf;

        // A grounded move rising more than 0.2 is used as the base so that the jump branch below
        // fires; otherwise the stored motionY is used.
        double basePV = (pd.isOnGround() && vD > 0.2) ? vD : pd.motionY;
        double pv = basePV;
        if (pd.isOnGround() && basePV > 0.1) {
            pv = 0.42 + (player.hasPotionEffect(PotionEffectType.JUMP_BOOST) ?
                    (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) : 0) * 0.1;
        }
        pv = (pv - 0.08) * 0.98;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            pv += 0.05 * (player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier() + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            pv = Math.max(pv, -0.04);
        }

        if (player.isInWater()) pv *= 0.8;
        if (player.getLocation().getBlock().getType() == Material.LAVA) pv *= 0.5;
        if (pd.isOnGround() && pv < 0) pv = -0.0784;

        // The horizontal motion is stored already multiplied by this friction, so the next step's
        // inertiaH is decayed; vertical motion is stored raw.
        double nextFriction = pd.isOnGround() ? groundFriction * 0.91 : 0.91;

        double baseTolerance = 0.03;
        // Ping at or below 30 adds nothing; ping 80 adds (80-30)*0.002 = 0.1.
        double pingPenalty = Math.max(0, (pd.getPing() - 30) * 0.002);
        baseTolerance += pingPenalty;
        if (plugin.tpsMonitor != null && plugin.tpsMonitor.tps < 19.0) baseTolerance += 0.05;
        if (pd.ticksExisted < 5) baseTolerance += 0.04;
        // A trustFactor of 1 adds nothing and 0 adds 0.1; with ping 80, normal TPS, more than 5
        // ticks and trust 0.5 the total is 0.03+0.1+0.05 = 0.18.
        double tolerance = baseTolerance + (1.0 - pd.trustFactor) * 0.1;

        // Horizontal error is one-sided, so moving slower than predicted costs nothing, while
        // vertical error counts in both directions; the two are combined as a Euclidean length.
        double errH = Math.max(0, hD - ph - tolerance);
        double errV = Math.abs(vD - pv) - tolerance;
        if (errV < 0) errV = 0;
        double err = Math.sqrt(errH * errH + errV * errV);

        // The actual displacement, not the prediction, becomes the next step's motion, so one bad
        // prediction does not carry forward.
        pd.setMotion(
                (to.getX() - from.getX()) * nextFriction,
                to.getY() - from.getY(),
                (to.getZ() - from.getZ()) * nextFriction
        );

        pd.simulatedMoves++;
        return err;
    }

    private static int getPotionLevel(Player player, PotionEffectType type) {
        return player.hasPotionEffect(type) ? player.getPotionEffect(type).getAmplifier() + 1 : 0;
    }

    // Smallest distance from the attacker's lag-compensated eye position to the target's hitbox.
    public static double getReachDistance(Player p, Entity target, PlayerData pdP, PlayerData pdT) {
        // History is looked up by the attacker's ping; its first entry serves as the eye point,
        // and the live eye location is used when the history is empty.
        List<Location> playerHistory = pdP.getLocationHistory(pdP.getPing());
        Vector eye = playerHistory.isEmpty() ? p.getEyeLocation().toVector() : playerHistory.get(0).toVector();

        double minD = Double.MAX_VALUE;
        if (pdT != null) {
            // Target positions are also looked up with the attacker's ping, and the closest of all
            // of them counts.
            List<Location> targetHistory = pdT.getLocationHistory(pdP.getPing());
            if (!targetHistory.isEmpty()) {
                for (Location loc : targetHistory) {
                    BoundingBox box = getHitbox(target, loc);
                    double d = distanceToBox(eye, box);
                    if (d < minD) minD = d;
                }
            } else {
                minD = distanceToBox(eye, getHitbox(target, target.getLocation()));
            }
        } else {
            // With no data for the target, only its current location is measured.
            minD = distanceToBox(eye, getHitbox(target, target.getLocation()));
        }
        return minD;
    }

    /**
     * Computes the same minimum distance as getReachDistance, then compares it with a limit that
     * grows with ping.
     */
    private static boolean isReachViolation(Player p, Entity target, PlayerData pdP, PlayerData pdT) {
        List<Location> playerHistory = pdP.getLocationHistory(pdP.getPing());
        Vector eye = playerHistory.isEmpty() ? p.getEyeLocation().toVector() : playerHistory.get(0).toVector();
        double minD = Double.MAX_VALUE;
        if (pdT != null) {
            List<Location> targetHistory = pdT.getLocationHistory(pdP.getPing());
            if (!targetHistory.isEmpty()) {
                for (Location loc : targetHistory) {
                    BoundingBox box = getHitbox(target, loc);
                    double d = distanceToBox(eye, box);
                    if (d < minD) minD = d;
                }
            } else {
                minD = distanceToBox(eye, getHitbox(target, target.getLocation()));
            }
        } else {
            minD = distanceToBox(eye, getHitbox(target, target.getLocation()));
        }
        double reachThreshold = 3.15;
        // Compensation is ping/2200, so ping 220 adds 0.1, and it stops growing at 0.25 once ping
        // reaches 550.
        double pingComp = Math.min(pdP.getPing() / 2200.0, 0.25);
        // Players marked exempt, in general or for reach, never count as a violation here.
        if (minD > (reachThreshold + pingComp) && !pdP.isExempt() && !pdP.reachExempt) return true;
        return false;
    }

    /**
     * Base allowance 0.035, raised for ping above 110 and for a movement speed attribute above
     * 0.2; ping 210 adds 0.012, and the result never exceeds 0.12.
     */
    public static double getAllowedSpeed(PlayerData profile) {
        double baseSpeed = 0.035;
        if (profile.getPing() > 110) {
            baseSpeed += ((profile.getPing() - 110) / 1000.0) * 0.12;
        }

        double attribMS = profile.movementSpeed;
        if (attribMS > 0.2) {
            baseSpeed += (attribMS - 0.2) * 0.15;
        }

        return Math.min(0.12, baseSpeed);
    }

    /**
     * On each axis the gap is zero when the point lies within the box's range on that axis, so a
     * point inside the box gives 0; a point 1 block beyond maxX only gives 1.0.
     */
    public static double distanceToBox(Vector point, BoundingBox box) {
        double dx = Math.max(0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
        double dy = Math.max(0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
        double dz = Math.max(0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // Hitbox of the entity placed at the given location, slightly expanded.
    public static BoundingBox getHitbox(Entity entity, Location loc) {
        // Player-sized defaults, kept for entities that are not living.
        double w = 0.6, h = 1.8;
        if (entity instanceof LivingEntity) {
            // Living entities start from their actual box, and the cases below replace it with
            // fixed sizes for those types.
            BoundingBox e = entity.getBoundingBox();
            w = e.getWidthX();
            h = e.getHeight();

            switch (entity.getType()) {
                case SPIDER, CAVE_SPIDER -> {
                    w = 1.4;
                    h = 0.9;
                }
                case SLIME, MAGMA_CUBE -> {
                    // MagmaCube extends Slime in Bukkit, so both read their size; size 2 gives
                    // 1.02 for both width and height.
                    int size = (entity instanceof Slime s) ? s.getSize() : 1;
                    w = 0.51000005 * size;
                    h = 0.51000005 * size;
                }
                case GHAST -> {
                    w = 4.0;
                    h = 4.0;
                }
                case ENDER_DRAGON -> {
                    w = 16;
                    h = 8;
                }
                case WITHER -> {
                    w = 0.9;
                    h = 3.5;
                }
                case IRON_GOLEM -> {
                    w = 1.4;
                    h = 2.7;
                }
                case WARDEN -> {
                    w = 0.9;
                    h = 2.9;
                }
                default -> {
                }
            }
        }
        // The box is centred on loc horizontally with its bottom at loc's Y and is padded by 0.01
        // on every side; width 0.6 spans loc.x ± 0.31.
        return new BoundingBox(loc.getX() - w / 2 - 0.01, loc.getY() - 0.01, loc.getZ() - w / 2 - 0.01, loc.getX() + w / 2 + 0.01, loc.getY() + h + 0.01, loc.getZ() + w / 2 + 0.01);
    }
}
