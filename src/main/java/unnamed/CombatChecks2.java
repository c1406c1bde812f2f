/*
 * Watches block breaks, inventory clicks, deaths, respawns, held-item changes and arm swings, and
 * turns them into per-player state on the PlayerData object the plugin returns for each player.
 * Block breaks are timed against an expected dig time built from tool, enchantment, potions,
 * ground, liquid and server tick rate. Repeated too-fast breaks raise FastBreak or BreakDelay
 * buffers, and break directions feed a Nuker spread test. Armor and totem clicks raise AutoArmor
 * and AutoTotem buffers, and open-inventory armor clicks also feed a timing-pattern test through
 * handleArmorClick and checkClickPattern. A flag goes through the plugin only once a named buffer
 * crosses its threshold, after which most checks lower that buffer by a fixed amount.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class CombatChecks2 implements Listener {

   /**
    * Immutable holder for two minimum and two maximum coordinates plus a count, all fixed at
    * construction.
    */
   static final class Sample {
      final double minX;
      final double minY;
      final double maxX;
      final double maxY;
      final int count;

      Sample(double minX, double minY, double maxX, double maxY, int count) {
         this.minX = minX;
         this.minY = minY;
         this.maxX = maxX;
         this.maxY = maxY;
         this.count = count;
      }
   }

    // ── Instances ─────────────────────────────────────────────────────────────
   private final Main plugin;
   private final MovementListener checkRegistry;
      private final KolmogorovSmirnovCheck alerts;
      private final RotationEntropyCheck logger;
      private final BlockTracker alerts2;

        // ── Constants ─────────────────────────────────────────────────────────────
   private static final long BURST_WINDOW_MS = 500L;
    private static final int MAX_SAMPLES = 6;
    private static final double MAX_REACH = 16.0;
    private static final double ANGLE_THRESHOLD = 0.18;
    private static final double BASE_REACH_MARGIN = 0.14;
    private static final double FLY_SPEED = 0.2;
   private static final double AIM_ML_FLOOR = 0.12;

   /**
    * Stores the plugin and registry and creates one instance of each of the three helper types;
    * all later work goes through plugin for settings, player data and flagging.
    */
   public CombatChecks2(Main plugin, MovementListener checkRegistry) {
      this.plugin = plugin;
      this.checkRegistry = checkRegistry;
      this.alerts = new KolmogorovSmirnovCheck();
      this.logger = new RotationEntropyCheck();
      this.alerts2 = new BlockTracker();
   }

       // -----------------------------------------------------------------------
    // Block break - FastBreak, BreakDelay, Nuker
    // -----------------------------------------------------------------------
