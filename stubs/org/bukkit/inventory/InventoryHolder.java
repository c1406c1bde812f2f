// Stand-in for the Bukkit server API (org.bukkit.inventory): something that owns an inventory, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
