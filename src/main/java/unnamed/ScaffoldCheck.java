/*
 * Watches block placements by survival players and scores fast placements of blocks that sit close
 * to the player but well away from where the player is looking. It listens for BlockPlaceEvent
 * directly and keeps the last placement time and location in PlayerData. It calls plugin.flag once
 * the Scaffold score passes 5.0.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;

public final class ScaffoldCheck implements Check, Listener {

    private final Main plugin;

    public ScaffoldCheck(final Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "Scaffold";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handle(final Player player, final PlayerData data, final Object event) {
        // Handled via onBlockPlace event
    }

    @EventHandler
    public void onBlockPlace(final BlockPlaceEvent event) {
        if (!plugin.checksEnabled) return;
        if (!plugin.isCheckEnabled("movement", "scaffold")) return;

        final Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) return;

        final PlayerData data = plugin.getPlayerData(player);
        if (data == null) {
            return;
        }

        final Location blockLoc = event.getBlock().getLocation();
        final Location playerLoc = player.getLocation();

        final double dist = blockLoc.distance(playerLoc);

        // A placement farther than 5 blocks returns before lastPlaceMillis is updated, so it does
        // not reset the timing.
        if (dist > 5.0) return;

        final Vector lookVec = playerLoc.getDirection().normalize();
        final Vector toBlock = blockLoc.toVector().subtract(playerLoc.toVector()).normalize();
        final double dot = toBlock.dot(lookVec);

        // A dot product below 0.3 means the block lies more than about 72.5 degrees off the look
        // direction. toBlock runs from the player's feet to the block's corner.
        if (dot < 0.3 && dist < 2.0) {
            final long now = System.currentTimeMillis();
            final long last = data.lastPlaceMillis;
            final long diff = now - last;
            final float pitch = playerLoc.getPitch();

            // While lastPlaceMillis is still 0, diff equals the full current time, so a player's
            // first placement only decays the score. A pitch above 70 means the player is looking
            // steeply down, and it adds 0.5 more.
            if (diff < 85) {
                data.addViolation("Scaffold", 1.2);
                if (pitch > 70) {
                    data.addViolation("Scaffold", 0.5);
                }
                if (data.getViolation("Scaffold") > 5.0) {
                    plugin.flag(player, "Scaffold", String.format("rapid-place (time=%dms, pitch=%.1f)", diff, pitch), event);
                    data.reduceViolation("Scaffold", 2.0);
                }
            } else {
                data.decayViolation("Scaffold", 0.15);
            }
        }

        data.lastPlaceMillis = System.currentTimeMillis();
        data.lastPlacedLocation = blockLoc;
    }
}
