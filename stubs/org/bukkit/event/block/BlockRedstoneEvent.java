// Stand-in for the Bukkit server API (org.bukkit): a block's redstone current changing, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent extends BlockEvent {
    private int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() { return newCurrent; }
    public void setNewCurrent(int newCurrent) { this.newCurrent = newCurrent; }
}
