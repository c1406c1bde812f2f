// Stand-in for the Bukkit server API (org.bukkit.util): the hit point, block and face of a ray trace, for building and running the plug-in without a Minecraft server.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition.clone(); this.hitBlock = hitBlock; this.hitBlockFace = hitBlockFace;
    }
    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
    @Override public String toString() { return "RayTraceResult[" + hitPosition + ", " + hitBlock + ", " + hitBlockFace + "]"; }
}
