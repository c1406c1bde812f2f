/*
 * Scores armor-piece inventory clicks by the gap since the previous armor click, keeping the last
 * click time in the shared PlayerData and the score in its per-check buffer under getName(). Gaps
 * under 80 ms raise the buffer and can flag through the plugin, while slower gaps decay it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects auto-armor cheats by looking for suspiciously fast successive
 * inventory clicks with an armor piece on the cursor.
 */
public final class AutoArmorCheck implements Check {

    /**
     * Exclusive bound on a fast gap: two armor clicks exactly 80 ms apart count as slow and decay
     * the buffer.
     */
    private static final long ARMOR_SWAP_WINDOW_MS = 80L;
    
    @Override
    public String getName() {
        return "AutoArmor";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    
    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent click)) return;
        final ItemStack cursor = click.getCursor();
        // Only clicks with armor on the cursor are scored or timed, so clicks with other items
        // neither reset the stored time nor break a run of armor clicks.
        if (cursor == null || !isArmorPiece(cursor.getType())) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long last = data.lastArmorClickTime;
        // Zero means no armor click is recorded yet, so the first one is only timed. Example: four
        // armor clicks 50 ms apart take an empty buffer to 2, 4 and 6, so the fourth flags.
        if (last > 0) {
            final long diff = now - last;
            if (diff < ARMOR_SWAP_WINDOW_MS) {
                // Each fast click adds 2. Once past 5, the click is flagged and the buffer is set
                // back to 2.
                data.increaseBuffer(getName(), 2.0);
                if (data.getBuffer(getName()) > 5) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getName(), String.format("fast-click (diff=%dms)", diff), null);
                    data.setBuffer(getName(), 2.0);
                }
            } else {
                data.decreaseBuffer(getName(), 0.1);
            }
        }
        // Stored after every armor click, fast or slow, so each gap is measured from the
        // immediately preceding armor click.
        data.lastArmorClickTime = now;
    }

    /**
     * Matches by enum name suffix, so every helmet, chestplate, leggings and boots material
     * counts, including TURTLE_HELMET, while ELYTRA does not.
     */
    private static boolean isArmorPiece(Material material) {
        final String name = material.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }
}
