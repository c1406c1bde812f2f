/*
 * Times consecutive soup consumptions, keeping the last soup time in the shared PlayerData and a
 * per-check buffer under getName(). Gaps under 150 ms raise the buffer and can flag through the
 * plugin, while slower gaps decay it.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects auto-soup by looking for soup consumptions that follow each other
 * suspiciously fast.
 */
public final class AutoSoupCheck implements Check {

    /**
     * Exclusive bound: two soups exactly 150 ms apart are treated as slow.
     */
    private static final long SOUP_WINDOW_MS = 150L;
    private static final int SOUP_MAX_VIOLATIONS = 4;

    @Override
    public String getName() {
        return "AutoSoup";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemConsumeEvent consume)) return;
        final ItemStack eaten = consume.getItem();
        // Other foods return here before the timestamp update, so eating something else between
        // two soups does not reset the gap being measured.
        if (eaten == null || !isSoup(eaten.getType())) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long last = data.lastSoupTime;
        // Zero means no soup has been seen yet, so the first one is only timed. Example: four
        // soups 100 ms apart take an empty buffer to 2, 4 and 6, flagging on the fourth and
        // leaving 2, after which every second fast soup flags again.
        if (last > 0) {
            final long diff = now - last;
            // Two soups under 150 ms apart add 2, and past 5 the soup is flagged and the buffer
            // returns to 2. Slower pairs decay it by 0.1.
            if (diff < SOUP_WINDOW_MS) {
                data.increaseBuffer(getName(), 2.0);
                if (data.getBuffer(getName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getName(), String.format("fast-soup (diff=%dms)", diff), null);
                    data.setBuffer(getName(), 2.0);
                }
            } else {
                data.decreaseBuffer(getName(), 0.1);
            }
        }
        data.lastSoupTime = now;
    }

    /**
     * Only these three stew and soup materials count; any other consumable is ignored by this
     * check.
     */
    private static boolean isSoup(Material material) {
        return material == Material.MUSHROOM_STEW
                || material == Material.RABBIT_STEW
                || material == Material.BEETROOT_SOUP;
    }
}
