// Stand-in for the Bukkit server API (org.bukkit): a player placing a block against another, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;
    private final Block placedAgainst;
    private final Player player;

    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, Player thePlayer) {
        super(placedBlock);
        this.placedAgainst = placedAgainst;
        this.player = thePlayer;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return getBlock(); }
    public Block getBlockAgainst() { return placedAgainst; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
