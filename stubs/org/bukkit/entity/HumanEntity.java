// Stand-in for the Bukkit server API (org.bukkit.entity): a human with inventory, open inventory view, game mode, held weapon and attack charge, blocking and sleeping, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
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
    private int attackTicks;
    private boolean blocking, sleeping;

    public HumanEntity(EntityType type, Location location) { super(type, location); getAttribute(Attribute.GENERIC_ATTACK_SPEED).modifiers = () -> weapon()[1] - 4; }

    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    /** The attack charge (1.0 = full): the ticks since the last attack or held-item change over the ticks an attack takes at the attack speed. */
    public float getAttackCooldown() { return (float) Math.min(1, (attackTicks + 0.5) / (20 / getAttribute(Attribute.GENERIC_ATTACK_SPEED).getValue())); }
    /** host: an attack or a held-item change starts the charge again. */
    public void resetAttackCooldown() { attackTicks = 0; }
    /** host: the main-hand item's attack damage and attack speed (an empty hand or another item: 1 and 4). */
    public double[] weapon() {
        return switch (inventory.getItemInMainHand().getType()) {
            case WOODEN_SWORD -> new double[] {4, 1.6}; case STONE_SWORD -> new double[] {5, 1.6}; case IRON_SWORD -> new double[] {6, 1.6};
            case DIAMOND_SWORD -> new double[] {7, 1.6}; case NETHERITE_SWORD -> new double[] {8, 1.6}; case WOODEN_AXE -> new double[] {7, 0.8};
            case STONE_AXE -> new double[] {9, 0.8}; case IRON_AXE -> new double[] {9, 0.9}; case DIAMOND_AXE -> new double[] {9, 1};
            case NETHERITE_AXE -> new double[] {10, 1}; case MACE -> new double[] {6, 0.6}; default -> new double[] {1, 4};
        };
    }
    /** host: one server tick: the attack charge grows. */
    @Override public void tick() { super.tick(); attackTicks++; }
    public boolean isBlocking() { return blocking; }
    /** host: set while the player holds up a shield (raised by using it, lowered by a swing, attack or held-slot change). */
    public void setBlocking(boolean b) { blocking = b; }
    public boolean isSleeping() { return sleeping; }
    /** host: set while the player lies in a bed. */
    public void setSleeping(boolean b) { sleeping = b; }

    public InventoryView openInventory(Inventory inv) { openView = new InventoryView(inv, this, inv.getTitle()); return openView; }
    /** The open view, or the player's own inventory view when none is open. */
    public InventoryView getOpenInventory() { return openView != null ? openView : ownView; }
    public void closeInventory() { openView = null; }
}
