/*
 * Normalizes the destination yaw of each move event into the range -180..180 degrees, then scores
 * any value outside that range and decays the score otherwise.
 */
package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class InvalidYawCheck implements Check {

    private static final float MIN_YAW = -180.0f;
    private static final float MAX_YAW = 180.0f;

    @Override
    public String getName() {
        return "InvalidYaw";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;

        final PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;

        // Java's % keeps the sign of the dividend, so -450 % 360 gives -90, and the next step
        // lifts that to 270.
        float yaw = moveEvent.getTo().getYaw() % 360.0f;

        if (yaw < 0) {
            yaw += 360.0f;
        }
        // bring the normalized yaw into the -180..180 range that is checked below
        if (yaw > MAX_YAW) {
            // E.g. 270 becomes -90; a yaw of exactly 180 is left unchanged.
            yaw -= 360.0f;
        }

        if (yaw < MIN_YAW || yaw > MAX_YAW) {
            data.addViolation("InvalidYaw", 2.0);
            if (data.getViolation("InvalidYaw") > 5.0) {
                data.reduceViolation("InvalidYaw", 2.0);
            }
        } else {
            data.decayViolation("InvalidYaw", 0.1);
        }
    }
}
