// Stand-in for the Bukkit server API (org.bukkit.inventory): a player's 36 storage slots (0-8 hotbar), armour (36 boots .. 39 helmet), off hand (40) and held slot, for building and running the plug-in without a Minecraft server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A plain class built straight from its owner here, unlike Bukkit, where PlayerInventory is an
 * interface and the server supplies each player's instance.
 */
public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "Inventory"); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    @Override int storageSize() { return 36; }
    private ItemStack orAir(ItemStack i) { return i == null ? new ItemStack(Material.AIR) : i; }

    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }
    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public ItemStack getHelmet() { return getItem(HELMET); }
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    public ItemStack getLeggings() { return getItem(LEGGINGS); }
    public ItemStack getBoots() { return getItem(BOOTS); }
    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() { return new ItemStack[]{getBoots(), getLeggings(), getChestplate(), getHelmet()}; }
    public void setArmorContents(ItemStack[] armor) {
        if (armor.length > 4) throw new IllegalArgumentException("Invalid inventory size; expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armor.length ? armor[i] : null);
    }
}
