// Stand-in for the Bukkit server API (org.bukkit.event): marks an event class that has handlers of its own (subclasses with their own list do not reach them), for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public final class HandlerList {
}
