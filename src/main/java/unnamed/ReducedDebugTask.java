package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs a repeating check to see if a player has reducedDebugInfo enabled.
 * Once detected more than 3 times, violations build up until the player is flagged
 * for potentially having hitboxes disabled.
 */
final class ReducedDebugTask extends BukkitRunnable {
    private ReducedDebugCheck check;
    private final Player player;
    private final PlayerData data;

    ReducedDebugTask(ReducedDebugCheck check, Player player, PlayerData data) {
        this.check = check;
        this.player = player;
        this.data = data;
    }

    @Override
    public void run() {
        // Once the player has quit, or rejoined with new data, this session's task stops.
        if (!player.isOnline() || check.plugin.getPlayerData(player) != data) {
            cancel();
            return;
        }
        try {
            if (check.isEligible(player)) {
                check.reducedDebugPlayers.add(player.getUniqueId());
                // Starting from zero, the fourth and later eligible runs each add 2.0. Flagging
                // therefore needs the seventh run (2, 4, 6, 8 > 6.0), after which 3.0 is removed.
                int count = check.reducedDebugCounts.getOrDefault(player.getUniqueId(), 0) + 1;
                check.reducedDebugCounts.put(player.getUniqueId(), count);
                if (count > 3) {
                    data.increaseViolation("ReducedDebug", 2.0);
                    data.recordSignal("reduced-debug-info", 1.5, System.currentTimeMillis());
                    if (data.getViolation("ReducedDebug") > 6.0) {
                        check.plugin.flag(player, "ReducedDebug", "Player may have hitboxes disabled (reducedDebugInfo=true)", null);
                        data.reduceViolation("ReducedDebug", 3.0);
                    }
                }
            } else {
                // One non-eligible run resets the streak to zero instead of lowering it.
                check.reducedDebugCounts.put(player.getUniqueId(), 0);
                data.decayViolation("ReducedDebug", 0.5);
            }
        } catch (Exception ignored) {
        }
    }
}
