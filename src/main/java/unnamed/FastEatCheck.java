/*
 * Flags players who finish eating or drinking faster than a minimum time after selecting a
 * consumable. onItemHeld stores a timestamp in the shared PlayerData whenever the newly selected
 * slot holds a tracked type. onItemConsume measures from that timestamp, or from lastInteractTime
 * when none is set, and compares the result with a minimum that depends on the item type and on
 * Haste. It feeds a "FastEat" buffer that reports through plugin.flag, then clears the timestamp
 * so each consumption needs a fresh selection.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects consuming food or drinking potions faster than a minimum consume time.
 *
 * Minimum times (no Haste):
 *   - Food: 1400ms
 *   - Potions, milk and bottles: 1200ms
 *
 * This check measures the time between when a player starts holding a consumable and when
 * PlayerItemConsumeEvent fires. Haste shortens the minimum time.
 */
public final class FastEatCheck implements Listener {
    private final Main plugin;
    /**
     * Both handlers use this set as a filter, so a type missing from it neither starts the timer
     * nor is checked on consumption.
     */
    private final Set<Material> foodTypes;

    private static final long NORMAL_EAT_MS = 1400L;
    private static final long POTION_EAT_MS = 1200L;

    public FastEatCheck(Main plugin) {
        this.plugin = plugin;
        this.foodTypes = new HashSet<>();
        // The set is filled in the constructor so it is complete before Bukkit can deliver any
        // event to this listener.
        populateFoodTypes();
    }

    private void populateFoodTypes() {
        foodTypes.add(Material.APPLE);
        foodTypes.add(Material.BREAD);
        foodTypes.add(Material.COOKED_PORKCHOP);
        foodTypes.add(Material.PORKCHOP);
        foodTypes.add(Material.COOKED_BEEF);
        foodTypes.add(Material.BEEF);
        foodTypes.add(Material.COOKED_CHICKEN);
        foodTypes.add(Material.CHICKEN);
        foodTypes.add(Material.COOKED_MUTTON);
        foodTypes.add(Material.MUTTON);
        foodTypes.add(Material.COOKED_RABBIT);
        foodTypes.add(Material.RABBIT);
        foodTypes.add(Material.COOKED_COD);
        foodTypes.add(Material.COD);
        foodTypes.add(Material.COOKED_SALMON);
        foodTypes.add(Material.SALMON);
        foodTypes.add(Material.TROPICAL_FISH);
        foodTypes.add(Material.PUFFERFISH);
        foodTypes.add(Material.MUSHROOM_STEW);
        foodTypes.add(Material.RABBIT_STEW);
        foodTypes.add(Material.BEETROOT_SOUP);
        foodTypes.add(Material.SUSPICIOUS_STEW);
        foodTypes.add(Material.CAKE);
        foodTypes.add(Material.PUMPKIN_PIE);
        foodTypes.add(Material.ROTTEN_FLESH);
        foodTypes.add(Material.SPIDER_EYE);
        foodTypes.add(Material.POISONOUS_POTATO);
        foodTypes.add(Material.CHORUS_FRUIT);
        foodTypes.add(Material.DRIED_KELP);
        foodTypes.add(Material.SWEET_BERRIES);
        foodTypes.add(Material.GLOW_BERRIES);
        foodTypes.add(Material.HONEY_BOTTLE);
        foodTypes.add(Material.OMINOUS_BOTTLE);
        foodTypes.add(Material.POTION);
        foodTypes.add(Material.MILK_BUCKET);
        foodTypes.add(Material.GOLDEN_APPLE);
        foodTypes.add(Material.ENCHANTED_GOLDEN_APPLE);
        foodTypes.add(Material.GOLDEN_CARROT);
        foodTypes.add(Material.CARROT);
        foodTypes.add(Material.POTATO);
        foodTypes.add(Material.BAKED_POTATO);
        foodTypes.add(Material.BEETROOT);
        foodTypes.add(Material.MELON_SLICE);
        foodTypes.add(Material.COOKIE);
        foodTypes.add(Material.PORKCHOP);
    }

    @EventHandler
    public final void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // The slot being switched to is read. Switching to a non-food slot does not clear the
        // timestamp, so an earlier food selection can still be used.
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
        if (newItem != null && isFood(newItem.getType())) {
            data.lastFoodHeldTime = System.currentTimeMillis();
        }
    }

    @EventHandler
    public final void onItemConsume(PlayerItemConsumeEvent event) {
        if (!plugin.isCheckEnabled("combat", "fasteat")) return;
        
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        Material type = event.getItem().getType();
        if (!isFood(type)) return;

        long now = System.currentTimeMillis();
        long lastHeld = data.lastFoodHeldTime;
        // A zero timestamp means no tracked item was selected since the last consumption. If
        // lastInteractTime is also zero, consumeTime becomes the full epoch time and passes the
        // check.
        if (lastHeld == 0) {
            lastHeld = data.lastInteractTime;
        }

        long consumeTime = now - lastHeld;
        // POTION, MILK_BUCKET and any tracked name containing "BOTTLE" (HONEY_BOTTLE,
        // OMINOUS_BOTTLE) get 1200ms. Everything else gets 1400ms.
        long minimumTime = (type == Material.POTION || type == Material.MILK_BUCKET || type.name().contains("BOTTLE"))
                ? POTION_EAT_MS
                : NORMAL_EAT_MS;

        // Account for Haste effects which speed up eating/drinking
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amplifier = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            // Each Haste level cuts the minimum by a further 20% of the base divisor. With
            // amplifier 0, 1400 / 1.2 becomes 1166ms. With amplifier 1, 1400 / 1.4 becomes 1000ms.
            minimumTime = (long) (minimumTime / (1.0 + (amplifier + 1) * 0.20));
        }

        // A non-positive span would need a timestamp in the future, so it is not counted as a
        // violation.
        if (consumeTime < minimumTime && consumeTime > 0) {
            // Under half the minimum time counts double
            double severityLevel = ((double) consumeTime / minimumTime < 0.5) ? 2.0 : 1.0;

            // For example, a 600ms meal against 1400ms gives a ratio of 0.43, so it adds 2.0.
            // Starting from an empty buffer, three such meals reach 6.0, which exceeds 4.0 and
            // flags.
            data.addBuffer("FastEat", severityLevel);
            data.recordViolation("fast-eat", severityLevel, now);

            if (data.getBuffer("FastEat") > 4.0) {
                plugin.flag(player, "FastEat", String.format(
                        "consume too fast (%dms < %dms, item=%s)", consumeTime, minimumTime, type.name()), null);
                data.resetBuffer("FastEat", 2.0);
            }
        } else {
            data.decreaseBuffer("FastEat", 0.5);
        }

        // The timestamp is cleared for checked items whatever the verdict, so the next consumption
        // is timed from a new selection or from the interact fallback.
        data.lastFoodHeldTime = 0;
    }

    private boolean isFood(Material material) {
        return foodTypes.contains(material);
    }
}