@EventHandler
   public final void onBreak(BlockBreakEvent event) {
      // Nothing is checked or recorded when the plugin is disabled or fastbreak is off, so the
      // reach map, lastBreakTime and Nuker directions also depend on the fastbreak setting.
      if (!this.plugin.enabled) {
         return;
      } else if (!this.plugin.isCheckEnabled("combat", "fastbreak")) {
         return;
      } else {
         Player player;
         // Only survival players are timed; other modes return before lastBreakTime is touched, so
         // the next survival break measures from the last survival one.
         if ((player = event.getPlayer()).getGameMode() != GameMode.SURVIVAL) {
            return;
         } else {
            PlayerData data;
            if ((data = this.plugin.getPlayerData(player)) == null) {
               return;
            } else {
               // Track for reach
               if (this.plugin.isCheckEnabled("combat", "reach")) {
                  Block block;
                  // The key is the block's integer coordinates joined by commas, e.g. "10,64,-3",
                  // mapped to the break time.
                  String key = (block = event.getBlock()).getX() + "," + block.getY() + "," + block.getZ();
                  data.brokenBlockTimes.put(key, System.currentTimeMillis());
               }

               // lastBreak must be captured here, before lastBreakTime is overwritten below; now
               // serves both the elapsed time and the Nuker time delta.
               long now = System.currentTimeMillis();
               long lastBreak = data.lastBreakTime;

               ItemStack itemInMainHand = player.getInventory().getItemInMainHand();
               Block block2 = event.getBlock();
               // Expected break time from tool speed and block hardness
               double speed = 1.0;
               // Speed stays 1.0 for an empty hand or a held item outside the three tool families,
               // and enchantLevel stays 0 unless an efficiency enchantment is found.
               int enchantLevel = 0;
               if (itemInMainHand != null && itemInMainHand.getType() != Material.AIR) {
                  for (Enchantment enchantment : itemInMainHand.getEnchantments().keySet()) {
                     String name;
                     // Names are upper-cased and matched by substring so either enchantment name
                     // is accepted; the loop stops at the first match.
                     if ((name = enchantment.getName().toUpperCase()).contains("DIG_SPEED")
                        || name.contains("EFFICIENCY")) {
                        enchantLevel = ((Integer) itemInMainHand.getEnchantments().get(enchantment)).intValue();
                        break;
                     }
                  }
                  String toolName = itemInMainHand.getType().name();
                  String blockName = block2.getType().name();
                  boolean correctTool = false;
                  if (toolName.contains("PICKAXE")) {
                     // A pickaxe counts as the correct tool when the block's material name
                     // contains any listed word; the negated chain is the same as OR-ing the
                     // contains checks.
                     correctTool = !(!blockName.contains("STONE") && !blockName.contains("ORE") && !blockName.contains("IRON") && !blockName.contains("GOLD")
                        && !blockName.contains("DIAMOND") && !blockName.contains("NETHERITE") && !blockName.contains("OBSIDIAN")
                        && !blockName.contains("DEEPSLATE") && !blockName.contains("COAL") && !blockName.contains("COPPER")
                        && !blockName.contains("LAPIS") && !blockName.contains("EMERALD") && !blockName.contains("REDSTONE")
                        && !blockName.contains("NETHERRACK") && !blockName.contains("BASALT") && !blockName.contains("BLACKSTONE"));
                     speed = toolTierMultiplier(toolName);
                  } else if (toolName.contains("AXE")) {
                     correctTool = !(!blockName.contains("LOG") && !blockName.contains("WOOD") && !blockName.contains("PLANKS") && !blockName.contains("FENCE")
                        && !blockName.contains("STAIRS") && !blockName.contains("CHEST") && !blockName.contains("SIGN")
                        && !blockName.contains("DOOR") && !blockName.contains("GATE"));
                     speed = toolTierMultiplier(toolName);
                  } else if (toolName.contains("SHOVEL")) {
                     correctTool = !(!blockName.contains("DIRT") && !blockName.contains("GRASS") && !blockName.contains("SAND") && !blockName.contains("GRAVEL")
                        && !blockName.contains("CLAY") && !blockName.contains("SNOW") && !blockName.contains("SOUL"));
                     speed = toolTierMultiplier(toolName);
                  }
                  // Efficiency only adds when the tool matches the block, as level squared plus
                  // one: level 3 adds 10 to the tier speed, level 1 adds 2.
                  if (correctTool && enchantLevel > 0) {
                     speed += enchantLevel * enchantLevel + 1;
                  }
               }
               PotionEffect haste;
               if ((haste = player.getPotionEffect(PotionEffectType.HASTE)) != null) {
                  // Haste multiplies by 1 plus 0.2 per level, so amplifier 1 gives 1.4.
                  speed *= 1.0 + (haste.getAmplifier() + 1) * 0.2;
               }
               PotionEffect fatigue;
               if ((fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE)) != null) {
                  // Mining fatigue multiplies by 0.3 per level: amplifier 0 gives 0.3, amplifier 1
                  // gives 0.09.
                  speed *= Math.pow(0.3, fatigue.getAmplifier() + 1);
               }
               // Being off the ground and having the eyes in liquid each divide speed by 5, so
               // both together make the expectation 25 times longer.
               if (!player.isOnGround()) {
                  speed /= 5.0;
               }
               if (player.getEyeLocation().getBlock().isLiquid()) {
                  speed /= 5.0;
               }
               double hardness;
               // Negative hardness ends the handler before lastBreakTime is updated, so the
               // previous break stays the reference.
               if ((hardness = event.getBlock().getType().getHardness()) < 0.0) {
                  return; // Unbreakable
               }
               double progress;
               // Progress is the fraction of the block broken per tick; above 1.0, or zero
               // hardness, counts as instant and skips the timing branches.
               boolean instant = (progress = speed / (hardness * 30.0)) > 1.0 || hardness == 0.0;
               // Example: bare hand, speed 1.0, hardness 1.5 gives progress 1/45, 45 ticks, 2250
               // ms raw and 1800 ms after the 0.80 allowance.
               int expectedTicks = (int) Math.ceil(1.0 / progress);
               double rawExpMs = expectedTicks * 50.0;
               double expMs = rawExpMs * 0.80;
               // Soft blocks get an expectation of at least 200 ms.
               if (hardness < 0.5) {
                  expMs = Math.max(expMs, 200.0);
               }

               // With no previous break recorded there is nothing to compare, so only the state
               // updates below run.
               if (lastBreak != 0L) {
                  long elapsed = now - lastBreak;

                  // One more tick of 50 ms is taken off, floored at zero; the 1800 ms example
                  // becomes 1750.
                  double safeExpected = Math.max(0.0, expMs - 50.0);
                  double tps = 1.0;
                  if (this.plugin.tpsMonitor != null) {
                     // The tick-rate factor is tps/20 clamped to 0.5 through 1.5, so at 15 TPS
                     // 1750 ms becomes 1312.5 ms; with no monitor it stays 1.0.
                     tps = Math.max(0.5, Math.min(1.5, this.plugin.tpsMonitor.tps / 20.0));
                  }
                  double adjustedExpMs;
                  // The penalty is how many ms early the break came: 1750 expected and 1200
                  // elapsed gives 550, while a slower break gives a negative value.
                  long durationPenalty = (long) ((adjustedExpMs = safeExpected * tps) - elapsed);
                  // Players with haste never enter this branch; their too-fast breaks fall through
                  // to the BreakDelay test instead.
                  if (!instant && elapsed < adjustedExpMs && elapsed > 0L && !player.hasPotionEffect(PotionEffectType.HASTE)) {
                     long recorded = durationPenalty;
                     // Penalties are kept oldest first, at most 20.
                     data.breakPenalties.addLast(recorded);
                     if (data.breakPenalties.size() > 20) {
                        data.breakPenalties.removeFirst();
                     }
                     double penalty;
                     // While the penalty score exceeds 1000 each break adds 1.2, so from zero
                     // seven such breaks reach the flag level of 8.
                     if ((penalty = data.breakPenaltyScore()) > 1000.0) {
                        data.addBuffer("FastBreak", 1.2);
                        if (data.getBuffer("FastBreak") >= 8.0) {
                           this.plugin.flag(
                              player,
                              "FastBreak",
                              String.format("speed %dms < %.1fms (penalty=%.1f, tps=%.1f)", elapsed, adjustedExpMs, penalty, tps * 20.0),
                              event
                           );
                           // After a flag the buffer drops by 4 and the penalty history is
                           // emptied, so the next flag needs a fresh run of fast breaks.
                           data.reduceBuffer("FastBreak", 4.0);
                           data.breakPenalties.clear();
                        }
                     }
                  } else if (!instant && elapsed < adjustedExpMs + 150.0 && elapsed > 0L && this.plugin.isCheckEnabled("block", "breakdelay")) {
                     data.addBuffer("BreakDelay", 0.8);
                     if (data.getBuffer("BreakDelay") >= 12.0) {
                        this.plugin.flag(
                           player,
                           "BreakDelay",
                           String.format("removed-delay (%dms < expected)", elapsed),
                           event
                        );
                        data.reduceBuffer("BreakDelay", 5.0);
                     }
                  } else {
                     // A normal-speed break decays both buffers and drops one old penalty, so
                     // steady play slowly clears the history.
                     data.decayBuffer("FastBreak", 0.15);
                     data.decayBuffer("BreakDelay", 0.25);
                     if (!data.breakPenalties.isEmpty()) {
                        data.breakPenalties.removeFirst();
                     }
                  }
               }

               // Read fresh after all checks, so the next break's elapsed time runs from here.
               data.lastBreakTime = System.currentTimeMillis();

               // Nuker detection
               if (this.plugin.isCheckEnabled("combat", "nuker")) {
                  long timeDelta = now - lastBreak;
                  if (this.plugin.isCheckEnabled("block", "nuker")) {
                     Block block = event.getBlock();
                     Location eyeLoc;
                     // Unit vector from the eyes to the block centre; a clone is stored so later
                     // changes to breakDir do not reach the stored entry.
                     Vector breakDir = block
                        .getLocation()
                        .add(0.5, 0.5, 0.5)
                        .toVector()
                        .subtract((eyeLoc = player.getEyeLocation()).toVector())
                        .normalize();
                     data.breakDirections.addFirst(breakDir.clone());
                     // The newest direction sits at the front and at most six are kept.
                     while (data.breakDirections.size() > 6) {
                        data.breakDirections.removeLast();
                     }
                     List angles;
                     if ((angles = new ArrayList<>(data.breakDirections)).size() < 10) {
                        return;
                     } else {
                        int sharpTurns = 0;
                        // Every unordered pair is compared once, so n directions give n(n-1)/2
                        // pairs.
                        for (int i = 0; i < angles.size() - 1; i++) {
                           for (int j = i + 1; j < angles.size(); j++) {
                              double dot = ((Vector) angles.get(i)).dot((Vector) angles.get(j));
                              // The dot product is clamped to -1..1 before acos so rounding just
                              // outside that range cannot yield NaN; pairs more than 75 degrees
                              // apart count as sharp.
                              if (Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot)))) > 75.0) {
                                 sharpTurns++;
                              }
                           }
                        }
                        // Needs at least 12 sharp pairs and a break within 100 ms of the previous
                        // one; when lastBreak is 0 the delta is the whole clock value and fails.
                        if (sharpTurns >= 12 && timeDelta < 100L) {
                           data.addBuffer("Nuker", 1.5);
                           if (data.getBuffer("Nuker") > 12.0) {
                              this.plugin.flag(player, "Nuker", String.format("impossible angular spread (%d pairs, %dms)", sharpTurns, timeDelta), event);
                              data.reduceBuffer("Nuker", 5.0);
                           }
                        } else {
                           // Any break that misses the test decays Nuker by 1.
                           data.decayBuffer("Nuker", 1.0);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // -----------------------------------------------------------------------
    // Inventory click (AutoArmor + AutoTotem)
    // -----------------------------------------------------------------------
   @EventHandler
   public final void onInventoryClick(InventoryClickEvent event) {
      HumanEntity whoClicked;
      // Only players are checked; creative mode, missing player data or a disabled plugin end the
      // handler.
      if ((whoClicked = event.getWhoClicked()) instanceof Player) {
         Player player = (Player)whoClicked;
         if (player.getGameMode() == GameMode.CREATIVE) {
            return;
         } else {
            PlayerData data;
            if ((data = this.plugin.getPlayerData(player)) == null) {
               return;
            } else if (!this.plugin.enabled) {
               return;
            } else {
               long now = System.currentTimeMillis();
               int rawSlot = event.getRawSlot();
               ItemStack cursor = event.getCursor();
               ItemStack currentItem = event.getCurrentItem();
               // When data.inventoryOpen is false, armor and offhand clicks are scored as clicks
               // made with no inventory screen open.
               if (!data.inventoryOpen) {
                  // Inventory is closed
                  if (rawSlot >= 5 && rawSlot <= 8) {
                     // The names are wrapped in .* because matches needs the whole name to fit, so
                     // DIAMOND_CHESTPLATE counts; either the cursor item or the slot item may be
                     // armor.
                     boolean isArmorSlot =
                        cursor != null && cursor.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*")
                           || currentItem != null && currentItem.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*");
                     if (isArmorSlot) {
                        this.handleArmorClick(player, data, event, now, true, 0L);
                     }
                  } else if (rawSlot == 45) {
                     boolean isTotemSlot =
                        cursor != null && cursor.getType().name().contains("TOTEM") || currentItem != null && currentItem.getType().name().contains("TOTEM");
                     if (isTotemSlot) {
                        // Each closed-inventory totem click adds 2, so from zero the third one, at
                        // 6, is the first over 4 and flags.
                        data.addBuffer("AutoTotem", 2.0);
                        if (data.getBuffer("AutoTotem") > 4.0) {
                           this.plugin.flag(player, "AutoTotem", "click while closed", event);
                        }
                     }
                  }

                  // Closed-inventory clicks never reach checkClickPattern.
                  return;
               } else {
                  if (rawSlot >= 5 && rawSlot <= 8) {
                     boolean isArmorSlot =
                        cursor != null && cursor.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*")
                           || currentItem != null && currentItem.getType().name().matches(".*(HELMET|CHESTPLATE|LEGGINGS|BOOTS).*");
                     if (isArmorSlot) {
                        // Each open-inventory armor click records ms since the inventory opened,
                        // keeping the newest ten; a zero open time skips the record.
                        if (data.inventoryOpenTime > 0L) {
                           long timeSinceOpen = System.currentTimeMillis() - data.inventoryOpenTime;
                           data.armorClickDelays.addLast(timeSinceOpen);
                           while (data.armorClickDelays.size() > 10) {
                              data.armorClickDelays.pollFirst();
                           }
                        }

                        this.handleArmorClick(player, data, event, now, false, now - data.inventoryOpenTime);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Scores one armor click. Closed-inventory clicks add 2.5 and flag from 5, i.e. on the second
    * click from zero, then return. Open-inventory clicks subtract half the ping, capped at 40 ms,
    * from the delay and count as fast when the result is 1 to 79 ms and the player is not exempt.
    * Example: delay 100 ms and ping 120 give half 60, capped to 40, adjusted 60, which is fast.
    * Only the open branch goes on to checkClickPattern.
    */
   private void handleArmorClick(Player player, PlayerData data, InventoryClickEvent event, long now, boolean inventoryClosed, long delay) {
      int ping;
      // ping/2 is integer division, so a 75 ms ping gives 37.
      long pingHalf = Math.min((long)((ping = data.getPing()) / 2), 40);
      if (inventoryClosed) {
         data.addBuffer("AutoArmor", 2.5);
         if (data.getBuffer("AutoArmor") >= 5.0) {
            this.plugin.flag(player, "AutoArmor", "fast-equip (inventory-closed)", event);
            data.reduceBuffer("AutoArmor", 2.0);
         }
         return;
      } else {
         long adjustedDelay;
         if ((adjustedDelay = delay - pingHalf) > 0L && adjustedDelay < 80L && !data.exempt) {
            data.markFastArmorClick();
            data.updateFastArmorClicks();
            // The buffer only grows once fastArmorClicks, as updated by the two calls above, is at
            // least 3; flagging also needs 3 s since lastAutoArmorFlag.
            if (data.fastArmorClicks >= 3) {
               data.addBuffer("AutoArmor", 1.8);
               if (data.getBuffer("AutoArmor") >= 7.0 && now - data.lastAutoArmorFlag > 3000L) {
                  this.plugin.flag(player, "AutoArmor", String.format("fast-click (time=%dms adj=%dms ping=%dms)", delay, adjustedDelay, ping), event);
                  data.reduceBuffer("AutoArmor", 3.0);
                  data.lastAutoArmorFlag = now;
               }
            }
         } else {
            // A slow click lowers the fast-click count by one, never below zero, and decays the
            // buffer.
            data.fastArmorClicks = Math.max(0, data.fastArmorClicks - 1);
            data.decayBuffer("AutoArmor", 0.15);
         }
      }

      this.checkClickPattern(player, data, event, ping);
   }

   /**
    * Needs at least four recorded delays, then takes mean, sample standard deviation and the
    * coefficient of variation as a percent. Example delays 50, 55, 60, 55: mean 55, squared
    * deviations sum to 50, divided by 3 gives std about 4.08 and cv about 7.4%, matching the first
    * branch. The second branch runs only when the first fails, e.g. mean 30 and std 7 give cv
    * 23.3%, failing cv < 20 but passing std < 8 and mean < 60. Both branches share the 3 s flag
    * cooldown with handleArmorClick.
    */
   private void checkClickPattern(Player player, PlayerData data, InventoryClickEvent event, int ping) {
      ArrayDeque clicks;
      if ((clicks = data.armorClickDelays).size() < 4) {
         return;
      } else {
         ArrayList dlist;
         double avg = mean(dlist = new ArrayList<>(clicks));
         double std;
         // With all delays zero, mean and std are 0 and cv is NaN, so cv < 20 is false and only
         // the second branch can add to the buffer.
         double cv = (std = standardDeviation(dlist)) / avg * 100.0;
         long now = System.currentTimeMillis();
         if (std < 15.0 && avg < 100.0 && cv < 20.0 && !data.exempt) {
            data.addBuffer("AutoArmor", 1.5);
            if (data.getBuffer("AutoArmor") >= 8.0 && now - data.lastAutoArmorFlag > 3000L) {
               this.plugin.flag(player, "AutoArmor", String.format("consistent-pattern (avg=%.1fms std=%.1fms cv=%.1f%% ping=%dms)", avg, std, cv, ping), event);
               data.reduceBuffer("AutoArmor", 3.5);
               data.lastAutoArmorFlag = now;
            }
         } else if (std < 8.0 && avg < 60.0 && !data.exempt) {
            data.addBuffer("AutoArmor", 2.0);
            if (data.getBuffer("AutoArmor") >= 9.0 && now - data.lastAutoArmorFlag > 3000L) {
               this.plugin.flag(player, "AutoArmor", String.format("robotic-pattern (avg=%.1fms std=%.1fms ping=%dms)", avg, std, ping), event);
               data.reduceBuffer("AutoArmor", 4.0);
               data.lastAutoArmorFlag = now;
            }
         }
      }
   }

   /**
    * An empty list gives 0 instead of dividing by zero.
    */
   private static double mean(List<? extends Number> values) {
      if (values.isEmpty()) {
         return 0.0;
      } else {
         double sum = 0.0;

         for (Number v : values) {
            sum += v.doubleValue();
         }

         return sum / values.size();
      }
   }

   /**
    * Sample standard deviation with n - 1 in the divisor; fewer than two values give 0.
    */
   private static double standardDeviation(List<? extends Number> values) {
      if (values.size() < 2) {
         return 0.0;
      } else {
         double mean = mean(values);

         double sumSq = 0.0;
         for (Number v : values) {
            double diff = v.doubleValue() - mean;
            sumSq += diff * diff;
         }

         return Math.sqrt(sumSq / (values.size() - 1));
      }
   }

   // -----------------------------------------------------------------------
    // Player death / respawn - record death time
    // -----------------------------------------------------------------------
   @EventHandler
   public final void onPlayerDeath(PlayerDeathEvent event) {
      Player player;
      PlayerData data;
      // Respawn resets this to 0, so a nonzero deathTime means the player died and has not yet
      // respawned.
      if ((data = this.plugin.getPlayerData(player = event.getEntity())) != null) {
         data.deathTime = System.currentTimeMillis();
      }
   }
@EventHandler
   public final void onPlayerRespawn(PlayerRespawnEvent event) {
      PlayerData data;
      if ((data = this.plugin.getPlayerData(event.getPlayer())) != null) {
         data.deathTime = 0L;
      }
   }

   // -----------------------------------------------------------------------
    // Item switch
    // -----------------------------------------------------------------------
   @EventHandler
   public final void onItemSwitch(PlayerItemHeldEvent event) {
      // Records the time of the most recent hotbar slot change.
      this.plugin.getPlayerData(event.getPlayer()).lastItemSwitch = System.currentTimeMillis();
   }

   // -----------------------------------------------------------------------
    // Arm swing tracking
    // -----------------------------------------------------------------------
   @EventHandler
   public final void onSwing(PlayerAnimationEvent event) {
      // Only arm swings count; creative players and players without data are skipped.
      if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
         return;
      } else {
         Player player;
         if ((player = event.getPlayer()).getGameMode() == GameMode.CREATIVE) {
            return;
         } else {
            PlayerData data;
            if ((data = this.plugin.getPlayerData(player)) == null) {
               return;
            } else {
               long now = System.currentTimeMillis();
               // lastSwing is always updated, while lastKillAuraSwing is stamped only when the
               // killaura check is enabled, so it can lag behind lastSwing.
               data.lastSwing = now;
               if (this.plugin.isCheckEnabled("combat", "killaura")) {
                  data.lastKillAuraSwing = now;
               }
            }
         }
      }
   }

}
