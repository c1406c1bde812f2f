/*
 * Scores a gliding player's move from one location to the next against three ping-padded limits:
 * upward thrust while pitched up, vertical gain and horizontal speed. Each limit feeds its own
 * violation key, flags once that key passes a threshold, then lowers it. The move is skipped when
 * the player isn't gliding, is bypassed or exempt, or when ping, packet loss or TPS make the
 * reading unreliable.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ElytraCheck {

    public static void check(Player p, PlayerData data,
                              Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "elytra")) return;

        if (!p.isGliding()) return;

        if (data.bypass || data.isExempt()) return;

        final int ping = data.getPing();
        final double loss = data.getPacketLoss();
        double tps = plugin.tpsMonitor != null ? plugin.tpsMonitor.tps : 20.0;
        // Network + TPS conditions — skip if too unreliable
        if (ping > 250 || loss > 90.0 || tps < 18.2) return;

        double dy  = to.getY() - from.getY();
        double dxz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        // ────────────────────────────────────────────────────────────────────
        // CHECK 1: Thrust while looking up
        //
        // Player pitch < -10 = looking upward. Strong upward and horizontal
        // movement in that state without recent velocity is flagged.
        // ────────────────────────────────────────────────────────────────────
        final long sinceVelocity = System.currentTimeMillis() - data.lastVelocityTime;
        // Velocity received within the last 2.5 seconds suspends all three limits, since each one
        // requires this to be false.
        final boolean hasRecentVelocity = sinceVelocity < 2500L;

        // The pitch comes from the player's current location, not from the move's destination.
        float realPitch = p.getLocation().getPitch();
        // Example at ping 100: dy must exceed 0.10 + 0.0167 = 0.1167 and dxz must exceed 1.2 +
        // 0.143 = 1.343. At the 250 ping ceiling, the padding reaches 0.0417 and the 0.25 cap.
        boolean impossibleThrust = realPitch < -10.0f && !hasRecentVelocity
                && dy > 0.10 + Math.min(0.08, ping / 6000.0)
                && dxz > 1.2 + Math.min(0.25, ping / 700.0);

        if (impossibleThrust) {
            data.addViolation("Elytra-Vector", 1.1);
            if (data.getViolation("Elytra-Vector") > 5.5) {
                plugin.flag(p, "Elytra",
                    String.format("impossible-thrust (pitch=%.1f dy=%.2f dxz=%.2f)",
                        realPitch, dy, dxz), null);
                data.reduceViolation("Elytra-Vector", 2.0);
            }
        }

        // ────────────────────────────────────────────────────────────────────
        // CHECK 2: Y-gain limit
        // Flagged when NO recent velocity and significant altitude gain
        // ────────────────────────────────────────────────────────────────────
        double maxNonRocketY = 0.40 + Math.min(0.10, ping / 2500.0); // ping-tolerant limit

        // Example: at ping 100 the limit is 0.40 + 0.04 = 0.44. At ping 250 it is capped at 0.50.
        if (!hasRecentVelocity && dy > maxNonRocketY) {
            data.addViolation("Elytra-Flight", 1.5);
            if (data.getViolation("Elytra-Flight") > 5.0) {
                plugin.flag(p, "Elytra",
                    String.format("impossible-y-gain (dy=%.2f)", dy), null);
                data.reduceViolation("Elytra-Flight", 2.0);
            }
        } else {
            // This branch also decays Elytra-Vector, even on a move where the thrust test just
            // added to it.
            data.decayViolation("Elytra-Flight", 0.1);
            data.decayViolation("Elytra-Vector", 0.1);
        }

        // ────────────────────────────────────────────────────────────────────
        // CHECK 3: Max horizontal speed (ping-tolerant limit)
        // ────────────────────────────────────────────────────────────────────
        double maxTheoreticalSpeed = 4.5 + Math.min(0.6, ping / 500.0);

        // Example: ping 100 gives a limit of 4.7. Ping 250 gives 5.0, so the 0.6 cap is never
        // reached below the 250 ping cutoff.
        if (dxz > maxTheoreticalSpeed && !hasRecentVelocity) {
            data.addViolation("Elytra-Speed", 0.9);
            if (data.getViolation("Elytra-Speed") > 5.0) {
                plugin.flag(p, "Elytra",
                    String.format("over-speed (dxz=%.2f)", dxz), null);
                data.reduceViolation("Elytra-Speed", 2.0);
            }
        } else {
            data.decayViolation("Elytra-Speed", 0.1);
        }
    }

}
