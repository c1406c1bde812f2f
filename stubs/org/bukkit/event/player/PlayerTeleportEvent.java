// Stand-in for the Bukkit server API (org.bukkit): a player teleported, with the cause, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) { this(player, from, to, TeleportCause.UNKNOWN); }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }

    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, UNKNOWN }

    private static final org.bukkit.event.HandlerList HANDLERS = new org.bukkit.event.HandlerList();
    public static org.bukkit.event.HandlerList getHandlerList() { return HANDLERS; }
}
