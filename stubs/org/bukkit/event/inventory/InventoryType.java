// Stand-in for the Bukkit server API (org.bukkit): the kinds of inventory with their default sizes, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), CRAFTING(5), HOPPER(5), BARREL(27), SHULKER_BOX(27);

    private final int size;

    InventoryType(int defaultSize) { this.size = defaultSize; }

    public int getDefaultSize() { return size; }

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE }
}
