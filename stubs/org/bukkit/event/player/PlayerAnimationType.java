// Stand-in for the Bukkit server API (org.bukkit): the kinds of player animation, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
