/*
 * Scores clicks on inventory raw slot 45 that involve a totem, using three signals that share one
 * buffer under getName(). Resurrection events only store their time in PlayerData. Each qualifying
 * click appends to a rolling interval history, then is compared with that resurrection time, with
 * how uniform recent intervals are, and with the inventory and attack state. Any signal can flag
 * through the injected plugin, passing the click along. Players within a second of joining are not
 * scored, though their clicks are still recorded.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Detects auto-totem cheats by analyzing:
 * <ul>
 *   <li>Totem slot click timing relative to the last resurrection.</li>
 *   <li>Statistical consistency of refill intervals (robotic patterns).</li>
 *   <li>Refills in states where a manual refill is unlikely.</li>
 * </ul>
 */
public final class AutoTotemCheck implements Check {

    /**
     * Used to raise flags; each flag passes the click event as its last argument.
     */
    private final Main plugin;

    public AutoTotemCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "AutoTotem";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Only the time is stored here; the resurrection itself is never scored, but the
        // instant-refill signal measures against this time.
        if (event instanceof EntityResurrectEvent) {
            data.lastResurrectTime = System.currentTimeMillis();
            return;
        }
        if (event instanceof InventoryClickEvent) {
            InventoryClickEvent click = (InventoryClickEvent) event;
            // Clicks on any other slot return before touching the interval history, the timestamp
            // or the buffer.
            if (click.getRawSlot() != 45) return;

            final ItemStack cursor = click.getCursor();
            final ItemStack current = click.getCurrentItem();
            // A totem either on the cursor or already in the slot counts, so both placing a totem
            // there and taking one out are scored.
            final boolean isTotem = (cursor != null && cursor.getType() == Material.TOTEM_OF_UNDYING)
                    || (current != null && current.getType() == Material.TOTEM_OF_UNDYING);

            if (!isTotem) return;

            final long now = System.currentTimeMillis();

            // 1. Record the interval since the previous refill
            if (data.lastTotemClickTime > 0) {
                long delta = now - data.lastTotemClickTime;
                // The deque keeps at most the 20 newest intervals by dropping from the front. The
                // first totem click only sets the timestamp, since there is no earlier click to
                // measure from.
                data.totemClickIntervals.addLast(delta);
                while (data.totemClickIntervals.size() > 20) data.totemClickIntervals.pollFirst();
            }
            data.lastTotemClickTime = now;

            final long diff = now - data.lastResurrectTime;
            // Within 1000 ms of joinTime all three signals are skipped, but the interval history
            // and timestamp above have already been updated.
            final boolean recentEntry = System.currentTimeMillis() - data.joinTime < 1000L;

            // 2. Refill right after a resurrection
            if (data.lastResurrectTime != 0 && diff < 150 && !recentEntry) {
                // A zero resurrect time means none was seen, so this needs a resurrection under
                // 150 ms before the click. Ignoring the other signals, an empty buffer goes 2,
                // then 4, and the third such click reaches 6 and flags, leaving 2.
                data.increaseBuffer(getName(), 2.0);
                if (data.getBuffer(getName()) > 4.0) {
                    plugin.flag(player, getName(), "Instant refill (diff=" + diff + "ms)", click);
                    data.setBuffer(getName(), 2.0);
                }
            }

            // 3. Refill intervals too consistent for a human
            final double sd = data.getTotemIntervalDeviation();
            // Needs at least 4 stored intervals, that is five totem clicks, before the deviation
            // is trusted.
            if (sd < 6.5 && data.totemClickIntervals.size() >= 4 && !recentEntry) {
                data.increaseBuffer(getName(), 3.0);
                if (data.getBuffer(getName()) > 6.0) {
                    plugin.flag(player, getName(), String.format("Statistical consistency (SD=%.2fms)", sd), click);
                    data.setBuffer(getName(), 3.0);
                }
            }

            // 4. Refill with the inventory not open or right after an attack
            if ((!data.inventoryOpen || System.currentTimeMillis() - data.lastAttackTime < 500) && !recentEntry) {
                // Steps run in order on one buffer, so a single click can add 2, 3 and 1.5: from 0
                // that is 2, then 5, then 6.5, which flags Combat refill here and resets the
                // buffer to 3.
                data.increaseBuffer(getName(), 1.5);
                if (data.getBuffer(getName()) > 6.0) {
                    plugin.flag(player, getName(), "Combat refill", click);
                    data.setBuffer(getName(), 3.0);
                }
            }
        }
    }

    private void checkTotemRefill(Player player, PlayerData data, InventoryClickEvent event) {
        if (event.getRawSlot() != 45) return;

        final ItemStack cursor = event.getCursor();
        final ItemStack current = event.getCurrentItem();
        final boolean isTotem = (cursor != null && cursor.getType() == Material.TOTEM_OF_UNDYING)
                || (current != null && current.getType() == Material.TOTEM_OF_UNDYING);

        if (!isTotem) return;

        final long now = System.currentTimeMillis();

        // 1. Record the interval since the previous refill
        if (data.lastTotemClickTime > 0) {
            long delta = now - data.lastTotemClickTime;
            data.totemClickIntervals.addLast(delta);
            while (data.totemClickIntervals.size() > 20) data.totemClickIntervals.pollFirst();
        }
        data.lastTotemClickTime = now;

        final long diff = now - data.lastResurrectTime;
        final boolean recentEntry = System.currentTimeMillis() - data.joinTime < 1000L;

        // 2. Refill right after a resurrection
        if (data.lastResurrectTime != 0 && diff < 150 && !recentEntry) {
            data.increaseBuffer(getName(), 2.0);
            if (data.getBuffer(getName()) > 4.0) {
                plugin.flag(player, getName(), "Instant refill (diff=" + diff + "ms)", event);
                data.setBuffer(getName(), 2.0);
            }
        }

        // 3. Refill intervals too consistent for a human
        final double sd = data.getTotemIntervalDeviation();
        if (sd < 6.5 && data.totemClickIntervals.size() >= 4 && !recentEntry) {
            data.increaseBuffer(getName(), 3.0);
            if (data.getBuffer(getName()) > 6.0) {
                plugin.flag(player, getName(), String.format("Statistical consistency (SD=%.2fms)", sd), event);
                data.setBuffer(getName(), 3.0);
            }
        }

        // 4. Refill with the inventory not open or right after an attack
        if ((!data.inventoryOpen || System.currentTimeMillis() - data.lastAttackTime < 500) && !recentEntry) {
            data.increaseBuffer(getName(), 1.5);
            if (data.getBuffer(getName()) > 6.0) {
                plugin.flag(player, getName(), "Combat refill", event);
                data.setBuffer(getName(), 3.0);
            }
        }
    }
}
