package unnamed;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Mace Damage Check.
 *
 * The Mace deals bonus damage based on fall distance. Below 3 blocks the
 * multiplier is 1.0; from 3 blocks on it is 1.0 plus 50% per block fallen.
 *
 * Damage above this multiplier times a lenient factor raises the buffer.
 */
public final class MaceDamageCheck implements Check {
    private static final double MACE_FALL_THRESHOLD = 3.0;
    private static final double MACE_DAMAGE_LENIENCY = 1.5;

    @Override
    public final String getName() { return "MaceDMG"; }

    @Override
    public final String getCategory() { return "combat"; }

    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof EntityDamageByEntityEvent e)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.MACE) return;

        double damagePerHit = e.getDamage();
        // Example: a fall of 4 blocks gives 1 + 4 * 0.5 = 3.0, so any hit above 4.5 damage raises
        // the buffer. Below 3 blocks the limit is 1.5.
        double maxMaceDamage = damageMultiplier(player) * MACE_DAMAGE_LENIENCY;

        if (damagePerHit > maxMaceDamage) {
            data.addBuffer("MaceDMG", 2.0);
            // Passing 5.0 only resets the buffer to 2.0.
            if (data.getBuffer("MaceDMG") > 5.0) {
                data.resetBuffer("MaceDMG", 2.0);
            }
        } else {
            data.decreaseBuffer("MaceDMG", 0.1);
        }
    }

    private static double damageMultiplier(Player player) {
        // Each block fallen adds 50% once the fall threshold is reached
        double fallDist = player.getFallDistance();
        // At the threshold the multiplier jumps from 1.0 to 2.5.
        if (fallDist < MACE_FALL_THRESHOLD) return 1.0;

        return 1.0 + (fallDist * 0.5);
    }
}
