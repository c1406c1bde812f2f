// Stand-in for the Bukkit server API (org.bukkit): the player game modes, for building and running the plug-in without a Minecraft server.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
