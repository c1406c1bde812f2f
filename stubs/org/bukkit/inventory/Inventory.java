// Stand-in for the Bukkit server API (org.bukkit.inventory): a fixed number of item slots with a type, holder and title, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder; this.type = type; this.title = title; this.items = new ItemStack[size];
    }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    /** host: the title it was created with (real servers keep it on the view). */
    public String getTitle() { return title; }
    public Location getLocation() { return holder instanceof Entity e ? e.getLocation() : holder instanceof BlockState b ? b.getBlock().getLocation() : null; }

    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }
    public void clear() { java.util.Arrays.fill(items, null); }

    /** Stacks the items onto similar stacks (up to 64), then into empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            int amount = add[a].getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++)
                if (items[i] != null && items[i].isSimilar(add[a]) && items[i].getAmount() < 64) {
                    int moved = Math.min(amount, 64 - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved); amount -= moved;
                }
            for (int i = 0; i < storageSize() && amount > 0; i++)
                if (items[i] == null) {
                    ItemStack s = add[a].clone(); s.setAmount(Math.min(amount, 64)); items[i] = s; amount -= s.getAmount();
                }
            if (amount > 0) { ItemStack s = add[a].clone(); s.setAmount(amount); left.put(a, s); }
        }
        return left;
    }
    int storageSize() { return items.length; }
}
