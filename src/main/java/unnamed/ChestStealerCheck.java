/*
 * Scores rapid clicking inside chest, shulker box and barrel inventories by the time since the
 * player's previous such click, kept in PlayerData.lastChestClick. Gaps under 65 ms add 1.5 to the
 * score and longer gaps decay it by 0.2. Once the score is above 4.5, the plugin is flagged with
 * the click event and the score is reduced by 2.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public final class ChestStealerCheck
implements Check {
    private static final long CLICK_DELAY_MS = 65L;
    private final Main plugin;
    
    public ChestStealerCheck(Main plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public final String getName() {
        return "ChestStealer";
    }
    
    @Override
    public final String getCategory() {
        return "block";
    }
    
    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent)) {
            return;
        }
        InventoryClickEvent e = (InventoryClickEvent)event;
        // A click outside any inventory has no clicked inventory and is ignored.
        if (e.getClickedInventory() == null) {
            return;
        }
        InventoryType type = e.getClickedInventory().getType();
        if (type != InventoryType.CHEST && type != InventoryType.SHULKER_BOX && type != InventoryType.BARREL) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = data.lastChestClick;
        // The timestamp is stored before the comparison, so every container click, fast or not,
        // becomes the baseline for the next one.
        data.lastChestClick = now;
        // Zero means no earlier container click was recorded, so the first click only sets the
        // baseline. Example: with gaps of 40 ms, the third fast gap reaches exactly 4.5, which
        // does not flag. The fourth reaches 6.0 and flags.
        if (last == 0L) {
            return;
        }
        long delay = now - last;
        if (delay < CLICK_DELAY_MS) {
            data.addViolation("ChestStealer", 1.5);
            if (data.getViolation("ChestStealer") > 4.5) {
                this.plugin.flag(player, "ChestStealer", String.format("fast-clicks (delay=%dms)", delay), e);
                data.reduceViolation("ChestStealer", 2.0);
            }
        } else {
            data.decayViolation("ChestStealer", 0.2);
        }
    }
}
