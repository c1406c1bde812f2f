/*
 * Scores sneak presses that come sooner than 100 ms after the previous press by the same player,
 * keeping the last press time in the shared PlayerData. Only a PlayerToggleSneakEvent is handled;
 * any other event returns at once.
 */
package unnamed;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public final class AutoShiftCheck implements Check {

    private static final long SNEAK_WINDOW_MS = 100;

    @Override
    public String getName() {
        return "AutoShift";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        if (!(event instanceof PlayerToggleSneakEvent)) return;

        final PlayerToggleSneakEvent sneakEvent = (PlayerToggleSneakEvent) event;
        final boolean isSneaking = sneakEvent.isSneaking();

        // Releasing sneak is ignored, so each gap is measured from one press to the next.
        if (!isSneaking) return;

        final long now = System.currentTimeMillis();
        final long lastSneak = data.lastSneakTime;

        // A lastSneakTime of 0 or less counts as no earlier press, so the first press only records
        // the time.
        if (lastSneak > 0) {
            final long diff = now - lastSneak;

            if (diff < SNEAK_WINDOW_MS) {
                data.addViolation("AutoShift", 2.0);
                if (data.getViolation("AutoShift") > 5.0) {
                    data.reduceViolation("AutoShift", 2.0);
                }
            } else {
                data.decayViolation("AutoShift", 0.1);
            }
        }

        data.lastSneakTime = now;
    }
}
