package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * MovementPredictor
 *
 * Predicts the next position of a player from simple movement physics and
 * reports the prediction error, the excess over a ping/TPS based tolerance,
 * and a smoothed (85/15) accumulation of that excess.
 */
public final class MovementPredictor {

    private final Main plugin;
    /**
     * Per-player physics state keyed by UUID, held in a concurrent map. The only removal is when
     * the player becomes exempt.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    private static final double GRAVITY          = 0.08;
    private static final double VERTICAL_DRAG    = 0.98;
    private static final double AIR_DRAG         = 0.91;
    /** Smoothed accumulator weight for new per-tick excess. */
    private static final double SMOOTHING_WEIGHT = 0.15;

    public MovementPredictor(Main plugin) { this.plugin = plugin; }

    // ─────────────────────────────────────────────────────────────────────────
    // Main entry
    // ─────────────────────────────────────────────────────────────────────────

    public final Result simulate(Player player, Location from, Location to, PlayerData data) {
        // Exempt players lose their state, so prediction starts fresh once they leave creative,
        // spectator, flight or a vehicle.
        if (isExempt(player)) {
            forget(player.getUniqueId());
            return Result.zero();
        }

        UUID uuid  = player.getUniqueId();
        // A new entry starts at the from position with no prediction, so the player's first tick
        // reports zero error.
        State state = states.computeIfAbsent(uuid, id ->
                new State(from.getX(), from.getY(), from.getZ()));

        double curX = to.getX(), curY = to.getY(), curZ = to.getZ();

        // TP / Velocity spike — distance > 5 blocks
        double tpDist = Math.sqrt(
                Math.pow(curX - state.lastX, 2) +
                        Math.pow(curY - state.lastY, 2) +
                        Math.pow(curZ - state.lastZ, 2));
        // A step of more than 5 blocks is taken as a teleport or velocity spike. The state is
        // re-anchored there, which clears the pending prediction and the smoothed excess, and zero
        // is returned.
        if (tpDist > 5.0) {
            state.setPosition(curX, curY, curZ);
            return Result.zero();
        }

        // Prediction error vs. physics
        double predictionError = 0.0;
        // hasPredicted is false right after a reset, so that tick adds no error.
        if (state.hasPredicted) {
            predictionError = Math.sqrt(
                    Math.pow(curX - state.predictedX, 2) +
                            Math.pow(curY - state.predictedY, 2) +
                            Math.pow(curZ - state.predictedZ, 2));
        }

        // ── Record velocity before overwriting lastX/Y/Z ──────────────────────
        double actualDX = curX - state.lastX;
        double actualDY = curY - state.lastY;
        double actualDZ = curZ - state.lastZ;

        boolean onGround = player.isOnGround();

        // Friction of the block underneath, scaled by air drag
        double friction = AIR_DRAG;
        if (!player.isOnGround()) {
            friction = AIR_DRAG;
        } else {
            // Samples 0.1 below the player's current location, not below to. Ground friction is
            // the block factor times 0.91, e.g. ice 0.98*0.91 = 0.8918 and other blocks 0.6*0.91 =
            // 0.546; in the air it stays 0.91.
            Material under = player.getLocation().clone().subtract(0, 0.1, 0).getBlock().getType();
            friction = AIR_DRAG;
            if (under == Material.ICE || under == Material.PACKED_ICE || under == Material.BLUE_ICE) {
                friction = 0.98 * AIR_DRAG;
            } else if (under == Material.SLIME_BLOCK) {
                friction = 0.8 * AIR_DRAG;
            } else {
                friction = 0.6 * AIR_DRAG;
            }
        }

        double predX = actualDX * friction;
        double predZ = actualDZ * friction;

        // Gravity is subtracted, then the result is scaled by 0.98, e.g. a step of -0.2 predicts
        // (-0.2-0.08)*0.98 = -0.2744.
        double predictedY = (actualDY - GRAVITY) * VERTICAL_DRAG;
        // Water buoyancy
        if (player.isInWater()) {
            // Water replaces the gravity step: vertical motion keeps 80% minus 0.02, and
            // horizontal motion is also cut to 80%.
            predictedY = actualDY * 0.8 - 0.02;
            predX *= 0.8; predZ *= 0.8;
        }
        // While on ground the predicted vertical step is never negative.
        if (onGround && predictedY < 0) predictedY = 0;

        // Jump with Jump Boost support
        if (state.wasOnGround && actualDY > 0.4) {
            // An upward step above 0.4 after a grounded tick is predicted as a jump. The jump is
            // 0.42 plus 0.1 per Jump Boost level, e.g. amplifier 1 gives 0.62, and it overrides
            // the water and ground values.
            double jumpHeight = 0.42;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                jumpHeight += 0.1 * (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1);
            }
            predictedY = jumpHeight;
        }

