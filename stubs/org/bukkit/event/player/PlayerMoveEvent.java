// Stand-in for the Bukkit server API (org.bukkit): a player moving from one location to another, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private Location from, to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
