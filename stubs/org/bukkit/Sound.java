// Stand-in for the Bukkit server API (org.bukkit): the sounds the plug-in plays, for building and running the plug-in without a Minecraft server.
package org.bukkit;

public enum Sound { ENTITY_PLAYER_LEVELUP }
