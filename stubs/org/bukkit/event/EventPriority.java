// Stand-in for the Bukkit server API (org.bukkit): handler order, LOWEST first and MONITOR last, for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
