// Stand-in for the Bukkit server API (org.bukkit): what a PlayerInteractEvent's click was, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
