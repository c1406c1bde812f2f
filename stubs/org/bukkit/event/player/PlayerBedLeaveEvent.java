// Stand-in for the Bukkit server API (org.bukkit): a player getting out of a bed, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerBedLeaveEvent(Player who) { super(who); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
