package unnamed;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class AutoJumpCheck implements Check {

    private static final long JUMP_WINDOW_MS = 100;

    @Override
    public String getName() {
        return "AutoJump";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        if (!(event instanceof PlayerMoveEvent)) return;

        final PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;

        final Location from = moveEvent.getFrom();
        final Location to = moveEvent.getTo();

        final double y = to.getY();
        // An upward Y change counts as a jump only from the ground (onGround still holds the state
        // at `from` here), so the later rising moves of one jump are not counted.
        final boolean isJumping = y > from.getY() && data.onGround;

        if (!isJumping) return;

        final long now = System.currentTimeMillis();
        final long lastJump = data.lastJumpTime;

        // A lastJumpTime of 0 means no jump is recorded yet; the first jump only stores its time.
        if (lastJump > 0) {
            final long diff = now - lastJump;

            if (diff < JUMP_WINDOW_MS) {
                data.addViolation("AutoJump", 2.0);
                if (data.getViolation("AutoJump") > 5.0) {
                    data.reduceViolation("AutoJump", 2.0);
                }
            } else {
                data.decayViolation("AutoJump", 0.1);
            }
        }

        // Stored on every jump, scored or not, so each gap is measured from the previous one.
        data.lastJumpTime = now;
    }
}
