// Stand-in for the Bukkit server API (org.bukkit): a player clicking a slot of an open inventory view, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int slot) {
        super(view);
        this.rawSlot = slot;
    }

    public int getRawSlot() { return rawSlot; }
    // a click outside the window (raw slot -999) has no inventory and no item
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }
    public ItemStack getCursor() { return getView().getCursor(); }
}
