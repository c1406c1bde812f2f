// Stand-in for the Bukkit server API (org.bukkit): base class of every event the plug-in manager dispatches, for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public abstract class Event {
}
