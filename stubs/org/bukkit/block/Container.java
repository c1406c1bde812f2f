// Stand-in for the Bukkit server API (org.bukkit.block): the state of a block that holds items (chest, barrel, shulker box, hopper), whose inventory its world keeps, for building and running the plug-in without a Minecraft server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) { super(block); }
    @Override public Inventory getInventory() { return getBlock().getWorld().getInventory(getBlock()); }
}
