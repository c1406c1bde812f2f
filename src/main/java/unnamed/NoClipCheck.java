/*
 * Catches survival players whose next position would put their body inside a solid block, and can
 * send them back to where the move started. It runs as a Bukkit listener on PlayerMoveEvent rather
 * than through handle, and it checks the plugin's global switch and its own per-check switch
 * first. The per-player noClipCount and violation score come from plugin.getPlayerData.
 * collidesWithSolid tests the player's bounding box, moved to the destination, against each solid
 * block cell it spans.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.BoundingBox;

public final class NoClipCheck implements Check, Listener {

    private final Main plugin;

    public NoClipCheck(final Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "NoClip";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    /**
     * Left empty: all the work happens in onPlayerMove, so calling this check through handle does
     * nothing.
     */
    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        // Handled via onPlayerMove event directly
    }

    @EventHandler
    public void onPlayerMove(final PlayerMoveEvent event) {
        if (!plugin.checksEnabled) return;
        if (!plugin.isCheckEnabled("movement", "noclip")) return;

        final Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        final PlayerData data = plugin.getPlayerData(player);
        if (data == null) {
            return;
        }

        final Location to = event.getTo();
        final Location from = event.getFrom();

        if (from.equals(to)) return;

        if (player.isGliding() || player.isSwimming()) return;
        if (player.isInsideVehicle()) return;

        // The box shrinks by 0.01 on every side, so merely touching a block face is not an
        // overlap. The player's current box is moved to `to`, so the destination is tested.
        final BoundingBox box = player.getBoundingBox().clone().shift(to.toVector().subtract(from.toVector()))
                .expand(-0.01, -0.01, -0.01);

        final boolean collided = collidesWithSolid(box, to);

        if (collided) {
            // Exempt players return before the counter changes, so an exempt move neither raises
            // nor lowers noClipCount.
            if (data.isExempt() || data.isRecentlyExempt()) {
                return;
            }

            data.noClipCount++;
            // The first three colliding moves only raise the counter; from the fourth on, each one
            // calls addViolation with 2.0.
            if (data.noClipCount > 3) {
                data.addViolation("NoClip", 2.0);
                if (data.getViolation("NoClip") > 5.0) {
                    plugin.flag(player, "NoClip", String.format("phase-through (count=%d)", data.noClipCount), event);
                    data.reduceViolation("NoClip", 2.0);

                    // The destination is rolled back to from only on the moves that also raise a
                    // flag.
                    event.setTo(from);
                }
            }
        } else {
            // Each clear move lowers the counter by one, never below zero, so isolated collisions
            // fade out.
            data.noClipCount = Math.max(0, data.noClipCount - 1);
            data.decayViolation("NoClip", 0.1);
        }
    }

    private static boolean collidesWithSolid(final BoundingBox box, final Location loc) {
        // Taking the floor of the minimum and the ceiling of the maximum can add one extra cell
        // per axis. E.g. a box from x 10.31 to 10.89 scans x 10 and 11, and the overlap test then
        // rejects cell 11.
        final int minX = (int) Math.floor(box.getMinX());
        final int maxX = (int) Math.ceil(box.getMaxX());
        final int minY = (int) Math.floor(box.getMinY());
        final int maxY = (int) Math.ceil(box.getMaxY());
        final int minZ = (int) Math.floor(box.getMinZ());
        final int maxZ = (int) Math.ceil(box.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    final Location blockLoc = new Location(loc.getWorld(), x, y, z);
                    final Block block = blockLoc.getBlock();

                    // A material that is solid but whose name contains any of these words is never
                    // treated as blocking.
                    if (block.getType().isSolid() &&
                            !block.getType().name().contains("AIR") &&
                            !block.getType().name().contains("WATER") &&
                            !block.getType().name().contains("LAVA") &&
                            !block.getType().name().contains("LEAVES") &&
                            !block.getType().name().contains("GLASS")) {
                        final BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
                        if (box.overlaps(blockBox)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
