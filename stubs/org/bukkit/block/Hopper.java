// Stand-in for the Bukkit server API (org.bukkit.block): a hopper block's state with its five-slot inventory, for building and running the plug-in without a Minecraft server.
package org.bukkit.block;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Hopper extends BlockState implements InventoryHolder {
    private final Inventory inventory = new Inventory(this, InventoryType.HOPPER, 5, "Hopper");

    public Hopper(Block block) { super(block); }
    @Override public Inventory getInventory() { return inventory; }
}