        // Store prediction for next tick (lastX/Y/Z still old at this point)
        state.predictedX   = curX + predX;
        state.predictedY   = curY + predictedY;
        state.predictedZ   = curZ + predZ;
        state.hasPredicted = true;

        // Now update last position/ground
        state.lastX      = curX;
        state.lastY      = curY;
        state.lastZ      = curZ;
        state.wasOnGround = onGround;

        // Base tolerance (0.05) plus 0.002 per ms of ping over 30.
        // At 100ms this gives 0.05 + (100-30)*0.002 = 0.19.
        double tolerance = 0.05 + Math.max(0.0, (data.getPing() - 30) * 0.002);
        // Widen tolerance while the server runs below 19 TPS.
        if (plugin.tpsMonitor.tps < 19.0) tolerance += 0.1;

        // Excess is zero while the error stays within tolerance.
        double excess = Math.max(0, predictionError - tolerance);

        // Smoothed accumulation — excess is blended in at SMOOTHING_WEIGHT weight,
        // so a one-tick spike receives only 15% weight.
        state.smoothedSpeed = SMOOTHING_WEIGHT * excess + (1.0 - SMOOTHING_WEIGHT) * state.smoothedSpeed;

        // Carries the raw error, this tick's excess and the running smoothed value.
        return new Result(predictionError, excess, state.smoothedSpeed);
    }

    // ─────────────────────────────────────────────────────────────────────────

    private static boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.getVehicle() != null;
    }

    private static double getFriction(Player p) {
        if (!p.isOnGround()) return AIR_DRAG;
        Material under = p.getLocation().clone().subtract(0, 0.1, 0).getBlock().getType();
        if (under == Material.ICE || under == Material.PACKED_ICE || under == Material.BLUE_ICE)
            return 0.98 * AIR_DRAG;
        if (under == Material.SLIME_BLOCK)
            return 0.8 * AIR_DRAG;
        return 0.6 * AIR_DRAG; // default block
    }

    private void forget(UUID uuid) { states.remove(uuid); }

    /**
     * Mutable per-player record. The last fields hold the previous accepted position, and the
     * predicted fields hold the expected next one.
     */
    public static final class State {
        double predictedX, predictedY, predictedZ;
        double lastX, lastY, lastZ;
        boolean wasOnGround, hasPredicted;
        /** Smoothed excess accumulator. */
        double smoothedSpeed;

        State(double x, double y, double z) { setPosition(x, y, z); }

        /**
         * Re-anchors at a position and drops both the pending prediction and the smoothed excess.
         */
        final void setPosition(double x, double y, double z) {
            lastX = x; lastY = y; lastZ = z;
            hasPredicted   = false;
            smoothedSpeed  = 0;
        }
    }

    public static final class Result {
        public final double speed;          // distance from the predicted position
        public final double excess;         // per-tick excess after tolerance subtraction
        public final double smoothedSpeed;  // smoothed accumulator
        public Result(double speed, double excess, double smoothedSpeed) {
            this.speed          = speed;
            this.excess         = excess;
            this.smoothedSpeed  = smoothedSpeed;
        }
        public static Result zero() { return new Result(0, 0, 0); }
    }
}
