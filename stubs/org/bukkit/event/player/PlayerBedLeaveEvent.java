// Stand-in for the Bukkit server API (org.bukkit): a player getting out of a bed, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Block bed;
    private final boolean setSpawn;

    public PlayerBedLeaveEvent(Player who, Block bed, boolean setSpawn) {
        super(who);
        this.bed = bed;
        this.setSpawn = setSpawn;
    }

    public Block getBed() { return bed; }
    public boolean shouldSetSpawnLocation() { return setSpawn; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
