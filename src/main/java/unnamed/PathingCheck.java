/*
 * Watches each survival player's horizontal moves and keeps per-player sliding windows of yaw
 * changes, changes in move distance, and jump intervals, then flags samples whose spread is almost
 * zero. onPlayerMove applies the plugin switches, drops tiny moves, and pushes new samples. Once
 * the distance window is full, it calls checkYawAndAccel on every counted move. On each
 * ground-to-air transition it records an interval, and once ten intervals exist it calls
 * checkJumpTiming. Yaw and acceleration suspicion lives in a per-UUID PathingData, while jump
 * suspicion uses the PlayerData buffer "Pathing".
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Detects robotic movement patterns: overly stable yaw changes,
 * constant acceleration and perfectly timed jumps.
 */
public final class PathingCheck implements Check, Listener {

    private final Main plugin;
    /**
     * Per-UUID state, created lazily on the first move that passes the distance filter.
     */
    private final Map<UUID, PathingData> playerData = new ConcurrentHashMap<>();
    /**
     * Counted in moves, so the yaw and acceleration test cannot run before 60 counted moves.
     */
    private static final int WINDOW_SIZE = 60; // samples
    /**
     * Moves shorter than this are dropped before any state changes, so turning on the spot neither
     * adds samples nor updates lastYaw, lastDistance or lastOnGround.
     */
    private static final double MIN_MOVE_DISTANCE = 0.01;

    /**
     * lastYaw and lastDistance start at 0, so the first deltas are measured against zero rather
     * than a real earlier move.
     */
    static final class PathingData {
        final Deque<Float> yawDeltas = new ArrayDeque<>();
        final Deque<Double> distanceDeltas = new ArrayDeque<>();
        final Deque<Long> jumpIntervals = new ArrayDeque<>();
        long lastJumpTime = 0;
        double suspicion = 0;
        boolean lastOnGround = true;
        float lastYaw = 0;
        double lastDistance = 0;
    }

