// Stand-in for the Bukkit server API (org.bukkit): the kinds of inventory with their default sizes and titles, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), HOPPER(5, "Item Hopper"), BARREL(27, "Barrel"), SHULKER_BOX(27, "Shulker Box");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) { this.size = defaultSize; this.title = defaultTitle; }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }
}
