// Stand-in for the Bukkit server API (org.bukkit.block): a snapshot of a block's material, for building and running the plug-in without a Minecraft server.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) { this.block = block; this.type = block.getType(); }
    public Block getBlock() { return block; }
    public Material getType() { return type; }
}