    public PathingCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "Pathing";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Driven by events
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.checksEnabled)
            return;
        if (!plugin.isCheckEnabled(getCategory(), "pathing"))
            return;

        Player player = event.getPlayer();
        if (player.getGameMode() != org.bukkit.GameMode.SURVIVAL)
            return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null)
            return;

        Location to = event.getTo();
        Location from = event.getFrom();

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Horizontal distance only; vertical motion plays no part in these samples.
        double dist = Math.sqrt(dx * dx + dz * dz);

        if (dist < MIN_MOVE_DISTANCE)
            return;

        PathingData ps = playerData.computeIfAbsent(player.getUniqueId(), k -> new PathingData());
        float currentYaw = to.getYaw();
        // Plain absolute difference of the raw yaw values between this counted move and the
        // previous one.
        float yawDelta = Math.abs(currentYaw - ps.lastYaw);

        // Deltas of 0.01 or less and of 180 or more are not stored. yawDeltas can therefore be
        // shorter than distanceDeltas, and it can even be empty when the yaw test runs.
        if (yawDelta > 0.01 && yawDelta < 180) {
            ps.yawDeltas.addLast(yawDelta);
            if (ps.yawDeltas.size() > WINDOW_SIZE)
                ps.yawDeltas.removeFirst();
        }

        // Change in per-move distance, used as an acceleration proxy. For example, moves of 0.28
        // then 0.30 give 0.02.
        double distDelta = Math.abs(dist - ps.lastDistance);
        ps.distanceDeltas.addLast(distDelta);
        if (ps.distanceDeltas.size() > WINDOW_SIZE)
            ps.distanceDeltas.removeFirst();

        // Once full, the window stays at 60, so the check runs on every following counted move,
        // not once per 60.
        if (ps.distanceDeltas.size() >= WINDOW_SIZE) {
            checkYawAndAccel(player, ps);
        }

        // Jump timing tracking
        boolean onGround = data.isOnGround();
        // Takeoff means lastOnGround was true and PlayerData now reports not on ground;
        // lastOnGround is only refreshed on counted moves.
        if (!onGround && ps.lastOnGround) {
            long now = System.currentTimeMillis();
            // The first takeoff only sets lastJumpTime, so intervals begin with the second jump.
            // Up to 15 are kept, and the check runs once 10 exist.
            if (ps.lastJumpTime != 0) {
                ps.jumpIntervals.addLast(now - ps.lastJumpTime);
                if (ps.jumpIntervals.size() > 15)
                    ps.jumpIntervals.removeFirst();

                if (ps.jumpIntervals.size() >= 10) {
                    checkJumpTiming(player, data, ps);
                }
            }
            ps.lastJumpTime = now;
        }

        ps.lastYaw = currentYaw;
        ps.lastDistance = dist;
        ps.lastOnGround = onGround;
    }

    private void checkYawAndAccel(Player player, PathingData ps) {
        // Population variance, dividing by the sample count. An empty deque yields mean 0, which
        // fails the mean > 0.1 test.
        double mean = ps.yawDeltas.stream().mapToDouble(f -> f).average().orElse(0.0);
        double variance = ps.yawDeltas.stream().mapToDouble(f -> Math.pow(f - mean, 2)).average().orElse(0.0);

        double distMean = ps.distanceDeltas.stream().mapToDouble(d -> d).average().orElse(0.0);
        double accelVar = ps.distanceDeltas.stream().mapToDouble(d -> Math.pow(d - distMean, 2)).average().orElse(0.0);

        // High suspicion for robotic yaw variance
        if (variance < 0.001 && mean > 0.1) {
            // The yaw branch takes priority, so acceleration is only judged when yaw looks normal.
            // Both branches share one suspicion counter. Starting from 0, seven consecutive yaw
            // hits reach 10.5 and flag.
            ps.suspicion += 1.5;
            if (ps.suspicion > 10.0) {
                plugin.flag(player, getName(), "robotic-yaw-stability (var=" + String.format("%.6f", variance) + ")",
                        null);
                // Each branch resets to half its own threshold after flagging, so repeat flags
                // need fewer hits than the first. Here, four more hits reach 11.
                ps.suspicion = 5.0;
            }
        } else if (accelVar < 0.00001 && distMean > 0.001) {
            ps.suspicion += 1.2;
            if (ps.suspicion > 12.0) {
                plugin.flag(player, getName(), "robotic-acceleration (var=" + String.format("%.8f", accelVar) + ")",
                        null);
                // Half of the acceleration threshold of 12.0; from here, about five more
                // acceleration hits push it past 12.
                ps.suspicion = 6.0;
            }
        } else {
            // Any move that passes neither test decays suspicion by 0.2, floored at 0.
            ps.suspicion = Math.max(0, ps.suspicion - 0.2);
        }
    }

    private void checkJumpTiming(Player player, PlayerData data, PathingData ps) {
        // Copies the deque into a list before the two stream passes.
        List<Long> intervals = new ArrayList<>(ps.jumpIntervals);
        double jumpMean = intervals.stream().mapToLong(l -> l).average().orElse(0.0);
        double jumpStdDev = Math.sqrt(
                intervals.stream().mapToDouble(v -> Math.pow(v - jumpMean, 2)).average().orElse(0.0));

        // Example: intervals all exactly 500 ms give a standard deviation of 0 and a mean of 500,
        // so the buffer grows by 2. Starting from 0, the fifth such check reaches 10, which
        // exceeds 8.
        if (jumpStdDev < 2.0 && jumpMean > 100) {
            data.addBuffer("Pathing", 2.0);
            if (data.getBuffer("Pathing") > 8.0) {
                plugin.flag(player, getName(), "perfect-jump-timing (stdDev=" + String.format("%.2f", jumpStdDev) + "ms)",
                        null);
                // Reset to 4 after flagging, so from there three more hits reach 10 and flag
                // again.
                data.setBuffer("Pathing", 4.0);
            }
        }
    }

    /**
     * Drops all pathing state kept for this player.
     */
    private void removePlayer(Player player) {
        playerData.remove(player.getUniqueId());
    }
}
