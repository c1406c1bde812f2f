// Stand-in for the Bukkit server API (org.bukkit.inventory): the hand and armour slots, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
