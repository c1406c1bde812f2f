/*
 * Runs two timing heuristics on the gap between a player's current and previous packet; each
 * builds a named violation level in PlayerData and calls plugin.flag once it passes a threshold.
 * Gaps under 15 ms feed TickBase, and gaps strictly between 500 and 2000 ms feed BackTrack. Both
 * ignore exempt, high-ping or fast players. TickBase decays whenever its test fails, while
 * BackTrack decays only when the gap is out of range.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;

/**
 * Packet-timing checks for tick-base spoofing and held (backtracked) packets.
 */
public final class PacketTimingChecks {

    private final Main plugin;

    public PacketTimingChecks(Main plugin) {
        this.plugin = plugin;
    }

    public final void checkTickBase(Player player, PlayerData data, long now, long lastPacket) {
        if (!plugin.isCheckEnabled("exploit", "tickbase")) return;
        long packetDelta = now - lastPacket;
        double speed = data.getSpeed();
        boolean suspiciousSpeed = speed > 50.0;

        // Each hit adds 1.5, so the fourth hit in a row (6.0) passes 5.0 and flags. Removing 3.0
        // then leaves 3.0, so two more hits flag again, barring decay in between.
        if (packetDelta < 15 && !data.exempt && data.getPing() < 120 && !suspiciousSpeed) {
            data.addViolation("TickBase", 1.5);
            data.recordPacket("packet-tickbase", 1.3, now);
            if (data.getViolation("TickBase") > 5.0) {
                plugin.flag(player, "TickBase", "Spoofing packet ticks (ping=" + data.getPing() + ", delay=" + packetDelta + "ms)", null);
                data.reduceViolation("TickBase", 3.0);
            }
        } else {
            data.decayViolation("TickBase", 0.05);
        }
    }

    public final void checkBackTrack(Player player, PlayerData data, long now, long lastPacket) {
        if (!plugin.isCheckEnabled("exploit", "backtrack")) return;
        long packetDelta = now - lastPacket;
        if (packetDelta <= 500 || packetDelta >= 2000) {
            data.decayViolation("BackTrack", 0.1);
            return;
        }

        int ping = data.getPing();
        double speed = data.getSpeed();
        boolean isMoving = data.isSprinting() || speed > 80.0;
        if (ping < 150 && !data.exempt && !isMoving) {
            data.addViolation("BackTrack", 1.0);
            data.recordPacket("packet-backtrack", 1.1, now);
            if (data.getViolation("BackTrack") > 4.0) {
                plugin.flag(player, "BackTrack", "Holding interactive packets (delta=" + packetDelta + "ms)", null);
                data.reduceViolation("BackTrack", 2.0);
            }
        }
    }
}
