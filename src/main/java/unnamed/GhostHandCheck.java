package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public final class GhostHandCheck implements Check {
    private static final double MAX_REACH = 5.0;

    @Override
    public String getName() {
        return "GhostHand";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerInteractEvent)) return;
        PlayerInteractEvent interact = (PlayerInteractEvent) event;

        Block targetBlock = interact.getClickedBlock();
        if (targetBlock == null) return;

        // Distance runs from the player's feet location to the block's corner coordinates.
        // Interactions beyond 5 blocks add 2.0, and past 5.0 the interaction is flagged and the
        // count cut by 2.0; in-reach ones decay the count by 0.1.
        double distance = player.getLocation().distance(targetBlock.getLocation());
        if (distance > MAX_REACH) {
            data.increaseViolation("GhostHand", 2.0);
            if (data.getViolation("GhostHand") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "GhostHand", String.format("out-of-reach (distance=%.2f)", distance), null);
                data.reduceViolation("GhostHand", 2.0);
            }
        } else {
            data.decayViolation("GhostHand", 0.1);
        }
        
        Material type = targetBlock.getType();
        // Only full opaque blocks get a line-of-sight test. A ray goes from the eyes to the block
        // centre, and a miss or a different first block adds 1.5.
        if (type.isSolid() && type.isOccluding()) {
            Location eye = player.getEyeLocation();
            Location centre = targetBlock.getLocation().add(0.5, 0.5, 0.5);
            RayTraceResult rayResult = player.getWorld().rayTraceBlocks(
                eye,
                centre.toVector().subtract(eye.toVector()).normalize(),
                eye.distance(centre)
            );
            
            if (rayResult == null || rayResult.getHitBlock() == null || 
                !rayResult.getHitBlock().equals(targetBlock)) {
                data.increaseViolation("GhostHand", 1.5);
            }
        }
    }

    private static boolean isSolidBlock(Block block) {
        Material type = block.getType();
        return type.isSolid() && type.isOccluding();
    }
}
