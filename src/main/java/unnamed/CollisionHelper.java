package unnamed;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * Minecraft-style AABB collision detection.
 * Tests player hitbox + movement path against block bounding boxes.
 */
public final class CollisionHelper {

    // Block material friction
    private static final double DEFAULT_FRICTION = 0.6;
    private static final double ICE_FRICTION = 0.98;
    private static final double BLUE_ICE_FRICTION = 0.989;
    private static final double SLIME_FRICTION = 0.8;
    private static final double HONEY_FRICTION = 0.4;
    private static final double WALK_FACTOR = 0.6;

    /**
     * On-block check using player hitbox bounding boxes.
     * Checks if the player's feet overlap horizontally with a colliding block
     * whose top is within 0.05 blocks of the feet height.
     */
    public static boolean isOnBlock(World world, double px, double py, double pz) {
        // The hitbox is 0.6 wide, so the feet span 0.3 either side of the centre on X and Z.
        double halfWidth = 0.3;
        double feetLeft = px - halfWidth;
        double feetRight = px + halfWidth;
        double feetFront = pz - halfWidth;
        double feetBack = pz + halfWidth;

        // Check the block layer right below feet
        int minBX = (int) Math.floor(feetLeft);
        int maxBX = (int) Math.floor(feetRight);
        // Scans the layers from 1.6 below to 0.1 above the feet, e.g. py = 64.05 covers layers 62
        // to 64, which catches full blocks, slab tops and fences and walls (1.5 tall) under the feet.
        int minBY = (int) Math.floor(py - 1.6);
        int maxBY = (int) Math.floor(py + 0.1);
        int minBZ = (int) Math.floor(feetFront);
        int maxBZ = (int) Math.floor(feetBack);

        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (!hasCollision(block)) continue;

                    try {
                        BoundingBox blockBB = block.getBoundingBox();
                        // Check horizontal overlap + vertical proximity to block top
                        double blockTop = blockBB.getMaxY();
                        // The feet must be within 0.05 of the box top, and the feet square must
                        // touch the box on X and Z. Touching edges count.
                        if (py >= blockTop - 0.05 && py <= blockTop + 0.05
                                && feetRight >= blockBB.getMinX() && feetLeft <= blockBB.getMaxX()
                                && feetBack >= blockBB.getMinZ() && feetFront <= blockBB.getMaxZ()) {
                            return true;
                        }
                    } catch (NoSuchMethodError e) {
                        // Fallback for older API without Block#getBoundingBox:
                        // estimate the block top from the material name (slabs, carpets, fences, walls).
                        String name = block.getType().name();
                        // This fallback checks height only, with no horizontal overlap, and takes
                        // fences and walls as 1.5 tall.
                        double blockTopFallback = by + 1.0; // standard full block
                        if (name.contains("SLAB") || name.contains("STEP")) {
                            blockTopFallback = by + 0.5;
                        } else if (name.contains("CARPET")) {
                            blockTopFallback = by + 0.0625;
                        } else if (name.contains("FENCE") || name.contains("WALL")) {
                            blockTopFallback = by + 1.5;
                        }
                        
                        if (py >= blockTopFallback - 0.05 && py <= blockTopFallback + 0.05) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the Minecraft block friction for the block type the player stands on.
     */
    public static double getBlockFriction(Material mat) {
        if (mat == null) return DEFAULT_FRICTION;
        String name = mat.name();
        
        // Ice family
        if (name.contains("ICE")) {
            // Any material whose name contains ICE gets ice friction, except blue ice, which gets
            // 0.989.
            if (mat == Material.BLUE_ICE) return BLUE_ICE_FRICTION;
            return ICE_FRICTION; // including packed ice
        }
        
        if (mat == Material.SLIME_BLOCK) return SLIME_FRICTION;
        if (mat == Material.HONEY_BLOCK) return HONEY_FRICTION;
        if (mat == Material.SOUL_SAND || mat == Material.SOUL_SOIL) return DEFAULT_FRICTION; // friction is default

        // Everything else is default friction
        return DEFAULT_FRICTION;
    }

    /**
     * Checks whether a player could walk from (fx,fy,fz) to (tx,ty,tz) 
     * with player hitbox in between blocks.
     * Returns true if the path is clear of solid blocks.
     */
    private static boolean hasClearPath(World world, double fx, double fy, double fz,
                                         double tx, double ty, double tz,
                                         double playerHeight) {
        double dx = tx - fx, dy = ty - fy, dz = tz - fz;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Moves shorter than 0.1 count as clear without sampling any block.
        if (length < 0.1) return true;

        // Samples about every 0.4 blocks including both ends, e.g. a length of 1.0 gives steps 3,
        // so t = 0, 1/3, 2/3, 1.
        int steps = (int) (length / 0.4) + 1;
        // For a sneaking height of 1.5 this gives 3, so the samples sit at 0, 0.5, 1.0 and 1.5
        // above the path.
        int heightSteps = (int) (playerHeight / 0.6) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = (steps == 0) ? 0 : (double) i / steps;
            int bx = (int) Math.floor(fx + dx * t);
            int bz = (int) Math.floor(fz + dz * t);

            // Sample the player's height at this point of the path
            for (int h = 0; h <= heightSteps; h++) {
                double dyPos = (heightSteps == 0) ? 0 : (double) h / heightSteps;
                // The top sample lands exactly at head height, so a block starting at head level
                // blocks the path.
                int bhy = (int) Math.floor(fy + dy * t + playerHeight * dyPos);

                if (hasCollision(world.getBlockAt(bx, bhy, bz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get player hitbox height.
     */
    private static double getPlayerHeight(boolean swimming, boolean sneaking) {
        if (swimming) return 0.6;
        if (sneaking) return 1.5;
        return 1.8;
    }

    /**
     * Check if a block has collision — avoids passable blocks.
     * Uses the CollisionShape API, so blocks without a collision shape
     * (torches, pressure plates etc.) do not count.
     */
    static boolean hasCollision(Block block) {
        try {
            // Any failure here, including a missing API, falls back to Material#isSolid.
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable e) {
            // Fallback when the collision shape API is unavailable
            return block.getType().isSolid();
        }
    }
}
