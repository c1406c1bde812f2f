// Stand-in for the Bukkit server API (org.bukkit.inventory): an open window of a top inventory over the player's inventory, with raw-slot numbering and the cursor, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, HumanEntity player, String title) { this.top = top; this.player = player; this.title = title; }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public InventoryType getType() { return top.getType(); }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item; }
    private boolean own() { return top.getType() == InventoryType.CRAFTING; }

    public int countSlots() { return top.getSize() + (own() ? 41 : 36); }
    /** The inventory a raw slot belongs to, or null outside the window (-999). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }
    /** The index inside getInventory(rawSlot): own view 5-8 armour, 9-35 storage, 36-44 hotbar, 45 off hand; other views storage then hotbar. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int r = rawSlot - top.getSize();
        if (own()) {
            if (r < 4) return PlayerInventory.HELMET - r;
            r -= 4;
            if (r == 36) return PlayerInventory.OFF_HAND;
        }
        return r < 27 ? r + 9 : r - 27;
    }
    public ItemStack getItem(int rawSlot) { Inventory inv = getInventory(rawSlot); return inv == null ? null : inv.getItem(convertSlot(rawSlot)); }
    public void setItem(int rawSlot, ItemStack item) { Inventory inv = getInventory(rawSlot); if (inv != null) inv.setItem(convertSlot(rawSlot), item); }
}
