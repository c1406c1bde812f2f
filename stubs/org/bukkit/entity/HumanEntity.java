// Stand-in for the Bukkit server API (org.bukkit.entity): a human with inventory, open inventory view, game mode, attack cooldown, blocking and sleeping, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"), this, "Crafting");
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private float attackCooldown = 1;
    private boolean blocking, sleeping;

    public HumanEntity(EntityType type, Location location) { super(type, location); }

    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public float getAttackCooldown() { return attackCooldown; }
    /** host: the swing charge the client reports (1.0 = full). */
    public void setAttackCooldown(float cooldown) { attackCooldown = cooldown; }
    public boolean isBlocking() { return blocking; }
    /** host: set while the player holds up a shield. */
    public void setBlocking(boolean b) { blocking = b; }
    public boolean isSleeping() { return sleeping; }
    /** host: set while the player lies in a bed. */
    public void setSleeping(boolean b) { sleeping = b; }

    public InventoryView openInventory(Inventory inv) { openView = new InventoryView(inv, this, inv.getTitle()); return openView; }
    /** The open view, or the player's own inventory view when none is open. */
    public InventoryView getOpenInventory() { return openView != null ? openView : ownView; }
    public void closeInventory() { openView = null; }
}
