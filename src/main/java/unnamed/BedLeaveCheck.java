/*
 * Scores a player who leaves a bed within 50 ms of their previous bed leave, using
 * lastBedLeaveTime kept in PlayerData; a gap of 50 ms or more decays the score instead.
 */
package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public final class BedLeaveCheck implements Check {

    private static final long LEAVE_WINDOW_MS = 50;

    @Override
    public String getName() {
        return "BedLeave";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        if (!(event instanceof PlayerBedLeaveEvent)) return;

        final long now = System.currentTimeMillis();
        final long lastLeave = data.lastBedLeaveTime;

        // A stored time of 0 means no earlier leave, so the first leave is only recorded.
        if (lastLeave > 0) {
            final long diff = now - lastLeave;

            if (diff < LEAVE_WINDOW_MS) {
                data.addViolation("BedLeave", 2.0);
                if (data.getViolation("BedLeave") > 5.0) {
                    data.reduceViolation("BedLeave", 2.0);
                }
            } else {
                data.decayViolation("BedLeave", 0.1);
            }
        }

        data.lastBedLeaveTime = now;
    }
}
