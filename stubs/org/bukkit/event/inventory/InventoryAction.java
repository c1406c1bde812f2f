// Stand-in for the Bukkit server API (org.bukkit): what an inventory click does to the items, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.inventory;

public enum InventoryAction { NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, DROP_ONE_SLOT }
