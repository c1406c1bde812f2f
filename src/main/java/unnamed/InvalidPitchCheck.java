/*
 * Scores move events whose destination pitch lies outside -90..90 degrees, and decays the score on
 * every move whose pitch is in range.
 */
package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class InvalidPitchCheck implements Check {

    private static final float MIN_PITCH = -90.0f;
    private static final float MAX_PITCH = 90.0f;

    @Override
    public String getName() {
        return "InvalidPitch";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;

        final PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;

        // Reads the event's destination, the rotation the client just sent.
        final float pitch = moveEvent.getTo().getPitch();

        // The bounds are inclusive, so a pitch of exactly 90 or -90 is valid. Passing 5.0 after an
        // add leads to reduceViolation with 2.0; this check raises no flag.
        if (pitch < MIN_PITCH || pitch > MAX_PITCH) {
            data.addViolation("InvalidPitch", 2.0);
            if (data.getViolation("InvalidPitch") > 5.0) {
                data.reduceViolation("InvalidPitch", 2.0);
            }
        } else {
            data.decayViolation("InvalidPitch", 0.1);
        }
    }
}
