package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Per-move boat checks that run only while the boat is airborne. BoatFly covers rising and slow
 * descent, BoatSpeed covers horizontal speed, and both counters decay on ground or water.
 */
public final class BoatCheck {

    public static void check(Player p, PlayerData data,
                              Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "boatfly")) return;

        if (!p.isInsideVehicle()) return;
        if (data.bypass || data.isExempt()) return;

        Entity vehicle = p.getVehicle();
        if (!(vehicle instanceof Boat)) return;

        final int ping = data.getPing();
        final double loss = data.getPacketLoss();
        double tps = plugin.tpsMonitor != null ? plugin.tpsMonitor.tps : 20.0;
        // Past this return ping is at most 230. The upward pad therefore tops out near 0.029 and
        // the downward pad at its 0.02 cap, while the speed pad reaches its 0.35 cap from ping
        // 175.
        if (ping > 230 || loss > 80.0 || tps < 18.5) return;

        double dy       = to.getY() - from.getY();
        double dxz      = Math.hypot(to.getX() - from.getX(),
                                     to.getZ() - from.getZ());

        // Upward movement at or above this (ping-padded) counts as hovering
        double maxDyUp    = 0.02 + Math.min(0.03, ping / 8000.0);
        // Descending slower than this (ping-padded) counts as slow-fall
        double maxDyDown  = -0.03 + Math.min(0.02, ping / 10000.0);
        // Horizontal speed limit while airborne (ping-padded)
        double maxAirSpeed = 1.5 + Math.min(0.35, ping / 500.0);

        // Only check when the boat is NOT on solid ground or water
        // (to avoid false flags from normal gameplay)
        boolean inAir = !vehicle.getLocation().getBlock().getType().isSolid()
                     && !vehicle.getLocation().clone().subtract(0,1,0).getBlock().getType().isSolid()
                     && !vehicle.getLocation().getBlock().isLiquid();

        if (!inAir) {
            // Decay on ground/water
            data.decayViolation("BoatFly",  0.2);
            data.decayViolation("BoatSpeed", 0.2);
            return;
        }

        // ── Vertical ascent / hovering ────────────────────────────────────────
        if (dy >= maxDyUp) {
            // Hover and slow-fall share the BoatFly counter. At 1.2 per move, the first flag comes
            // on the fifth hovering move from zero (6.0 > 5.0).
            data.addViolation("BoatFly", 1.2);
            if (data.getViolation("BoatFly") > 5.0) {
                plugin.flag(p, "BoatFly",
                    String.format("hovering (dy=%.2f)", dy), null);
                // Reducing rather than clearing keeps the counter high. After a flag at 6.0 it
                // drops to 3.5, so continued hovering flags again every second move.
                data.reduceViolation("BoatFly", 2.5);
            }
        } else if (dy > maxDyDown) {
            // Slow-fall detection: the boat descends too slowly in open air
            data.addViolation("BoatFly", 0.5);
            // A level move (dy = 0) also lands in this band. At 0.5 per move, the first flag needs
            // 13 such moves from zero (6.5 > 6.0).
            if (data.getViolation("BoatFly") > 6.0) {
                plugin.flag(p, "BoatFly",
                    String.format("slow-fall (dy=%.3f)", dy), null);
                data.reduceViolation("BoatFly", 2.5);
            }
        } else {
            data.decayViolation("BoatFly", 0.1);
        }

        // ── Excessive horizontal speed in air ─────────────────────────────────
        if (dxz > maxAirSpeed) {
            // At 0.9 per move, the first flag comes on the sixth fast airborne move (5.4 > 5.0).
            data.addViolation("BoatSpeed", 0.9);
            if (data.getViolation("BoatSpeed") > 5.0) {
                plugin.flag(p, "BoatSpeed",
                    String.format("air-speed (dxz=%.2f)", dxz), null);
                data.reduceViolation("BoatSpeed", 2.0);
            }
        } else {
            data.decayViolation("BoatSpeed", 0.1);
        }
    }

}
