// Stand-in for the Bukkit server API (org.bukkit): a block (e.g. a hopper) moving an item from one inventory to another, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Inventory source;
    private final ItemStack item;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack) {
        this.source = sourceInventory;
        this.item = itemStack;
    }

    public Inventory getSource() { return source; }
    public ItemStack getItem() { return item; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
