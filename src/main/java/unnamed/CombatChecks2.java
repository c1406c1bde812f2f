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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Bee;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Vex;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class CombatChecks2 implements Listener {

   /**
    * Immutable peer statistics: mean and standard deviation of |skewness|, then of |kurtosis|,
    * plus the number of peers, all fixed at construction.
    */
   static final class PeerStats {
      final double skewMean;
      final double skewSd;
      final double kurtosisMean;
      final double kurtosisSd;
      final int count;

      PeerStats(double skewMean, double skewSd, double kurtosisMean, double kurtosisSd, int count) {
         this.skewMean = skewMean;
         this.skewSd = skewSd;
         this.kurtosisMean = kurtosisMean;
         this.kurtosisSd = kurtosisSd;
         this.count = count;
      }
   }

    // ── Instances ─────────────────────────────────────────────────────────────
   private final Main plugin;
   private final MovementListener movementListener;
      private final KolmogorovSmirnovCheck ksCheck;
      private final RotationEntropyCheck rotationEntropyCheck;
      private final BlockTracker alertBuffer;
      private final CrystalAuraCheck crystalAura;

        // ── Constants ─────────────────────────────────────────────────────────────
   private static final long BURST_WINDOW_MS = 500L;
    private static final int MAX_SAMPLES = 6;
    private static final double MAX_REACH = 16.0;
    private static final double ANGLE_THRESHOLD = 0.18;
    private static final double BASE_REACH_MARGIN = 0.14;
    private static final double FLY_SPEED = 0.2;
   private static final double AIM_ML_FLOOR = 0.12;
    private static final int  MAX_CRYSTALS_IN_WINDOW = 6;

   /**
    * Stores the plugin and registry and creates one instance of each of the four helper types;
    * all later work goes through plugin for settings, player data and flagging.
    */
   public CombatChecks2(Main plugin, MovementListener movementListener) {
      this.plugin = plugin;
      this.movementListener = movementListener;
      this.ksCheck = new KolmogorovSmirnovCheck();
      this.rotationEntropyCheck = new RotationEntropyCheck();
      this.alertBuffer = new BlockTracker();
      this.crystalAura = new CrystalAuraCheck(plugin);
   }

       // -----------------------------------------------------------------------
    // Block break - FastBreak, BreakDelay, Nuker
    // -----------------------------------------------------------------------
@EventHandler
   public final void onBreak(BlockBreakEvent event) {
      // Nothing is checked or recorded when the plugin is disabled or fastbreak is off, so the
      // reach map, lastBreakTime and Nuker directions also depend on the fastbreak setting.
      if (!this.plugin.checksEnabled) {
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
                  data.recentBlockChanges.put(key, System.currentTimeMillis());
               }

               // lastBreak must be captured here, before lastBreakTime is overwritten below; now
               // serves both the elapsed time and the Nuker time delta.
               long now = System.currentTimeMillis();
               long lastBreak = data.lastBreakTime;

               ItemStack itemInMainHand = player.getInventory().getItemInMainHand();
               Block brokenBlock = event.getBlock();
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
                        enchantLevel = itemInMainHand.getEnchantments().get(enchantment);
                        break;
                     }
                  }
                  String toolName = itemInMainHand.getType().name();
                  String blockName = brokenBlock.getType().name();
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
                     speed = toolTierSpeed(toolName);
                  } else if (toolName.contains("AXE")) {
                     correctTool = !(!blockName.contains("LOG") && !blockName.contains("WOOD") && !blockName.contains("PLANKS") && !blockName.contains("FENCE")
                        && !blockName.contains("STAIRS") && !blockName.contains("CHEST") && !blockName.contains("SIGN")
                        && !blockName.contains("DOOR") && !blockName.contains("GATE"));
                     speed = toolTierSpeed(toolName);
                  } else if (toolName.contains("SHOVEL")) {
                     correctTool = !(!blockName.contains("DIRT") && !blockName.contains("GRASS") && !blockName.contains("SAND") && !blockName.contains("GRAVEL")
                        && !blockName.contains("CLAY") && !blockName.contains("SNOW") && !blockName.contains("SOUL"));
                     speed = toolTierSpeed(toolName);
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
                     // Penalties are kept oldest first, at most 20.
                     data.breakPenalties.addLast(durationPenalty);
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
                     // The newest direction sits at the front and at most ten are kept, the number
                     // the spread test below needs.
                     while (data.breakDirections.size() > 10) {
                        data.breakDirections.removeLast();
                     }
                     List<Vector> directions;
                     if ((directions = new ArrayList<>(data.breakDirections)).size() < 10) {
                        return;
                     } else {
                        int sharpTurns = 0;
                        // Every unordered pair is compared once, so n directions give n(n-1)/2
                        // pairs.
                        for (int i = 0; i < directions.size() - 1; i++) {
                           for (int j = i + 1; j < directions.size(); j++) {
                              double dot = directions.get(i).dot(directions.get(j));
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
            } else if (!this.plugin.checksEnabled) {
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
      long pingHalf = Math.min((ping = data.getPing()) / 2, 40);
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
      ArrayDeque<Long> clicks;
      if ((clicks = data.armorClickDelays).size() < 4) {
         return;
      } else {
         ArrayList<Long> dlist;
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
      // Respawn resets this to 0, so a nonzero lastDeathTime means the player died and has not yet
      // respawned.
      if ((data = this.plugin.getPlayerData(player = event.getEntity())) != null) {
         data.lastDeathTime = System.currentTimeMillis();
      }
   }
@EventHandler
   public final void onPlayerRespawn(PlayerRespawnEvent event) {
      PlayerData data;
      if ((data = this.plugin.getPlayerData(event.getPlayer())) != null) {
         data.lastDeathTime = 0L;
      }
   }

   // -----------------------------------------------------------------------
    // Item switch
    // -----------------------------------------------------------------------
   @EventHandler
   public final void onItemSwitch(PlayerItemHeldEvent event) {
      // Records the time of the most recent hotbar slot change.
      this.plugin.getPlayerData(event.getPlayer()).lastSlotChangeTime = System.currentTimeMillis();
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
               data.lastSwingTime = now;
            }
         }
      }
   }


/*
 * Listens for entity-damage events and runs a chain of anti-cheat heuristics against a player who
 * lands a direct melee hit. onAttack drops events when the plugin is off, the attacker is not a
 * player, the player is in creative, the cause is not ENTITY_ATTACK, or the player has no
 * PlayerData. It then runs config-gated sections in a fixed order. Most follow one pattern: add
 * weight to a named violation score, compare it with a limit, flag through plugin, then subtract.
 * PlayerData is the shared state: sections append rotation, location and hit samples that later
 * sections read. The bookkeeping at the end runs after every check, so checks see those fields as
 * they stood before this attack.
 */

    // ═══════════════════════════════════════════════════════════════════════
    //  Unified combat handler – single entry point
    // ═══════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGHEST)
    public final void onAttack(EntityDamageByEntityEvent event) {
        // With the anti-cheat disabled, nothing is checked and no combat state is updated for this
        // hit.
        if (!plugin.checksEnabled) return;
        Entity damagerRaw = event.getDamager();
        // The pattern variable binds the attacker as a Player; projectiles and non-player damagers
        // return here.
        if (!(damagerRaw instanceof Player player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;

        // Only direct melee attacks are checked.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;

        Entity target      = event.getEntity();
        PlayerData data    = plugin.getPlayerData(player);
        // Without PlayerData none of the histories exist, so the whole hit is ignored rather than
        // checked against empty state.
        if (data == null) return;

        // Only player targets count here; the first three sections and the aim-ML call at the end
        // run only when this is true.
        boolean isDamaging = target instanceof Player;          // hitting a player target
        long time          = System.currentTimeMillis();

        // Refreshed before any section reads combat state, so every check sees values that are
        // current for this hit.
        data.updateCombatState();

// -------------------------
//            // 1. MULTI-AURA: rapid target switch and multi-target window (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            List<Entity> recentTargets = data.getRecentTargets();

            if (!recentTargets.isEmpty()) {
                // Index 0 of the recent-target list is compared with the current target; a
                // different entity id is what marks a switch.
                Entity lastEntity = recentTargets.get(0);
                if (lastEntity != null && lastEntity.getEntityId() != target.getEntityId()) {
                    // Milliseconds since the stored last-hit time; only switches within 120 ms go
                    // on to the angle and window tests.
                    long dt = time - data.getLastHitTime();
                    if (dt <= 120) {
                        // Head rotation required to re-acquire the new target.
                        Vector eye  = player.getEyeLocation().toVector();
                        Vector toLast = lastEntity.getLocation().toVector().subtract(eye);
                        Vector toCurr = target.getLocation().toVector().subtract(eye);
                        // Skips the angle when either target sits almost on the eye point, because
                        // normalizing a near-zero vector gives NaN components.
                        if (toLast.lengthSquared() >= 1e-6 && toCurr.lengthSquared() >= 1e-6) {
                            // Rounding can push the dot product just past ±1, where acos returns
                            // NaN, so it is clamped first. The result is the turn, in degrees,
                            // between the two targets as seen from the eye.
                            double angle = Math.toDegrees(Math.acos(
                                clamp(toLast.normalize().dot(toCurr.normalize()), -1, 1)));
                            // A turn of more than 85° in under 70 ms adds weight to both MultiAura
                            // and KillauraSoft. MultiAura flags once it exceeds 4.0, which takes
                            // two such switches (2.2 + 2.2 = 4.4), and then drops by 2.0.
                            if (angle > 85 && dt < 70 && !data.isExempt() && !data.isGliding()) {
                                data.addViolation("MultiAura", 2.2);
                                data.addViolation("KillauraSoft", 1.2);
                                if (data.getViolation("MultiAura") > 4.0) {
                                    plugin.flag(player, "MultiAura",
                                        String.format("rapid-switch (%.1fdeg in %dms)", angle, dt), event);
                                    data.reduceViolation("MultiAura", 2.0);
                                }
                            }

                            // Reached only on a rapid switch with a usable angle, so the
                            // multi-target window below counts only hits recorded along this path.
                            data.recordHit(target.getEntityId(), time);

                            // Unique targets hit within the last 500 ms.
                            long window = 500L;
                            long cutoff = time - window;
                            // Counts map entries whose stored hit time lies inside the last 500
                            // ms. Because recordHit stores by entity id, repeated hits on one
                            // target count once.
                            int uniqueTargetsInWindow = (int) data.recentHitTimes.entrySet().stream()
                                    .filter(e -> e.getValue() >= cutoff).count();

                            List<Long> clickTimes = data.getHitIntervals();
                            // CPS is 1000 over the mean hit interval. For example, intervals of
                            // 100, 120 and 110 ms average 110 ms, giving about 9.1 CPS, which
                            // passes the > 8 test. An empty list gives 0.
                            double cps = clickTimes.isEmpty() ? 0 : 1000.0 / clickTimes.stream()
                                    .mapToLong(Long::longValue).average().orElse(1000);

                            // Three or more targets in 500 ms at over 8 CPS adds 3.0 per hit, so
                            // the third such hit (9.0 > 8.0) flags and subtracts 4.0. Any other
                            // outcome lets the score decay by 0.5.
                            if (uniqueTargetsInWindow >= 3 && cps > 8 && !data.isExempt() && !data.isGliding()) {
                                data.addViolation("MultiAuraWindow", 3.0);
                                if (data.getViolation("MultiAuraWindow") > 8.0) {
                                    plugin.flag(player, "MultiAura",
                                            String.format("multi-target (%d unique in 500ms cps=%.1f)", uniqueTargetsInWindow, cps), event);
                                    data.reduceViolation("MultiAuraWindow", 4.0);
                                }
                            } else {
                                data.decayViolation("MultiAuraWindow", 0.5);
                            }
                        }
                    }
                }
            }
        }

// -------------------------
//            // 2. KILL AURA: attack-during-death (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            // A zero lastDeathTime means no death has been recorded. Otherwise, hits within 3000
            // ms of it raise Killaura by 1.0 each, and the hit that finds the score already at 8.0
            // or more is flagged instead. The Killaura score is shared by many later sections, so
            // its level here depends on them too.
            if (data.lastDeathTime != 0 && System.currentTimeMillis() - data.lastDeathTime < 3000) {
                if (data.getViolation("Killaura") >= 8.0) {
                    plugin.flag(player, "Killaura", "attack-while-dead (timeSinceDeath=" + (data.lastDeathTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - data.lastDeathTime) + "ms)", event);
                    data.reduceViolation("Killaura", 4.0);
                } else {
                    data.addViolation("Killaura", 1.0);
                }
            }
        }

// -------------------------
//            // 3. KILL AURA: post-teleport attack (VL-based)
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura") && isDamaging) {
            // Runs only when hasRecentTeleport() reports false; the elapsed time since
            // lastTeleportTime is then measured directly, and hits under 500 ms after it still
            // count.
            if (!data.hasRecentTeleport()) {
                // 0L = never teleported.
                long lastTp = data.lastTeleportTime;
                // The -1 sentinel keeps players who never teleported out of the 0–500 ms test
                // below.
                long timeSinceTp = lastTp == 0L ? -1L
                                        : System.currentTimeMillis() - lastTp;
                if (timeSinceTp >= 0 && timeSinceTp < 500L) {
                    data.addViolation("PostTeleportAttack", 2.0);
                    // At 2.0 per hit, the third qualifying hit reaches 6.0 and flags, then the
                    // score drops by 3.0. Hits outside the window decay it by 0.5.
                    if (data.getViolation("PostTeleportAttack") >= 6.0) {
                        plugin.flag(player, "PostTeleportAttack",
                                "attack-immediately-after-teleport (time=" + timeSinceTp + "ms)", event);
                        data.reduceViolation("PostTeleportAttack", 3.0);
                    }
                } else {
                    data.decayViolation("PostTeleportAttack", 0.5);
                }
            }
        }

// -------------------------
//            KILLAURA (advanced)
//            Covers: ray-trace, reach, through-wall, no-swing, FOV and precision checks.
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            long now = System.currentTimeMillis();
            // This window, in milliseconds, scales many margins below. Larger windows decay the
            // shared Killaura score slightly before any check adds to it.
            int hitWindow = data.getHitWindowMs();

            if (hitWindow > 400) {
                data.decayViolation("Killaura", 0.1);
            }

            boolean isGliding = data.isGliding();

            Location eye = player.getEyeLocation();
            Vector eyePos = eye.toVector();
            Vector look = eye.getDirection();

            // Recent target positions to ray-trace against.
            List<Location> historyLocs = new ArrayList<>();
            PlayerData targetData = null;
            // Non-player targets use positions the attacker's data keeps per entity id. Player
            // targets use their own recorded locations over the same window. The current location
            // is always appended, so the ray-trace loop has at least one box.
            if (!(target instanceof Player)) {
                List<PositionSnapshot> trace = data.getPositionHistory(target.getEntityId());
                for (PositionSnapshot r : trace) historyLocs.add(r.toLocation(target.getWorld()));
            } else {
                targetData = plugin.getPlayerData((Player) target);
                if (targetData != null) {
                    historyLocs.addAll(targetData.getRecentLocations(hitWindow));
                }
            }
            historyLocs.add(target.getLocation());

            // Hitbox margin: latency, jitter and sprint allowances.
            double dist = player.getEyeLocation().distance(target.getLocation());

            // Hitbox growth for the look ray-trace. For example, a 250 ms window gives 0.10, 50 ms
            // latency gives 0.20 capped to 0.12, and sprinting gives 0.25. The total is 0.10 +
            // 0.14 + 0.12 + 0.25 = 0.61, and at 2.0 blocks the close-range step below adds 0.06,
            // making 0.67.
            double dynamicMargin = Math.min(hitWindow / 2500.0, 0.20);
            double jitterBuffer  = Math.min(data.getLatencyEstimate() / 250.0, 0.12);
            double motionFactor  = data.isSprinting() ? 0.25 : 0.15;

            // Fixed, looser margin while gliding.
            double threshold = isGliding ? 0.55 : (dynamicMargin + BASE_REACH_MARGIN + jitterBuffer + motionFactor);

            // Extra margin at close range.
            if (dist < 1.4) {
                threshold += isGliding ? 0.25 : 0.20;
            } else if (dist < 2.5) {
                threshold += isGliding ? 0.10 : 0.06;
            }

            // NPC (Citizens) detection via metadata, scoreboard tags or class name.
            boolean isNpc = (target instanceof Player) && (
                    target.hasMetadata("NPC") || target.hasMetadata("CitizensNPC") ||
                    target.getScoreboardTags().stream().anyMatch(t -> {
                        String lt = t.toLowerCase(Locale.ROOT);
                        return lt.contains("npc") || lt.contains("citizens");
                    }) || target.getClass().getName().toLowerCase(Locale.ROOT).contains("citizens") ||
                    target.getClass().getName().toLowerCase(Locale.ROOT).contains("npc"));

            // Tighter margin for NPCs.
            if (isNpc && !isGliding) {
                // Math.min caps the margin at 0.08 for NPCs, so a real player on foot never gets a
                // smaller margin than an NPC.
                threshold = Math.min(threshold, 0.08);
            }

            boolean hitFound = false;

            // Aim offset relative to the target centre; feeds histories and detectors.
            {
                Location eyeLoc = player.getEyeLocation();
                // Aims at the vertical middle of the target (feet plus half its height), measured
                // from the attacker's eye.
                Vector toTgt = target.getLocation().clone()
                        .add(0, target.getHeight() / 2.0, 0)
                        .toVector().subtract(eyeLoc.toVector());
                if (toTgt.lengthSquared() >= 1e-6) {
                    // atan2(-x, z) follows the Minecraft yaw convention, where yaw 0 faces +Z.
                    // Pitch uses -y, so looking down is positive. A target straight ahead along +Z
                    // at eye height gives yaw 0 and pitch 0.
                    float exactYaw   = (float) Math.toDegrees(Math.atan2(-toTgt.getX(), toTgt.getZ()));
                    float exactPitch = (float) Math.toDegrees(Math.atan2(-toTgt.getY(),
                            Math.sqrt(toTgt.getX() * toTgt.getX() + toTgt.getZ() * toTgt.getZ())));

                    float realYaw   = player.getLocation().getYaw();
                    float realPitch = player.getLocation().getPitch();

                    // Only the yaw difference goes through normalizeYaw, because yaw wraps around
                    // at ±180° while pitch stays within ±90°.
                    double dYaw   = Math.abs(normalizeYaw(realYaw - exactYaw));
                    double dPitch = Math.abs(realPitch - exactPitch);

                    // Both deques keep the newest offset first and trim from the tail, holding at
                    // most 14 entries each.
                    data.yawOffsets.addFirst(Math.abs(dYaw));
                    while (data.yawOffsets.size() > 14) data.yawOffsets.removeLast();
                    data.pitchOffsets.addFirst(Math.abs(dPitch));
                    while (data.pitchOffsets.size() > 14) data.pitchOffsets.removeLast();

                    if (plugin.baselineManager != null) {
                        BehaviorBaselineManager pt = plugin.baselineManager;
                        BehaviorBaselineManager.SessionSamples rs = pt.sessions.get(player.getUniqueId());
                        if (rs != null) {
                            // Values are rounded to float precision before storing. Once over 100
                            // entries, index 0 is removed from both lists together so yaw and
                            // pitch samples stay paired.
                            rs.yawSamples.add((double)(float)dYaw);
                            rs.pitchSamples.add((double)(float)dPitch);
                            if (rs.yawSamples.size() > 100) {
                                rs.yawSamples.remove(0);
                                rs.pitchSamples.remove(0);
                            }
                        }
                        // Maps the combined offset to a 0–1 score. For example, 10° of yaw and 8°
                        // of pitch give 1 − 18/180 = 0.9. Offsets totalling 180° or more give 0.
                        double alignmentScore = Math.max(0, 1.0 - ((dYaw + dPitch) / 180.0));
                        plugin.baselineManager.recordAccuracy(player, alignmentScore);
                    }

                    plugin.getStatisticalDetector().recordSample(player, "yaw_offset", dYaw);
                    plugin.getStatisticalDetector().recordSample(player, "pitch_offset", dPitch);
                    // The CPS sample is read here, before clickTracker.reset() further down clears
                    // the tracker.
                    plugin.getStatisticalDetector().recordSample(player, "cps", data.clickTracker.cps);

                    rotationEntropyCheck.handle(player, data, null);
                }
            }

            double minDist = Double.MAX_VALUE;
            // The same window-based allowance as elsewhere. For example, a 1100 ms window gives
            // 0.5, capped to 0.25.
            double refMad = Math.min(data.getHitWindowMs() / 2200.0, 0.25);

            // 1. Tick-based reach against the target's recent hitboxes.
            List<Location> hitboxHistory = data.getRecentLocations(data.getHitWindowMs());
            // Distances are measured from the first entry of the attacker's own recent locations
            // when there is one; otherwise the current eye position is used.
            Vector rayOrigin = hitboxHistory.isEmpty() ? player.getEyeLocation().toVector() : hitboxHistory.get(0).toVector();

            if (targetData != null) {
                List<Location> targetHistory = targetData.getRecentLocations(data.getHitWindowMs());
                if (!targetHistory.isEmpty()) {
                    for (Location loc : targetHistory) {
                        // Keeps the smallest distance over all of the target's recorded hitboxes,
                        // so the position most favourable to the attacker decides.
                        double d = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, loc));
                        if (d < minDist) minDist = d;
                    }
                } else {
                    minDist = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
                }
            } else {
                minDist = MovementSimulator.distanceToBox(rayOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
            }

            // This path needs both a box distance over 3.15 plus refMad and a raw eye distance
            // over 3.8. It then adds 1.0 per hit, flags at 15.0 and subtracts 7.0.
            if (minDist > (3.15 + refMad) && !data.isGliding() && !data.isExempt()) {
                if (!isGliding && dist > 3.8) {
                    data.addViolation("Killaura", 1.0);
                    if (data.getViolation("Killaura") >= 15.0) {
                        plugin.flag(player, "Killaura", "tick-based reach violation", event);
                        data.reduceViolation("Killaura", 7.0);
                    }
                }
            }

            // 2. Simulated reach with latency compensation.
            double accurateReach = MovementSimulator.getReachDistance(player, target, data, targetData);
            // The base of 3.1 plus a window allowance capped at 0.25 is added to
            // MovementSimulator's speed term. A streak over 15 then adds 0.08, exempt players get
            // 0.08 and sprinting adds 0.25.
            double allowedReach = MovementSimulator.getAllowedSpeed(data) + 3.1 + Math.min(hitWindow / 2200.0, 0.25);

            // Streak-based allowance.
            double streak = data.getStreakCount();
            if (streak > 15) allowedReach += 0.08;
            else if (streak > 10) allowedReach += 0.04;

            if (data.isExempt()) {
                allowedReach += 0.08;
            }
            if (data.isSprinting()) {
                allowedReach += 0.25;
            }

            double actualDist = player.getEyeLocation().distance(target.getLocation());
            // Above 5.0 the flag fires on this single hit regardless of the accumulated score. The
            // 8.0 added is then outweighed by the 10.0 removed.
            if (accurateReach > 5.0) {
                data.addViolation("Killaura", 8.0);
                plugin.flag(player, "Killaura", String.format("BLATANT reach %.2f > 5.0", accurateReach), event);
                data.reduceViolation("Killaura", 10.0);
            }

            // Hard reach limit on the raw eye distance.
            if (actualDist > 5.2 && !isGliding) {
                data.addViolation("Killaura", 8.0);
                plugin.flag(player, "Killaura", String.format("blatant reach %.2f > 5.2", actualDist), event);
                data.reduceViolation("Killaura", 10.0);
                if (plugin.cancelEvents) event.setCancelled(true);
            }

            if (accurateReach > allowedReach && !isGliding) {
                // The weight grows with the excess. For example, a simulated reach of 3.90 against
                // an allowed 3.60 adds 1 + 0.30 × 3 = 1.9.
                data.addViolation("Killaura", 1.0 + (accurateReach - allowedReach) * 3.0);
                if (data.getViolation("Killaura") >= 18.0) {
                    plugin.flag(player, "Killaura", String.format("simulated reach %.2f > %.2f", accurateReach, allowedReach), event);
                    data.reduceViolation("Killaura", 9.0);
                    // Cancellation here also needs the simulated reach above 3.6, so a flag raised
                    // for smaller excesses never cancels the hit.
                    if (plugin.cancelEvents && accurateReach > 3.6) event.setCancelled(true);
                }
            }

            // Through-the-wall check.
            if (plugin.isCheckEnabled("combat", "killaura") && !isGliding) {
                Location vLoc = target.getLocation();
                // The line test runs only when the eye and the target share a world object. A zero
                // distance gives zero steps and leaves the target reachable.
                if (eye.getWorld() == vLoc.getWorld()) {
                    Vector start = eye.toVector();
                    Vector end = vLoc.toVector();
                    Vector dir = end.clone().subtract(start).normalize();
                    double maxDist = eye.distance(vLoc);
                    boolean reachable = true;

                    // Step along the line and look for solid blocks.
                    int steps = (int) Math.ceil(maxDist * 2.0); // Sample every 0.5 blocks
                    for (int i = 0; i < steps; i++) {
                        Vector pos = start.clone().add(dir.clone().multiply(maxDist * ((double) i / steps)));
                        Location testLoc = new Location(eye.getWorld(), pos.getX(), pos.getY(), pos.getZ());
                        Block b = testLoc.getBlock();
                        Material type = b.getType();

                        if (b.getType().isSolid()) {
                            // Leaves, glass and trapdoors do not block the line.
                            if (!type.name().contains("LEAVES") && !type.name().contains("GLASS") && !type.name().contains("TRAPDOOR")) {
                                reachable = false;
                                break;
                            }
                        }
                    }

                    if (!reachable) {
                        data.addViolation("Killaura", 1.0);
                        if (data.getViolation("Killaura") >= 15.0) {
                            plugin.flag(player, "Killaura", "attack-through-wall", event);
                            data.reduceViolation("Killaura", 7.0);
                        }
                    }
                }
            }

            // Ray-trace the look direction against each recorded target hitbox.
            for (Location hloc : historyLocs) {
                // Players use a fixed 0.6 × 1.8 box. Other entities take the width and height of
                // their current bounding box, applied at each historical position.
                double ewidth = 0.6, eheight = 1.8;
                if (!(target instanceof Player)) {
                    BoundingBox bb = target.getBoundingBox();
                    ewidth = bb.getWidthX();
                    eheight = bb.getHeight();
                }

                // The box rises from the recorded feet position and is centred on it horizontally,
                // then grows by the threshold on every side.
                BoundingBox checkBox = new BoundingBox(
                        hloc.getX() - ewidth / 2, hloc.getY(), hloc.getZ() - ewidth / 2,
                        hloc.getX() + ewidth / 2, hloc.getY() + eheight, hloc.getZ() + ewidth / 2
                );

                checkBox = checkBox.expand(threshold);

                // The look ray is traced up to 7.5 blocks. The first box it hits ends the loop, so
                // one matching historical position is enough.
                if (checkBox.rayTrace(eyePos, look, 7.5) != null) {
                    hitFound = true;
                    break;
                }
            }

            data.getTrustLevel();

            // Thresholds scale with the target's hitbox.
            double targetHitboxWidth = getHitboxWidth(target);

            if (!hitFound) {
                double hitInc = isGliding ? 0.05 : 0.08;
                double vLimit = isGliding ? 70.0 : 100.0;
                // The limit scales with the target's hitbox width. For example, a non-gliding
                // limit of 100 becomes 60 for a width of 0.6.
                vLimit *= targetHitboxWidth;

                // Weight is added only when the window is under 120 ms, but the limit test below
                // runs either way.
                if (hitWindow < 120) {
                    flagKillaura(data, "ray-miss", hitInc, now);
                }
                if (data.getViolation("Killaura") >= vLimit) {
                    plugin.flag(player, "Killaura", "ray-miss (" + hitWindow + "ms)", event);
                    data.reduceViolation("Killaura", 35.0);
                }
            } else {
                data.decayViolation("Killaura", 3.0);
                alertBuffer.reset(player, "Killaura");
            }

            // Attack without a recent swing.
            long lastSwing = now - data.getLastSwingTime();

            long maxCompensation = 2000 + Math.min(hitWindow, 800);
            long latencyBonus = (long) Math.min(data.getLatencyEstimate(), 200.0);
            // For example, a 300 ms window and 120 ms latency give 2000 + 300 + 120 = 2420 ms of
            // grace. The window part is capped at 800 and the latency part at 200.
            long gracePeriod = maxCompensation + latencyBonus;

            boolean hasSwungRecently = lastSwing <= gracePeriod;

            boolean legitAction = (now - data.getLastUseTime() <= 2000L) || isGliding || hitWindow >= 180;

            // A swing time up to 150 ms ahead of now is tolerated. Otherwise a recent swing, a use
            // within 2 s, gliding or a window of 180 ms or more counts as a normal attack.
            if (lastSwing >= -150 && (hasSwungRecently || legitAction)) {
                data.decayViolation("Killaura", 1.0);
            } else {
                flagKillaura(data, "no-swing", 0.3, now);
                if (data.getViolation("Killaura") >= 50.0) {
                     plugin.flag(player, "Killaura", "no-swing (" + lastSwing + "ms)", event);
                     data.reduceViolation("Killaura", 25.0);
                }
            }

            // ── KILL AURA B/C: FOV (Field of View) ──
            List<Float> yawHistory = data.getYawHistory();

            // At least three yaw entries are needed, because indices 0–2 are read below and index
            // 3 when it exists.
            if (yawHistory.size() >= 3) {
                data.getPitchHistory();
                data.getTrustLevel();
                double fovScale = getHitboxWidth(target);
                int fovWindow = data.getHitWindowMs();

                Vector targetDir = target.getLocation().clone().add(0, target.getHeight() / 2.0, 0).toVector()
                        .subtract(player.getEyeLocation().toVector()).normalize();
                Vector playerLook = player.getLocation().getDirection().normalize();
                // The cosine of the angle between the look direction and the target's centre: 1
                // dead on, 0 at 90°, −1 directly behind.
                double dot = playerLook.dot(targetDir);

                double minDotAllowed = 0.05;

                // Wider allowance at close range.
                double distValue = player.getEyeLocation().toVector().distance(target.getLocation().toVector());
                // The closer the target, the further off-axis a hit may be. For example, at 2.0
                // blocks the limit is −0.25, and a Spider subtracts a further 0.25, giving −0.5
                // before scaling.
                if (distValue < 1.5) minDotAllowed = -0.6;
                else if (distValue < 2.5) minDotAllowed = -0.25;
                else if (distValue < 4.0) minDotAllowed = -0.05;

                if (target instanceof Enderman || target instanceof Shulker || target instanceof Vex) {
                    minDotAllowed -= 0.3;
                } else if (target instanceof Phantom || target instanceof Ghast || target instanceof Vex || target instanceof Bee || target instanceof Parrot || target instanceof Bat) {
                    minDotAllowed -= 0.3;
                }
                if (target instanceof Spider || target instanceof CaveSpider || target instanceof Silverfish || target instanceof Enderman || target instanceof Creeper) {
                    minDotAllowed -= 0.25;
                }

                // Scaling by hitbox width moves a negative limit toward zero for narrow targets.
                // For example, −0.5 × 0.6 = −0.3.
                minDotAllowed *= fovScale;

                // Only short windows are judged. A dot below −0.5 adds 0.2 and other misses add
                // 0.08.
                if (dot < minDotAllowed && !data.isExempt() && fovWindow < 150) {
                    flagKillaura(data, "fov-out-of-fov", dot < -0.5 ? 0.2 : 0.08, now);
                    if (data.getViolation("Killaura") >= fovScale * 120.0) {
                        plugin.flag(player, "Killaura", String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distValue), event);
                        data.reduceViolation("Killaura", 60.0);
                    }
                }

                // Attack while looking more than 90 degrees away from the target.
                double angleDiff = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
                if (angleDiff > 90.0 && !data.isExempt() && fovWindow < 150) {
                    flagKillaura(data, "fov-silent-swing", 1.5, now);
                    if (data.getViolation("Killaura") >= 25.0) {
                        plugin.flag(player, "Killaura", String.format("silent-swing (angle=%.1f)", angleDiff), event);
                        data.reduceViolation("Killaura", 12.0);
                    }
                }

                // Sustained wide-angle hits at range.
                if (dot < 0.35 && !data.isExempt() && distValue > 4.2 && fovWindow < 150) {
                    // Counts consecutive qualifying hits. Any hit that fails the test, including
                    // exempt or close ones, resets the count to zero.
                    data.wideAngleCount++;

                    int wideAngleLimit = 35;
                    boolean isHostileMob = target instanceof Creature ||
                                         target instanceof Monster ||
                                         target instanceof Animals ||
                                         target instanceof WaterMob ||
                                         target instanceof Ambient ||
                                         target instanceof Flying;

                    // The limit is 35 hits. Animals, water mobs and ambient mobs get 50. Other
                    // listed categories get 50 only when moving slower than 0.15 per tick.
                    if (isHostileMob) {
                        if (target instanceof Animals || target instanceof WaterMob || target instanceof Ambient) {
                            wideAngleLimit += 15;
                        } else if (target instanceof LivingEntity) {
                             // Slow-moving mobs get extra allowance.
                             if (((LivingEntity)target).getVelocity().length() < 0.15) {
                                wideAngleLimit += 15;
                             }
                        }
                    }

                    if (data.wideAngleCount >= wideAngleLimit) {
                        flagKillaura(data, "fov-wide-angle", 0.15, now);
                        if (data.getViolation("Killaura") >= fovScale * 85.0) {
                            plugin.flag(player, "Killaura", String.format("wide-angle (dot=%.3f)", dot), event);
                            data.reduceViolation("Killaura", 42.0);
                        }
                    }
                } else {
                     data.wideAngleCount = 0;
                }

                // Behind-attack and snap-and-revert from the yaw history.
                if (yawHistory.size() >= 3) {
                    double dx = target.getLocation().getX() - player.getLocation().getX();
                    double dz = target.getLocation().getZ() - player.getLocation().getZ();
                    // Holds the plain horizontal distance (the square root is taken), and
                    // targetYaw uses the same yaw convention as the aim-offset block.
                    double horizontalDist = Math.sqrt(dx * dx + dz * dz);
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

                    float hist1 = yawHistory.get(2);
                    float hist2 = yawHistory.size() >= 4 ? yawHistory.get(3) : yawHistory.get(2);
                    // Entries 2 and 3 (or 2 twice) are compared with the current direction to the
                    // target. The smaller offset must exceed 178°, so both older yaws faced almost
                    // straight away from it.
                    float yawDiff1 = Math.min(Math.abs(normalizeYaw(hist1 - targetYaw)), Math.abs(normalizeYaw(hist2 - targetYaw)));

                    if (horizontalDist >= 2.5 && yawDiff1 > 178.0f && !data.isExempt() && fovWindow < 150) {
                        flagKillaura(data, "fov-behind-attack", yawDiff1 > 179.0f ? 1.0 : 0.5, now);
                        if (data.getViolation("Killaura") >= 50.0) {
                            plugin.flag(player, "Killaura", String.format("behind-attack (hist-diff=%.1f)", yawDiff1), event);
                            data.reduceViolation("Killaura", 20.0);
                        }
                    }

                    // Two large, nearly equal consecutive yaw changes.
                    float lastD = Math.abs(normalizeYaw(yawHistory.get(0) - yawHistory.get(1)));
                    float prevD = Math.abs(normalizeYaw(yawHistory.get(1) - yawHistory.get(2)));
                    // Both steps must exceed 25° and differ by under 1°. For example, turns of
                    // 30.0° and 30.5° pass when the target is over 3.5 blocks away.
                    if (lastD > 25.0f && prevD > 25.0f && Math.abs(lastD - prevD) < 1.0f && horizontalDist > 3.5 && !data.isExempt() && fovWindow < 150) {
                         flagKillaura(data, "fov-snap-revert", 0.15, now);
                         if (data.getViolation("Killaura") >= 45.0) {
                              plugin.flag(player, "Killaura", String.format("snap-and-revert (d1=%.1f d2=%.1f)", lastD, prevD), event);
                              data.reduceViolation("Killaura", 18.0);
                         }
                    }
                }
            }

            // ── ROTATION ANALYSIS (Precision Suite) ──
            if (data.checkCooldown("combat-killaura-core", now)) {
                // 1. Rotation lock detection.
                List<Float> accuracy = data.getAccuracySamples();
                if (accuracy.size() >= 8) {
                    // Needs eight samples with an almost zero spread from populationStdDevOfFloats,
                    // while the first sample is still above 5.0.
                    if (populationStdDevOfFloats(accuracy) < 0.008 && accuracy.get(0) > 5.0) {
                        flagKillaura(data, "precision-rotation-lock", 2.5, now);
                        if (data.getViolation("Killaura") > 12.0) {
                            if (!alertBuffer.evaluate(player, "Killaura", 2.5, "rotation-lock").suppressed) {
                                plugin.flag(player, "Killaura", "rotation-lock", event);
                            }
                            data.reduceViolation("Killaura", 4.0);
                        }
                    }

                    // 1b. Low interquartile range of the accuracy samples.
                    if (accuracy.size() >= 10 && !isGliding) {
                        List<Float> sorted = new ArrayList<>(accuracy);
                        Collections.sort(sorted);
                        int n = sorted.size();
                        // Quartiles are taken by index on the sorted copy. For example, with 10
                        // samples q1 is element 2 and q3 is element 7.
                        double q1 = sorted.get(n / 4);
                        double q3 = sorted.get(3 * n / 4);
                        double iqr = q3 - q1;

                        if (iqr < 0.08 && q3 > 0.5 && !data.isExempt()) {
                            flagKillaura(data, "precision-low-iqr", 1.5, now);
                            if (data.getViolation("Killaura") > 10.0) {
                                if (!alertBuffer.evaluate(player, "Killaura", 1.5,
                                       String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).suppressed) {
                                    plugin.flag(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                                }
                                data.reduceViolation("Killaura", 3.0);
                            }
                        }
                    }
                }

                // 2. Near-perfect aim at the target centre while the yaw is still moving.
                Vector targetVec = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector().subtract(player.getEyeLocation().toVector()).normalize();
                double dot = player.getLocation().getDirection().normalize().dot(targetVec);
                // A dot above 0.999985 means the look lies within about 0.31° of the centre, while
                // the first two yaw entries still differ by over 3°.
                if (dot > 0.999985 && !data.isExempt() && yawHistory.size() > 1) {
                    if (Math.abs(yawHistory.get(0) - yawHistory.get(1)) > 3.0) {
                         flagKillaura(data, "precision-aim", 1.5, now);
                         if (data.getViolation("Killaura") > 7.5) {
                              plugin.flag(player, "Killaura", String.format("precision-aim (dot=%.6f)", dot), event);
                              data.reduceViolation("Killaura", 4);
                         }
                    }
                }

                // 3. Two near-zero samples right after a large one.
                if (accuracy.size() >= 5) {
                    float a1 = accuracy.get(0);
                    float a2 = accuracy.get(1);
                    float a3 = accuracy.get(2);
                    // The first two samples must be almost zero and the third above 5.0; five
                    // samples are required, although only three are read.
                    if (a1 < 0.001 && a2 < 0.001 && a3 > 5.0) {
                        flagKillaura(data, "precision-robotic-stab", 1.5, now);
                        if (data.getViolation("Killaura") > 7) {
                            plugin.flag(player, "Killaura", "robotic-stabilization", event);
                            data.reduceViolation("Killaura", 3);
                        }
                    }
                }

                // 4. Precise aim at invisible targets without visible armor.
                if (target instanceof LivingEntity) {
                    LivingEntity victim = (LivingEntity) target;
                    if (victim.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                        // A Player wearing any non-air armour piece is excluded. An invisible
                        // non-player living entity always qualifies.
                        boolean isActuallyUnhideable = true;
                        if (victim instanceof Player) {
                            PlayerInventory inv = ((Player)victim).getInventory();
                            if ((inv.getHelmet() != null && inv.getHelmet().getType() != Material.AIR) ||
                                (inv.getChestplate() != null && inv.getChestplate().getType() != Material.AIR) ||
                                (inv.getLeggings() != null && inv.getLeggings().getType() != Material.AIR) ||
                                (inv.getBoots() != null && inv.getBoots().getType() != Material.AIR)) {
                                isActuallyUnhideable = false;
                            }
                        }

                        if (isActuallyUnhideable) {
                            Location eyeNow = player.getEyeLocation();
                            Vector toRot = victim.getLocation().clone().add(0, victim.getHeight() / 2, 0).toVector().subtract(eyeNow.toVector()).normalize();
                            double invisDot = eyeNow.getDirection().normalize().dot(toRot);
                            double invisDist = player.getEyeLocation().distance(victim.getLocation());

                            // A dot above 0.975 puts the look within about 12.8° of the target's
                            // centre, beyond 1.5 blocks. Misses inside this block decay Killaura
                            // by 0.5.
                            if (invisDot > 0.975 && invisDist > 1.5) {
                                flagKillaura(data, "precision-invis-target", 2.0, now);
                                if (data.getViolation("Killaura") >= 8.0) {
                                    plugin.flag(player, "Killaura", String.format("invisible-target (dot=%.4f d=%.1f)", invisDot, invisDist), event);
                                    data.reduceViolation("Killaura", 3);
                                }
                            } else {
                                data.decayViolation("Killaura", 0.5);
                            }
                        }
                    }
                }

                // ── KILL AURA HEURISTICS ──
                checkRapidSwitch(player, data, target, now, event);
                checkDuplicateLook(player, data, event);
                checkPacketOrder(player, data, event);
                checkPatternRepeat(player, data, event);

                // ── Aim-lock: near-zero spread of the last 10 yaw and pitch values ──
                List<Float> yaws = data.getYawHistory();
                List<Float> pitches = data.getPitchHistory();

                // Fifteen entries are required, but only the last ten of each list are measured,
                // through subList views.
                if (yaws.size() >= 15 && pitches.size() >= 15) {
                    double yV = populationStdDevOfFloats(yaws.subList(yaws.size() - 10, yaws.size()));
                    double pV = populationStdDevOfFloats(pitches.subList(pitches.size() - 10, pitches.size()));

                    if (yV < 0.08 && pV < 0.08 && !data.isExempt() && !data.isGliding()) {
                        // Only low-trust players are flagged.
                        double hitTrust = data.getTrustLevel();
                        // Tight aim only adds weight when trust is below 0.5, so higher-trust
                        // players are never scored by this block.
                        if (hitTrust < 0.5) {
                            data.addViolation("Killaura", 2.5);
                            if (data.getViolation("Killaura") >= 15.0) {
                                plugin.flag(player, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yV, pV, hitTrust), event);
                                data.reduceViolation("Killaura", 4.0);
                            }
                        }
                    }
                }

                checkRotationGcd(player, data, event);
                checkRotationAcceleration(player, data, event);
                checkKillauraBehavior(player, data, event);
            }

            // Cleared after the precision suite and before the autoclicker and other gated checks
            // that follow.
            data.clickTracker.reset();

            if (plugin.isCheckEnabled("combat", "autoblock")) {
                checkAutoBlock(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "autoclicker")) {
                checkAutoClicker(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "criticals")) {
                checkInvalidCriticals(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player victim) {
                // The velocity check runs on the victim and the victim's data, not on the
                // attacker.
                PlayerData vData = plugin.getPlayerData(victim); if (vData != null) checkVelocity(victim, vData, event);
            }
            if (plugin.isCheckEnabled("combat", "badpackets")) {
                checkBadPackets(player, data, event);
            }
            if (plugin.isCheckEnabled("combat", "timer")) {
                checkTimer(player, data, event);
            }
            // Uses its own cooldown key, separate from the precision suite's, so the two throttle
            // independently.
            if (data.checkCooldown("combat-killaura-advanced", time)) {
                checkKillauraSoft(player, data, event);
            }
        }

        // AIMASSIST (multi-layer, VL-based)
        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkAimAssistGcd(player, data, event);
            checkAimAssist(player, data, event);
            // Aim offsets are recorded here only when the killaura block above did not already
            // record this hit, and only when this cooldown allows; the rotation and timing
            // analysis run on every gated hit.
            if (!plugin.isCheckEnabled("combat", "killaura") && data.checkCooldown("combat-aimassist-v2", time)) {
                recordAimOffsets(player, data, target);
            }
            plugin.getClientChecker().analyzeRotation(player, data);
            plugin.getClientChecker().analyzeAttackTiming(player, data);
        }

// -------------------------
//            // 6. AUTOCLICKER consistency
// -------------------------
        if (plugin.isCheckEnabled("combat", "autoclicker")) {
            checkClickIntervalStats(player, data, event);
            checkTickQuantized(player, data, event);
        }

// -------------------------
//            // 7. AIMLOCK
// -------------------------
        if (plugin.isCheckEnabled("combat", "aimassist")) {
            checkAimLockHeight(player, data, target);
        }

// -------------------------
//            // 8. AUTOCLICK
// -------------------------
        if (plugin.isCheckEnabled("combat", "autoclick")) {
            checkAttackCooldown(player, data, event);
        }

// -------------------------
//            // 9. KILLAURA – angle analysis
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKillauraAngle(player, data, target, event);
        }

// -------------------------
//            // 10. INVENTORY-WHILE-COMBAT
// -------------------------
        if (plugin.isCheckEnabled("combat", "inventorycombat")) {
            checkInventoryCombat(player, data, event);
        }

// -------------------------
//            // 11. CRITICALS
// -------------------------
        if (plugin.isCheckEnabled("combat", "criticals")) {
            checkCriticals(player, data, event);
        }

// -------------------------
//            // 12. REACH / HITBOX
// -------------------------
        if (plugin.isCheckEnabled("combat", "reach") || plugin.isCheckEnabled("combat", "hitbox")) {
            checkReach(player, data, target, event);
        }

// -------------------------
//            // 13. KILLAURA – keep-sprint
// -------------------------
        if (plugin.isCheckEnabled("combat", "killaura")) {
            checkKeepSprint(player, data, event);
        }

// -------------------------
//            // 14. MULTI-AURA
// -------------------------
        if (plugin.isCheckEnabled("combat", "multiaura")) {
            checkMultiAura(player, data, target, time, event);
        }

// -------------------------
//            // 15. VELOCITY – record the attacker's location and the hit time on the victim
// -------------------------
        if (plugin.isCheckEnabled("combat", "velocity") && target instanceof Player targetPlayer) {
            PlayerData targetData = plugin.getPlayerData(targetPlayer);
            // Stores the attacker's position and the hit time on the victim's data for later
            // knockback checks.
            if (targetData != null) {
                targetData.lastLocation = player.getLocation();
                targetData.setLastInteractTime(time);
            }
        }

// -------------------------
//            // 17. NO-SLOW (movement)
// -------------------------
        if (plugin.isCheckEnabled("movement", "noslow")) {
            checkNoSlow(player, data, event);
        }

// -------------------------
//            // 18. W-TAP
// -------------------------
        checkWTap(player, data, time);

        // Update attack tracking state.
        data.tickCount++;
        // The last interact time is set only when it was still 0, so an existing non-zero value is
        // kept.
        data.setLastInteractTime(data.getLastInteractTime() == 0 ? time : data.getLastInteractTime());
        long lastDamage = data.getLastDamageTime();
        // A damage delay is recorded only once a damage time exists, as the gap between now and
        // that time.
        if (lastDamage != 0) {
            data.recordDamageDelay(time - lastDamage);
        }
        data.updateTimestamp(time);
        // Set after all checks, so any check reading the last target during this event sees the
        // previous one.
        data.setLastTarget(target);

        // Only player targets feed the aim-ML check, and only when killaura or aim assist is
        // enabled.
        if ((plugin.isCheckEnabled("combat", "killaura") || plugin.isCheckEnabled("combat", "aimassist")) && isDamaging) {
            checkAimMl(player, data, event, time);
        }

        // Decay runs after every section has added its weights for this hit.
        applyCombatDecay(data, time);

        if (target instanceof EnderCrystal) {
            checkCrystalTiming(player);
        }

        // Runs on every processed hit with no config gate, after the VL-based post-teleport
        // section near the top.
        checkPostTeleportAttack(player, data, event);
    }

/*
 * Runs Bukkit combat checks that score FastBow and CrystalAura violations in each player's
 * PlayerData and raise alerts through the plugin once a score passes a threshold. A right-click
 * with a bow stores a draw timestamp that the bow-shoot handler later turns into a pull duration.
 * Right-clicking with an end crystal keeps a paired history of the last ten placement times and
 * locations, used to detect crystals packed around nearby players. Arrow launch speed feeds the
 * same FastBow score. After an alert, the score is cut down so that alerts repeat only after
 * further suspicious events.
 */

    // ========================================================================================
    // EVENT HANDLERS
    // ========================================================================================

    @EventHandler
    public final void onBowShoot(EntityShootBowEvent event) {
        // Creative-mode players are exempt from every check in this handler.
        LivingEntity shooter = event.getEntity();
        if (!(shooter instanceof Player player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getPlayerData(player);
        float force = event.getForce();

        // Pull duration since the last tracked bow draw; skipped when no draw was tracked
        long now = System.currentTimeMillis();
        // lastBowDrawMs is set only by onInteract when a bow is right-clicked, so without a
        // tracked draw this is measured from zero.
        long pullDuration = now - data.lastBowDrawMs;
        // Returns early when no draw was tracked or the clock gives a non-positive duration, so
        // such shots neither score nor decay.
        if (pullDuration <= 0 || data.lastBowDrawMs == 0) return;

        long strictMinMs = 1050;

        // Lower floor for players with Haste potions
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int amp = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            strictMinMs = (long) (1050.0 / (1.0 + (amp * 0.2)));
        }

        // If the pull duration is shorter than the threshold at full force, flag FastBow
        if (force >= 1.0 && pullDuration < strictMinMs) {
            // Confidence scales with how short the pull was relative to the minimum
            double ratio = pullDuration / (double) strictMinMs;
            // Example: a 200 ms pull against 1050 ms gives a ratio of about 0.19, which adds 1.5.
            double vl = ratio < 0.10 ? 3.0 : ratio < 0.30 ? 1.5 : 0.8;
            data.addViolation("FastBow", vl);
            double total = data.getViolation("FastBow");
            if (total > 10.0) {
                plugin.flag(player, "FastBow", String.format("full-force %dms < %dms", pullDuration, strictMinMs), null);
                // Only this full-force branch cancels the shot; the near-full branch below only
                // alerts.
                if (plugin.cancelEvents) event.setCancelled(true);
                data.reduceViolation("FastBow", 5.0);
            }
            // Returns so that a flagged shot skips the near-full check and the decay.
            return;
        }

        // Also check: near-full force with a fast release
        if (force >= 0.9 && pullDuration < (long)(strictMinMs * 0.85)) {
            data.addViolation("FastBow", 0.4);
            double total = data.getViolation("FastBow");
            if (total > 15.0) {
                plugin.flag(player, "FastBow", String.format("near-full %dms force=%.2f", pullDuration, force), null);
                data.reduceViolation("FastBow", 8.0);
            }
            return;
        }

        // Normal shot - decay
        data.decayViolation("FastBow", 1.0);
    }

    // ========================================================================================
    // SPRINT TOGGLE TRACKING
    // ========================================================================================

    @EventHandler
    public final void onSprintToggle(PlayerToggleSprintEvent event) {
        // Only sprint stops are stored; sprint starts are ignored.
        if (event.isSprinting()) return; // only track sprint stops
        PlayerData data = plugin.getPlayerData(event.getPlayer());
        if (data == null) return;
        long now = System.currentTimeMillis();
        // Newest time goes first, and the list is capped at 20 by dropping the oldest.
        data.sprintToggleTimes.addFirst(now);
        if (data.sprintToggleTimes.size() > 20) data.sprintToggleTimes.removeLast();
    }

    // ========================================================================================
    // CRYSTAL AURA — onInteract
    // ========================================================================================

    @EventHandler
    public final void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            ItemStack item = event.getItem();
            if (item != null) {
                // Bow-draw tracking
                if (item.getType() == Material.BOW) {
                    PlayerData data = plugin.getPlayerData(player);
                    data.lastBowDrawMs = System.currentTimeMillis();
                    return;
                }

                // End Crystal place detection
                if (item.getType().name().contains("END_CRYSTAL")) {
                    checkCrystalTiming(player);

                    // Crystal surround check on right-click place
                    if (event.getClickedBlock() != null) {
                        Location location = event.getClickedBlock().getLocation();
                        if (plugin.isCheckEnabled("combat", "crystalaura") && player.getGameMode() != GameMode.CREATIVE) {
                            PlayerData data = plugin.getPlayerData(player);
                            if (data != null && !data.exempt) {
                                long now = System.currentTimeMillis();
                                // Measured before this placement is recorded, so it compares
                                // against the previous alert time.
                                long sinceLastAlert = now - data.lastCrystalAlert;

                                // Remember the last 10 placements
                                data.crystalPlaceTimes.addFirst(now);
                                data.crystalPlaceLocations.addFirst(location.clone());
                                // Both deques are trimmed together, so index i in times and
                                // locations refers to the same placement.
                                while (data.crystalPlaceTimes.size() > 10) {
                                    data.crystalPlaceTimes.removeLast();
                                    data.crystalPlaceLocations.removeLast();
                                }
                                // The loop below works on these copies instead of the stored
                                // deques.
                                List<Long> times = new ArrayList<>(data.crystalPlaceTimes);
                                List<Location> locations = new ArrayList<>(data.crystalPlaceLocations);

                                for (Player target : player.getWorld().getPlayers()) {
                                    // The squared-distance test against 36 (6 squared) skips
                                    // distant players and the placer before the exact distance
                                    // check.
                                    if (target.getLocation().distanceSquared(location) > 36.0 || target == player) continue;
                                    Location targetLocation = target.getLocation();
                                    if (targetLocation.distance(location) > 6.0) continue;

                                    // Count recent placements close to this player
                                    int nearby = 0;
                                    // Bounded by both list sizes in case they ever differ.
                                    for (int idx = 0; idx < locations.size() && idx < times.size(); idx++) {
                                        // Counts only placements from the last 2000 ms that lie
                                        // within 4 blocks of this target, including the current
                                        // one.
                                        if (now - times.get(idx) < 2000L
                                                && locations.get(idx).distance(targetLocation) < 4.0) {
                                            nearby++;
                                        }
                                    }
                                    // Each qualifying target adds 3, so one placement near several
                                    // players can add more than 3.
                                    if (nearby >= 4) {
                                        data.addViolation("CrystalAura", 3.0);
                                        // An alert needs a score above 8 and more than 2000 ms
                                        // since the last alert. Updating lastCrystalAlert
                                        // then stops further targets in the same loop from
                                        // alerting again.
                                        if (data.getViolation("CrystalAura") > 8.0 && sinceLastAlert > 2000L) {
                                            plugin.flag(player, "CrystalAura",
                                                    String.format("surround (%d crystals near %s)", nearby, target.getName()), null);
                                            data.reduceViolation("CrystalAura", 4.0);
                                            data.lastCrystalAlert = now;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ========================================================================================
    // FASTBOW — arrow velocity
    // ========================================================================================

    @EventHandler
    public final void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile proj = event.getEntity();
        if (!(proj instanceof Arrow arrow)) return;
        ProjectileSource src = arrow.getShooter();
        if (!(src instanceof Player player)) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;

        PlayerData data = plugin.getPlayerData(player);
        // Velocity length is in blocks per tick, which the 4.0 threshold below is compared
        // against.
        double speed = arrow.getVelocity().length();

        // FastBow: flag arrows launched faster than 4 blocks/tick
        if (speed > 4.0) {
            data.addViolation("FastBow", 0.8);
            if (data.getViolation("FastBow") > 12.0) {
                plugin.flag(player, "FastBow", String.format("v=%.2f", speed), event);
                // The launch is not cancelled; the arrow entity is removed instead.
                if (plugin.cancelEvents) event.getEntity().remove();
                data.reduceViolation("FastBow", 6.0);
            }
        }
    }

    // ========================================================================================
    // HELPER: KILLAURA FLAG WITH COOLDOWN
    // ========================================================================================

    private static void flagKillaura(PlayerData data, String id, double vl, long cooldownMs) {
        // The cooldown is keyed by id, but every id adds to the shared "Killaura" score. While id
        // is on cooldown the call does nothing.
        if (!data.isOnCooldown(id, cooldownMs)) {
            data.addViolation("Killaura", vl);
            data.setCooldown(id, cooldownMs);
        }
    }

/*
 * Scores one melee hit, a player damaging an entity through an EntityDamageByEntityEvent, against
 * a series of killaura-style checks. runCombatChecks reads the attacker's PlayerData (attack
 * delay, position and rotation histories, swing and attack times, exemption, vehicle and sneaking
 * flags) and, for player victims, the victim's PlayerData. It then works through reach, line of
 * sight, ray hits, swing timing, field of view and rotation statistics in a fixed order. Every
 * check feeds one shared "Killaura" counter and alerts once a per-check threshold is met, so
 * earlier checks change when later ones fire. Some checks cancel the event when
 * plugin.cancelEvents is set, and the method ends by ticking the click tracker and running the
 * other enabled combat checks.
 */

    /**
     * Expects data to belong to player and target to be the entity damaged in event. The checks
     * run in sequence and share the "Killaura" counter, so reordering them changes which check
     * crosses its threshold first.
     */
    private void runCombatChecks(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        long now = System.currentTimeMillis();
        // The attack delay stands in for ping in every latency allowance below. Above 400 ms, 0.1
        // is added to the counter on every hit, whatever the other results.
        int ping = data.getAttackDelay();
        if (ping > 400) {
            data.addViolation("Killaura", 0.1);
        }
        boolean exempt = data.isExempt();
        Location eye = player.getEyeLocation();
        Vector origin = eye.toVector();
        // origin and look are captured once and reused for every ray trace later, so all victim
        // samples are tested against the same ray.
        Vector look = eye.getDirection();

        // For player victims these are the victim's positions for the attack delay. For other
        // entities they are positions stored on the attacker's data under the target's entity id.
        // The ray test passes if any sample is hit.
        List<Location> victimSamples = new ArrayList<>();
        PlayerData targetData = null;
        if (target instanceof Player p) {
            targetData = plugin.getPlayerData(p);
            if (targetData != null) {
                victimSamples.addAll(targetData.getRecentLocations(ping));
            }
        } else {
            for (PositionSnapshot rec : data.getPositionHistory(target.getEntityId())) {
                victimSamples.add(rec.toLocation(target.getWorld()));
            }
        }
        // ensure current location included
        victimSamples.add(target.getLocation());

        // Measured from the eye to the target's feet. It picks the close-range slack and gates the
        // tick-reach flag.
        double rawDistance = player.getEyeLocation().distance(target.getLocation());
        // Example: ping 200 gives 200 / 2500 = 0.08 blocks, reaching the 0.2 cap from 500 ms up.
        double latencyComp = Math.min(ping / 2500.0, 0.2);
        double movementComp = Math.min(data.getSimTolerance() / 250.0, 0.12);
        double forcedMomentum = data.isSneaking ? 0.25 : 0.15;
        // Example for a standing, non-exempt attacker with ping 200 and movement penalty 10: 0.08
        // + 0.14 + 0.04 + 0.15 = 0.41 blocks. Exempt attackers get a flat 0.55 instead.
        double baseSlack = exempt ? 0.55 : latencyComp + BASE_REACH_MARGIN + movementComp + forcedMomentum;
        // Close targets get a wider hitbox tolerance
        if (rawDistance < 1.4) {
            // Continuing the example, a target 1.0 block away raises the slack from 0.41 to 0.61.
            baseSlack += exempt ? 0.25 : 0.20;
        } else if (rawDistance < 2.5) {
            baseSlack += exempt ? 0.10 : 0.06;
        }

        // NPC players (metadata, scoreboard tags or implementation class) get almost no hitbox tolerance
        boolean npc;
        // Only Player entities can count as NPCs. The metadata keys are tried first, then the
        // scoreboard tags, then the lowercased runtime class name.
        if (!(target instanceof Player)) {
            npc = false;
        } else if (target.hasMetadata("NPC") || target.hasMetadata("CitizensNPC")) {
            npc = true;
        } else {
            npc = false;
            for (String tag : target.getScoreboardTags()) {
                String lowerTag = tag.toLowerCase(Locale.ROOT);
                if (lowerTag.contains("npc") || lowerTag.contains("citizens")) {
                    npc = true;
                    break;
                }
            }
            if (!npc) {
                String className = target.getClass().getName().toLowerCase(Locale.ROOT);
                npc = className.contains("citizens") || className.contains("npc");
            }
        }
        if (npc) {
            if (!exempt) {
                // Math.min keeps any slack already below 0.08. Exempt attackers keep their full
                // slack even against NPCs.
                baseSlack = Math.min(baseSlack, 0.08);
            }
        }

        // Yaw/pitch offset between the attacker's view and the target's centre
        Location attackerEye = player.getEyeLocation();
        Vector toCenter = target.getLocation().clone().add(0.0, target.getHeight() / 2.0, 0.0).toVector()
                .subtract(attackerEye.toVector());
        // Skipped when the eye is almost at the target's centre, where the direction and therefore
        // the angles are undefined.
        if (!(toCenter.lengthSquared() < 1e-06)) {
            // atan2(-x, z) gives 0 degrees towards +Z and 90 towards -X. Pitch is negative when
            // the centre is above the eye. Both match the player's own yaw and pitch, so the two
            // can be subtracted.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-toCenter.getX(), toCenter.getZ()));
            float targetPitch = (float) Math.toDegrees(Math.atan2(-toCenter.getY(),
                    Math.sqrt(toCenter.getX() * toCenter.getX() + toCenter.getZ() * toCenter.getZ())));
            double yawOffset = Math.abs(normalizeYaw(player.getLocation().getYaw() - targetYaw));
            double pitchOffset = Math.abs(player.getLocation().getPitch() - targetPitch);
            // New offsets go to the front, and both deques are trimmed to their 14 most recent
            // values.
            data.yawOffsets.addFirst(Math.abs(yawOffset));
            while (data.yawOffsets.size() > 14) {
                data.yawOffsets.removeLast();
            }
            data.pitchOffsets.addFirst(Math.abs(pitchOffset));
            while (data.pitchOffsets.size() > 14) {
                data.pitchOffsets.removeLast();
            }
            if (plugin.baselineManager != null) {
                BehaviorBaselineManager tracker = plugin.baselineManager;
                BehaviorBaselineManager.SessionSamples profile = tracker.sessions.get(player.getUniqueId());
                if (profile != null) {
                    // Offsets are narrowed to float precision before boxing. Yaw and pitch are
                    // removed together so their indexes stay paired, with at most 100 entries
                    // each.
                    profile.yawSamples.add(Double.valueOf((float) yawOffset));
                    profile.pitchSamples.add(Double.valueOf((float) pitchOffset));
                    if (profile.yawSamples.size() > 100) {
                        profile.yawSamples.remove(0);
                        profile.pitchSamples.remove(0);
                    }
                }
                // Accuracy falls linearly with the summed offset. For example, 9 degrees of yaw
                // plus 9 of pitch gives 1 - 18/180 = 0.9, and 180 or more gives 0. This is
                // recorded even when the player has no profile.
                double accuracy = Math.max(0.0, 1.0 - (yawOffset + pitchOffset) / 180.0);
                plugin.baselineManager.recordAccuracy(player, accuracy);
            }
            // The cps value is recorded here, before clickTracker.tick() runs at the end of the
            // method.
            plugin.getStatisticalDetector().recordSample(player, "yaw_offset", yawOffset);
            plugin.getStatisticalDetector().recordSample(player, "pitch_offset", pitchOffset);
            plugin.getStatisticalDetector().recordSample(player, "cps", data.clickTracker.cps);
            rotationEntropyCheck.handle(player, data, null);
        }

        // Tick-based reach: distance from the attacker's lagged position to the target's lagged hitboxes
        Location targetLocation = target.getLocation();
        // The first entry of the attacker's history for the attack delay is used as the lagged
        // origin. With no history, the current eye position is used.
        List<Location> attackerHistory = data.getRecentLocations(data.getAttackDelay());
        Vector attackOrigin;
        if (!attackerHistory.isEmpty()) {
            attackOrigin = attackerHistory.get(0).toVector();
        } else {
            attackOrigin = player.getEyeLocation().toVector();
        }
        // Starting at MAX_VALUE lets the smallest distance over the victim's lagged hitboxes win.
        // Non-player victims, and players without history, are measured against their current
        // hitbox.
        double tickReach = Double.MAX_VALUE;
        if (targetData != null) {
            List<Location> targetHistory = targetData.getRecentLocations(data.getAttackDelay());
            if (!targetHistory.isEmpty()) {
                for (Location sample : targetHistory) {
                    double sampleReach = MovementSimulator.distanceToBox(attackOrigin, MovementSimulator.getHitbox(target, sample));
                    if (sampleReach < tickReach) {
                        tickReach = sampleReach;
                    }
                }
            } else {
                tickReach = MovementSimulator.distanceToBox(attackOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
            }
        } else {
            tickReach = MovementSimulator.distanceToBox(attackOrigin, MovementSimulator.getHitbox(target, target.getLocation()));
        }
        // The allowed tick reach is 3.15 plus the attack delay / 2200, with that addition capped
        // at 0.25. At 330 ms the limit is 3.15 + 0.15 = 3.30. The counter rises only when the raw
        // eye distance also exceeds 3.8.
        boolean tickReachExceeded = tickReach > Math.min(data.getAttackDelay() / 2200.0, 0.25) + 3.15
                && !data.isExempt() && !data.isInVehicle;
        if (tickReachExceeded && !exempt && rawDistance > 3.8) {
            data.raiseViolation("Killaura", 1.0);
            // Alerts at 15 and then calls decayViolation. Every later check uses the same raise,
            // alert and decay pattern with its own numbers.
            if (data.getViolation("Killaura") >= 15.0) {
                plugin.flag(player, "Killaura", "tick-based reach violation", event);
                data.decayViolation("Killaura", 7.0);
            }
        }

        double simulatedReach = MovementSimulator.getReachDistance(player, target, data, targetData);
        // Example: allowance A, ping 110, jitter 12, on foot and not sneaking gives A + 3.1 + 0.05
        // + 0.04 = A + 3.19.
        double reachLimit = MovementSimulator.getAllowedSpeed(data) + 3.1 + Math.min(ping / 2200.0, 0.25)
                + (data.getPingJitter() > 15 ? 0.08 : data.getPingJitter() > 10 ? 0.04 : 0.0)
                + (data.isInVehicle ? 0.08 : 0.0) + (data.isSneaking ? 0.25 : 0.0);
        double eyeDistance = player.getEyeLocation().distance(target.getLocation());
        // Neither blatant branch depends on reachLimit, and they run independently of each other.
        // The 5.0 branch has no exemption test. Only the eye-distance branch skips exempt players
        // and can cancel the hit.
        if (simulatedReach > 5.0) {
            data.raiseViolation("Killaura", 8.0);
            plugin.flag(player, "Killaura", String.format("BLATANT reach %.2f > 5.0", simulatedReach), event);
            data.decayViolation("Killaura", 10.0);
        }
        if (eyeDistance > 5.2 && !exempt) {
            data.raiseViolation("Killaura", 8.0);
            plugin.flag(player, "Killaura", String.format("blatant reach %.2f > 5.2", eyeDistance), event);
            data.decayViolation("Killaura", 10.0);
            if (plugin.cancelEvents) {
                event.setCancelled(true);
            }
        }
        if (simulatedReach > reachLimit && !exempt) {
            // The added weight grows with the excess. For example, 0.5 blocks over the limit adds
            // 1 + 0.5 × 3 = 2.5. The hit is cancelled only after the 18 threshold is reached and
            // only when the reach is over 3.6.
            data.raiseViolation("Killaura", 1.0 + (simulatedReach - reachLimit) * 3.0);
            if (data.getViolation("Killaura") >= 18.0) {
                plugin.flag(player, "Killaura",
                        String.format("simulated reach %.2f > %.2f", simulatedReach, reachLimit), event);
                data.decayViolation("Killaura", 9.0);
                if (plugin.cancelEvents && simulatedReach > 3.6) {
                    event.setCancelled(true);
                }
            }
        }

        // Walk the line of sight in half-block steps looking for solid, non-transparent blocks
        if (plugin.isCheckEnabled("combat", "killaura") && !exempt) {
            boolean lineClear;
            if (eye.getWorld() == targetLocation.getWorld()) {
                // Samples lie at i/steps of the line for i from 0 to steps - 1, so the eye point
                // is tested and the target's feet point is not. A 3.2-block line gives ceil(6.4) =
                // 7 samples about 0.457 blocks apart. Targets in another world count as visible.
                Vector step = targetLocation.toVector().subtract(eye.toVector()).normalize();
                double lineLength = eye.distance(targetLocation);
                int steps = (int) Math.ceil(lineLength * 2.0);
                lineClear = true;
                for (int i = 0; i < steps; i++) {
                    Vector point = eye.toVector().add(step.clone().multiply(lineLength * ((double) i / steps)));
                    Block block = new Location(eye.getWorld(), point.getX(), point.getY(), point.getZ()).getBlock();
                    Material type = block.getType();
                    // Solid blocks whose material name contains LEAVES, GLASS or TRAPDOOR do not
                    // block the line.
                    if (block.getType().isSolid() && !type.name().contains("LEAVES") && !type.name().contains("GLASS")
                            && !type.name().contains("TRAPDOOR")) {
                        lineClear = false;
                        break;
                    }
                }
            } else {
                lineClear = true;
            }
            // A blocked line adds 1.0, and the attack-through-wall alert fires once the counter
            // reaches 15.
            if (!lineClear) {
                data.raiseViolation("Killaura", 1.0);
                if (data.getViolation("Killaura") >= 15.0) {
                    plugin.flag(player, "Killaura", "attack-through-wall", event);
                    data.decayViolation("Killaura", 7.0);
                }
            }
        }

        boolean wasAnyHit = false;
        for (Location loc : victimSamples) {
            // Players use a fixed 0.6 by 1.8 box. Other entities take their current bounding-box
            // width and height, applied at each past position. The box is centred on the sample in
            // X and Z, rises from its Y, and is then grown by baseSlack on every side before a
            // 7.5-block ray trace.
            double w = 0.6, h = 1.8;
            if (!(target instanceof Player)) {
                BoundingBox box = target.getBoundingBox();
                w = box.getWidthX();
                h = box.getHeight();
            }
            BoundingBox expanded = new BoundingBox(
                    loc.getX() - w / 2.0, loc.getY(), loc.getZ() - w / 2.0,
                    loc.getX() + w / 2.0, loc.getY() + h, loc.getZ() + w / 2.0)
                    .expand(baseSlack);
            if (expanded.rayTrace(origin, look, 7.5) != null) {
                wasAnyHit = true;
                break;
            }
        }

        PlayerData attacker = data;
        // The leniency from getHitboxWidth scales the miss threshold here and the field-of-view
        // thresholds below.
        double leniency = getHitboxWidth(target);
        if (!wasAnyHit) {
            double buffer = exempt ? 0.05 : 0.08;
            // The miss threshold is 100 times leniency, or 70 times for exempt attackers. Misses
            // add weight only below 120 ms ping, but the threshold test runs at any ping.
            double threshold = (exempt ? 70.0 : 100.0) * leniency;
            if (ping < 120) {
                flagKillaura(attacker, "ray-miss", buffer, now);
            }
            if (attacker.getViolation("Killaura") >= threshold) {
                plugin.flag(player, "Killaura", "ray-miss (" + ping + "ms)", event);
                attacker.decayViolation("Killaura", 35.0);
            }
        } else {
            // A confirmed hit calls addViolation with 3.0 and clears the alertBuffer state for this
            // check.
            attacker.addViolation("Killaura", 3.0);
            alertBuffer.reset(player, "Killaura");
        }

        {
            // An attack needs a recent arm swing, with extra allowance for latency and movement
            long lastSwing = now - attacker.lastSwingTime;
            long jitterCap = (long) Math.min(attacker.getSimTolerance(), 200.0);
            // Example: ping 100 and movement penalty 50 give a window of 2000 + 100 + 50 = 2150
            // ms. A swing stamped more than 150 ms ahead flags at any ping, even for exempt
            // attackers. Otherwise the age, attack gap, exemption and ping conditions must all
            // hold.
            long swingWindow = 2000 + Math.min(ping, 800) + jitterCap;
            if (lastSwing < -150 || (lastSwing > swingWindow
                    && now - attacker.getLastUseTime() > 2000
                    && !exempt && ping < 180)) {
                flagKillaura(attacker, "no-swing", 0.30, now);
                if (attacker.getViolation("Killaura") >= 50) {
                    plugin.flag(player, "Killaura", "no-swing (" + lastSwing + "ms)", event);
                    attacker.decayViolation("Killaura", 25.0);
                }
            } else {
                attacker.addViolation("Killaura", 1.0);
            }
        }

        // FOV check
        List<Float> angleHistory = attacker.getRotationDeltas();
        // At least three yaw samples are needed because the behind-attack and snap checks read
        // indexes 0 to 2.
        if (angleHistory.size() >= 3) {
            attacker.getPitchHistory();
            double fovLeniency = getHitboxWidth(target);
            int currentPing = attacker.getAttackDelay();

            Vector desiredVec = target.getLocation().clone()
                    .add(0, target.getHeight() / 2.0, 0)
                    .toVector()
                    .subtract(player.getEyeLocation().toVector())
                    .normalize();
            // Cosine between the attacker's facing and the direction to the target's centre: 1
            // dead ahead, 0 at 90 degrees, -1 directly behind.
            double dot = player.getLocation().getDirection().normalize().dot(desiredVec);

            // closer the target is, the wider the field of view
            double distToFov = player.getEyeLocation().toVector()
                    .distance(target.getLocation().toVector());
            // fovCap is a cosine floor. It is 0.05 at 4 blocks or more and lower, so more lenient,
            // at closer range.
            double fovCap = 0.05;
            if (distToFov < 1.5)
                fovCap = -0.60;
            else if (distToFov < 2.5)
                fovCap = -0.25;
            else if (distToFov < 4.0)
                fovCap = -0.05;

            // teleporting or fast flying mobs get a looser angle
            boolean teleporter = target instanceof Enderman || target instanceof Shulker || target instanceof Vex;
            // Teleporters and fast fliers lower the floor by 0.30, and Vex, in both groups, is
            // counted once. An enderman 1 block away ends at -0.60 - 0.30 - 0.25 = -1.15, below
            // any possible dot, so it can never flag.
            if (!teleporter) {
                boolean highVelocity = (target instanceof Phantom || target instanceof Ghast || target instanceof Vex
                        || target instanceof Bee
                        || target instanceof Parrot || target instanceof Bat);
                if (highVelocity) {
                    fovCap -= 0.30;
                }
            } else {
                fovCap -= 0.30;
            }

            // small or wall-climbing mobs
            if (target instanceof Spider || target instanceof CaveSpider || target instanceof Silverfish
                    || target instanceof Enderman || target instanceof Creeper) {
                fovCap -= 0.25;
            }

            // dot is compared with fovCap multiplied by leniency. The added weight is 0.20 when
            // dot is below -0.5 and 0.08 otherwise.
            if (dot < fovCap * fovLeniency && !attacker.isInVehicle && currentPing < 150) {
                flagKillaura(attacker, "fov-out-of-fov", dot < -0.5 ? 0.20 : 0.08, now);
                if (attacker.getViolation("Killaura") >= fovLeniency * 120.0) {
                    plugin.flag(player, "Killaura",
                            String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distToFov), event);
                    attacker.decayViolation("Killaura", 60.0);
                }
            }

            // Clamping keeps acos defined when rounding pushes dot just past ±1. Above 90 degrees,
            // the target is behind the plane the attacker faces.
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
            if (angle > 90.0 && !attacker.isInVehicle && currentPing < 150) {
                flagKillaura(attacker, "fov-silent-swing", 1.50, now);
                if (attacker.getViolation("Killaura") >= 25.0) {
                    plugin.flag(player, "Killaura",
                            String.format("silent-swing (angle=%.1f)", angle), event);
                    attacker.decayViolation("Killaura", 12.0);
                }
            }
            // Repeated wide-angle hits at longer range
            if (dot < 0.35 && !attacker.isInVehicle && distToFov > 4.2 && currentPing < 150) {
                // Counts consecutive qualifying hits. Any hit that misses one of the conditions
                // resets it to zero in the else branch.
                attacker.wideAngleTicks++;
                int needed = 35;
                // Animals, water mobs, ambient mobs and living targets slower than 0.15 need 50
                // consecutive wide-angle hits instead of 35.
                boolean core = (target instanceof Creature || target instanceof Monster || target instanceof Animals
                        || target instanceof WaterMob || target instanceof Ambient || target instanceof Flying);
                boolean synced = false;
                if (core) {
                    if (target instanceof Animals || target instanceof WaterMob || target instanceof Ambient) {
                        synced = true;
                    } else if (target instanceof LivingEntity le && le.getVelocity().length() < 0.15) {
                        synced = true;
                    }
                }
                if (synced)
                    needed += 15;
                if (attacker.wideAngleTicks >= needed) {
                    flagKillaura(attacker, "fov-wide-angle", 0.15, now);
                    if (attacker.getViolation("Killaura") >= fovLeniency * 85.0) {
                        plugin.flag(player, "Killaura",
                                String.format("wide-angle (dot=%.3f)", dot), event);
                        attacker.decayViolation("Killaura", 42.0);
                    }
                }
            } else {
                attacker.wideAngleTicks = 0;
            }

            // Behind Attacks
            if (angleHistory.size() >= 3) {
                // yaw from the player's position to the target
                double dx = target.getLocation().getX() - player.getLocation().getX();
                double dz = target.getLocation().getZ() - player.getLocation().getZ();
                double distXZ = Math.sqrt(dx * dx + dz * dz);
                // Computed from the foot positions in the horizontal plane, using the same yaw
                // convention as above.
                float idealYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

                // smallest deviation of two older recorded yaws from the ideal yaw
                float yawLast = angleHistory.get(2);
                // With only three entries, both yaws come from index 2. A deviation above 178
                // degrees means the attacker is facing almost directly away.
                float yawPrev = angleHistory.size() >= 4 ? angleHistory.get(3) : angleHistory.get(2);
                float minYawDiff = Math.min(Math.abs(normalizeYaw(yawLast - idealYaw)),
                        Math.abs(normalizeYaw(yawPrev - idealYaw)));

                if (distXZ >= 2.5 && minYawDiff > 178.0f && !attacker.isInVehicle && currentPing < 150) {
                    // The weight is 1.0 beyond 179 degrees and 0.5 between 178 and 179.
                    double vl = (minYawDiff > 179.0f ? 1.00 : 0.50);
                    flagKillaura(attacker, "fov-behind-attack", vl, now);
                    if (attacker.getViolation("Killaura") >= 50.0) {
                        plugin.flag(player, "Killaura",
                                String.format("behind-attack (hist-diff=%.1f)", minYawDiff), event);
                        attacker.decayViolation("Killaura", 20.0);
                    }
                }
                // Snap and revert: two large turns of almost identical size
                float yaw0 = angleHistory.get(0);
                float yaw1 = angleHistory.get(1);
                float yaw2 = angleHistory.get(2);
                // Example: turns of 40.3 and 40.0 degrees differ by 0.3 and qualify. Turns of 40
                // and 42 differ by 2 and do not.
                float move1 = Math.abs(normalizeYaw(yaw0 - yaw1));
                float move2 = Math.abs(normalizeYaw(yaw1 - yaw2));
                if (move1 > 25.0f && move2 > 25.0f
                        && Math.abs(move1 - move2) < 1.0f
                        && distXZ > 3.5
                        && !attacker.isInVehicle && currentPing < 150) {
                    flagKillaura(attacker, "fov-snap-revert", 0.15, now);
                    if (attacker.getViolation("Killaura") >= 45.0) {
                        plugin.flag(player, "Killaura",
                                String.format("snap-and-revert (d1=%.1f d2=%.1f)", move1, move2), event);
                        attacker.decayViolation("Killaura", 18.0);
                    }
                }
            }
        }

        // The precision checks below run only when passesCooldown approves this attacker at this
        // time.
        if (data.passesCooldown("combat-killaura-core", now)) {
            List<Float> deltas = attacker.rotationDeltas;
            if (deltas.size() >= 8) {
                // Needs at least eight deltas with almost no spread and a first delta over 5,
                // which means repeated large turns of nearly the same size.
                if (populationStdDevOfFloats(deltas) < 0.008 && deltas.get(0) > 5.0) {
                    flagKillaura(attacker, "precision-rotation-lock", 2.5, now);
                    if (attacker.getViolation("Killaura") > 12.0) {
                        if (!alertBuffer.evaluate(player, "Killaura", 2.5, "rotation-lock").suppressed) {
                            plugin.flag(player, "Killaura", "rotation-lock", event);
                        }
                        attacker.decayViolation("Killaura", 4.0);
                    }
                }

                // Interquartile range of the rotation deltas
                if (deltas.size() >= 10 && !exempt) {
                    List<Float> sorted = new ArrayList<>(deltas);
                    Collections.sort(sorted);
                    int n = sorted.size();
                    // With n = 10, the quartiles are sorted[2] and sorted[7]. An IQR under 0.08
                    // with q3 over 0.5 means most turns share almost the same non-trivial size.
                    double q1 = sorted.get(n / 4);
                    double q3 = sorted.get(3 * n / 4);
                    double iqr = q3 - q1;
                    if (iqr < 0.08 && q3 > 0.5 && !attacker.isInVehicle) {
                        flagKillaura(attacker, "precision-low-iqr", 1.5, now);
                        if (attacker.getViolation("Killaura") > 10.0) {
                            // When alertBuffer reports the alert as suppressed, plugin.flag is
                            // skipped but the decay still runs.
                            if (!alertBuffer.evaluate(player, "Killaura", 1.5, String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).suppressed) {
                                plugin.flag(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                            }
                            attacker.decayViolation("Killaura", 3.0);
                        }
                    }
                }
            }

            // Near-perfect aim right after a large turn
            Vector directionToTarget = target.getLocation().clone().add(0,
                    target.getHeight() / 2.0, 0).toVector().subtract(player.getEyeLocation().toVector()).normalize();
            Vector lookDir = player.getLocation().getDirection().normalize();
            double dotProduct = lookDir.dot(directionToTarget);
            // 0.999985 is the cosine of about 0.31 degrees. The check also needs a raw difference
            // over 3 between yaw entries 0 and 1, meaning the attacker turned just before landing
            // dead-centre.
            if (dotProduct > 0.999985 && !attacker.isInVehicle
                    && angleHistory.size() > 1
                    && Math.abs(angleHistory.get(0) - angleHistory.get(1)) > 3.0) {
                flagKillaura(attacker, "precision-aim", 1.5, now);
                if (attacker.getViolation("Killaura") > 7.5) {
                    plugin.flag(player, "Killaura",
                            String.format("precision-aim (dot=%.6f)", dotProduct), event);
                    attacker.decayViolation("Killaura", 4.0);
                }
            }

            // Two frozen deltas following a large one
            if (deltas.size() >= 5) {
                float d1 = deltas.get(0);
                float d2 = deltas.get(1);
                float d3 = deltas.get(2);
                // The two newest deltas are almost zero while the third is over 5: a large turn
                // followed by complete stillness.
                if (d1 < 0.001 && d2 < 0.001 && d3 > 5.0) {
                    flagKillaura(attacker, "precision-robotic-stab", 1.5, now);
                    if (attacker.getViolation("Killaura") > 7.0) {
                        plugin.flag(player, "Killaura", "robotic-stabilization", event);
                        attacker.decayViolation("Killaura", 3.0);
                    }
                }
            }
            // Precise aim at an invisible target that wears no armour
            if (target instanceof LivingEntity le
                    && le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                // An invisible non-player target always counts as unarmoured. A player counts only
                // if every armour slot is null or AIR.
                boolean naked = true;
                if (le instanceof Player tplayer) {
                    PlayerInventory eq = tplayer.getInventory();
                    naked = !(eq.getHelmet() != null && eq.getHelmet().getType() != Material.AIR)
                            && !(eq.getChestplate() != null && eq.getChestplate().getType() != Material.AIR)
                            && !(eq.getLeggings() != null && eq.getLeggings().getType() != Material.AIR)
                            && !(eq.getBoots() != null && eq.getBoots().getType() != Material.AIR);
                }
                if (naked) {
                    Location invisEye = player.getEyeLocation();
                    Vector attack = le.getLocation().clone().add(0, le.getHeight() / 2.0, 0).toVector()
                            .subtract(invisEye.toVector()).normalize();
                    double angle = invisEye.getDirection().normalize().dot(attack);
                    double dist = player.getEyeLocation().distance(le.getLocation());
                    // A dot above 0.975 means within about 12.8 degrees of the centre. Beyond 1.5
                    // blocks that adds 2.0; any other hit on the target adds 0.5 instead.
                    if (angle > 0.975 && dist > 1.5) {
                        flagKillaura(attacker, "precision-invis-target", 2.0, now);
                        if (attacker.getViolation("Killaura") >= 8.0) {
                            plugin.flag(player, "Killaura",
                                    String.format("invisible-target (dot=%.4f d=%.1f)", angle, dist), event);
                            attacker.decayViolation("Killaura", 3.0);
                        }
                    } else {
                        attacker.addViolation("Killaura", 0.5);
                    }
                }
            }

            // These helpers run in this fixed order, and their results reach this method only
            // through the shared counter.
            checkAimConsistency(player, data, event, now);
            checkDuplicateLook(player, data, event);
            checkPacketOrder(player, data, event);
            checkPatternRepeat(player, data, event);

            // Aim lock: both yaw and pitch barely vary over the last ten samples
            {
                PlayerData attacker2 = data;
                List<Float> yHist = attacker2.getRotationDeltas();
                List<Float> pHist = attacker2.getPitchHistory();
                if (yHist.size() >= 15 && pHist.size() >= 15) {
                    // Once both histories hold fifteen entries, the standard deviation is taken
                    // over the last ten entries of each list. Both under 0.08 is treated as aim
                    // lock, and only attackers with trustLevel below 0.5 are raised.
                    double yS = populationStdDevOfFloats(yHist.subList(yHist.size() - 10, yHist.size()));
                    double pS = populationStdDevOfFloats(pHist.subList(pHist.size() - 10, pHist.size()));
                    if (yS < 0.080 && pS < 0.080 && !attacker2.isInVehicle && !attacker2.isExempt()) {
                        double trustLvl = attacker2.trustLevel;
                        if (trustLvl < 0.5) {
                            attacker2.raiseViolation("Killaura", 2.5);
                            if (attacker2.getViolation("Killaura") >= 15.0) {
                                plugin.flag(player, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yS, pS, trustLvl), event);
                                attacker2.decayViolation("Killaura", 4.0);
                            }
                        }
                    }
                }
            }

            checkRotationGcd(player, data, event);
            checkRotationAcceleration(player, data, event);
            checkKillauraBehavior(player, data, event);
        }

        // Ticked after this hit's cps was recorded, and before the autoclicker check reads the
        // tracker.
        data.clickTracker.tick();
        if (plugin.isCheckEnabled("combat", "autoclicker")) checkAutoClicker(player, data, event);
        if (plugin.isCheckEnabled("combat", "criticals")) checkInvalidCriticals(player, data, event);
        // The velocity check runs on the victim and the victim's own data, and only when the
        // victim is a player with data.
        if (plugin.isCheckEnabled("combat", "velocity")) {
            if (target instanceof Player victim) {
                PlayerData td = plugin.getPlayerData(victim);
                if (td != null) checkVelocity(victim, td, event);
            }
        }
        // The remaining checks depend only on their enable flags, not on any result above.
        if (plugin.isCheckEnabled("combat", "autoblock")) checkAutoBlock(player, data, event);
        if (plugin.isCheckEnabled("combat", "badpackets")) checkBadPackets(player, data, event);
        if (plugin.isCheckEnabled("combat", "timer")) checkTimer(player, data, event);
    }


/*
 * Runs a series of combat heuristics on one player's attack against an entity. Each heuristic adds
 * weight to a named violation level in PlayerData ("Killaura", "PostTeleportAttack" or
 * "AimAssist"). Once that level crosses a limit specific to the check, it calls plugin.flag and
 * sets the level back to a lower floor, so one flag does not repeat on every following hit. The
 * checks share per-player state through PlayerData: swing, hit, death and teleport timestamps,
 * rolling yaw/pitch offset lists, yaw deltas and counters such as wideAngleCount. The offset lists
 * read by checkAimConsistency are filled newest-first by recordAimOffsets.
 */

    // ── Swing timing between attacks ────────────────────

    private void checkSwingTiming(Player player, PlayerData data, EntityDamageByEntityEvent event, boolean creative, int attacksInSecond, long currentTime, boolean targetAlive, Entity entity) {
        // Scales both the flag limit and the FOV margins in this class. For example, a width of
        // 0.6 gives a survival ray-miss limit of 100 * 0.6 = 60.
        double hitboxWidth = getHitboxWidth(entity);
        
        // Ray miss: the attack did not hit a live target
        if (!targetAlive) {
            double missTolerance = creative ? 0.05 : 0.08; 
            double threshold = (creative ? 70.0 : 100.0) * hitboxWidth;
            // Weight is added only below 120 attacksInSecond, but the limit test below still runs,
            // so a level raised by other checks can flag here too. After a flag the level is set
            // to 35.
            if (attacksInSecond < 120) { 
                flagKillaura(data, "ray-miss", missTolerance, currentTime);
            }
            if (data.getViolationLevel("Killaura") >= threshold) {
                plugin.flag(player, "Killaura", "ray-miss (" + attacksInSecond + "ms)", event);
                data.setViolation("Killaura", 35.0);
            }
        } else {
            // A hit on a live target lowers the shared Killaura level by 3 and clears alertBuffer's
            // Killaura state.
            data.decayViolation("Killaura", 3.0);
            alertBuffer.reset(player, "Killaura");
        }


        // Check for Missing Swing
        // Latency (capped at 200) is added to the threshold.
        long msSinceSwing = currentTime - data.lastSwingTime;
        long latencyBuffer = (long) Math.min(data.getLatency(), 200);
        // Example: a latency of 350 is capped to 200, and with attacksInSecond 50 the limit is
        // 2000 + 50 + 200 = 2250 ms.
        long threshold = 2000 + Math.min(attacksInSecond, 800) + latencyBuffer; 
        // A value below -150 means the recorded swing is more than 150 ms after currentTime; that
        // branch flags even in creative. The late-swing branch needs all four conditions together.
        if (msSinceSwing < -150 || (msSinceSwing > threshold && (currentTime - data.getLastUseTime() > 2000) && !creative && attacksInSecond < 180)) {
            flagKillaura(data, "no-swing", 0.3, currentTime);
            if (data.getViolationLevel("Killaura") >= 50) {
                plugin.flag(player, "Killaura", "no-swing (" + msSinceSwing + "ms)", event);
                data.setViolation("Killaura", 25.0);
            }
        } else {
            // Any attack with a plausible swing gap lowers the level by 1.
            data.decayViolation("Killaura", 1.0);
        }
    }

    private void checkFieldOfView(Player player, PlayerData data, Entity entity, EntityDamageByEntityEvent event, List<Float> hist, long currentTime) {
        double hitboxScale = getHitboxWidth(entity); 
        int tickCooldown = data.getTicksSinceLastHit();

        // Strict FOV Dot Product
        Vector toTarget = entity.getLocation().clone().add(0, entity.getHeight() / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize();
        // toTarget points from the eye to the target's mid-height. The dot of the two unit vectors
        // is the cosine of the angle between the look direction and the target.
        Vector playerLook = player.getLocation().getDirection().normalize();
        double dot = playerLook.dot(toTarget);

        // Closer targets get a more lenient minimum dot product
        double distToTarget = player.getEyeLocation().toVector().distance(entity.getLocation().toVector());
        // Distance is measured from the eye to the target's feet, so a tall target directly in
        // front can still fall into a closer, more lenient band. Example: at 2.0 blocks, minDot is
        // -0.25.
        double minDot = 0.05; // Standard FOV (~87 deg)
        if (distToTarget < 1.5) {
            minDot = -0.60; // Nearly omnidirectional for immediate proximity
        } else if (distToTarget < 2.5) {
            minDot = -0.25; // Wide-angle support for close quarters
        } else if (distToTarget < 4.0) {
            minDot = -0.05; 
        }

        // Erratic, teleporting and flying entities get extra leniency
        boolean isErratic = entity instanceof Enderman || entity instanceof Shulker || entity instanceof Vex;
        // Margins stack. An Enderman at 3 blocks gets -0.05 - 0.30 - 0.25 = -0.60, because it
        // matches both the erratic list and the jittery list below.
        if (isErratic) minDot -= 0.30;
        else if (entity instanceof Phantom || entity instanceof Ghast || entity instanceof Vex || entity instanceof Bee || entity instanceof Parrot || entity instanceof Bat) {
            minDot -= 0.30;
        }
        
        // Movement-based leniency for jittery targets
        if (entity instanceof Spider || entity instanceof CaveSpider || entity instanceof Silverfish || entity instanceof Enderman || entity instanceof Creeper) {
            minDot -= 0.25;
        }

        // minDot is scaled by the hitbox width
        if (dot < (minDot * hitboxScale) && !data.isExempt() && tickCooldown < 150) {
            // The band is multiplied by hitboxScale, so a narrow target also narrows the negative
            // margin. Example: -0.25 * 0.6 = -0.15. A hit more than about 120 degrees off (dot <
            // -0.5) adds 0.2 instead of 0.08.
            flagKillaura(data, "fov-out-of-fov", dot < -0.5 ? 0.2 : 0.08, currentTime);
            // Threshold scales with the hitbox width
            if (data.getViolationLevel("Killaura") >= (120 * hitboxScale)) {
                // The limit is 120 * hitboxScale, or 72 for width 0.6. After a flag the level is
                // set to 60.
                plugin.flag(player, "Killaura", String.format("out-of-fov (dot=%.2f dist=%.1f)", dot, distToTarget), event);
                data.setViolation("Killaura", 60.0);
            }
        }

        // The dot is clamped to [-1, 1] so rounding just past 1 cannot make acos return NaN. The
        // result is in degrees.
        double angleDeg = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        // A swing happening > 90 degrees from the look vector is impossible under normal FOV
        if (angleDeg > 90.0 && !data.isExempt() && tickCooldown < 150) {
            // Unlike the band check above, this one ignores distance and entity type: any angle
            // over 90 degrees (dot below 0) adds 1.5.
            flagKillaura(data, "fov-silent-swing", 1.5, currentTime);
            if (data.getViolationLevel("Killaura") >= 25.0) {
                plugin.flag(player, "Killaura", String.format("silent-swing (angle=%.1f)", angleDeg), event);
                data.setViolation("Killaura", 12.0);
            }
        }

        // Wide-Angle Pattern
        // Counts consecutive distant hits on targets far from the look direction
        if (dot < 0.35 && !data.isExempt() && distToTarget > 4.2 && tickCooldown < 150) {
            // Counts consecutive qualifying hits. Any hit that misses one of the four conditions
            // resets it to 0 at the else branch.
            data.wideAngleCount++;
            // Slightly more lenient against passive or slow targets
            int required = 35;
            // Players are not in any of these types, so player targets always need 35 hits.
            boolean unpredictable = entity instanceof Creature || entity instanceof Monster || 
                                   entity instanceof Animals || entity instanceof WaterMob || 
                                   entity instanceof Ambient || entity instanceof Flying;
            boolean lenient;
            if (unpredictable) { 
                if (entity instanceof Animals || entity instanceof WaterMob || entity instanceof Ambient) {
                    lenient = true;
                } else if (entity instanceof LivingEntity && ((LivingEntity) entity).getVelocity().length() < 0.15) {
                    // A Creature, Monster or Flying target that is neither Animals, WaterMob nor
                    // Ambient counts as lenient only while its velocity length is under 0.15.
                    lenient = true;
                } else {
                    lenient = false;
                }
            } else {
                lenient = false;
            }
            if (lenient) {
                // This raises the requirement from 35 to 50.
                required += 15;
            }
            if (data.wideAngleCount >= required) {
                // The counter keeps growing past required, so every further qualifying hit in the
                // streak adds 0.15.
                flagKillaura(data, "fov-wide-angle", 0.15, currentTime);
                if (data.getViolationLevel("Killaura") >= (85 * hitboxScale)) {
                    plugin.flag(player, "Killaura", String.format("wide-angle (dot=%.3f)", dot), event);
                    data.setViolation("Killaura", 42.0);
                }
            }
        } else {
            // A single hit near the look direction, at close range, or while bypassing ends the
            // streak.
            data.wideAngleCount = 0;
        }

        // Temporal Behind-Attack & Snap-and-Revert
        if (hist.size() >= 3) {
            // Compare earlier yaw samples against the yaw toward the target
            double dx = entity.getLocation().getX() - player.getLocation().getX();
            double dz = entity.getLocation().getZ() - player.getLocation().getZ();
            double hDist = Math.sqrt(dx * dx + dz * dz);
            // Yaw toward the target in Minecraft's convention, where 0 faces +Z and 90 faces -X.
            // Example: dx = -1, dz = 0 gives atan2(1, 0) = 90.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            
            float hit50ms = hist.get(2); 
            // With exactly three entries, index 2 is used for both samples, so the two differences
            // are equal.
            float hit100ms = hist.size() >= 4 ? hist.get(3) : hist.get(2);
            // The differences are folded through normalizeYaw before taking the absolute value, so
            // turning the long way round is not counted twice.
            float dHist50 = Math.abs(normalizeYaw(hit50ms - targetYaw));
            float dHist100 = Math.abs(normalizeYaw(hit100ms - targetYaw));

            // Both earlier samples looked almost directly away from the target
            if (hDist >= 2.5 && Math.min(dHist50, dHist100) > 178.0f && !data.isExempt() && tickCooldown < 150) {
                // Both samples must be over 178 degrees from the target yaw, meaning within 2
                // degrees of facing directly away. The weight rises to 1.0 when both exceed 179.
                float diff = Math.min(dHist50, dHist100);
                flagKillaura(data, "fov-behind-attack", diff > 179.0f ? 1.0 : 0.5, currentTime);
                if (data.getViolationLevel("Killaura") >= 50.0) {
                    plugin.flag(player, "Killaura", String.format("behind-attack (hist-diff=%.1f)", diff), event);
                    data.setViolation("Killaura", 20.0);
                }
            }

            // Snap-and-Revert: two large, nearly equal yaw changes in a row
            float dY1 = Math.abs(normalizeYaw(hist.get(0) - hist.get(1)));
            // Example: entries 0, 30 and 0.5 give dY1 = 30 and dY2 = 29.5. Both are over 25 and
            // differ by 0.5, so at a horizontal distance above 3.5 the hit adds 0.15.
            float dY2 = Math.abs(normalizeYaw(hist.get(1) - hist.get(2)));
            if (dY1 > 25.0f && dY2 > 25.0f && Math.abs(dY1 - dY2) < 1.0f && hDist > 3.5 && !data.isExempt() && tickCooldown < 150) {
                flagKillaura(data, "fov-snap-revert", 0.15, currentTime);
                if (data.getViolationLevel("Killaura") >= 45.0) {
                    plugin.flag(player, "Killaura", String.format("snap-and-revert (d1=%.1f d2=%.1f)", dY1, dY2), event);
                    // After a flag the level is set to 18, just under the 45 limit for this
                    // pattern.
                    data.setViolation("Killaura", 18.0);
                }
            }
        }
    }

    // ── Blatant rotation pattern detection ───────────

    private void checkRotationPatterns(Player player, PlayerData data, Entity entity, EntityDamageByEntityEvent event, boolean creative, List<Float> yawHist, List<Float> pitchHist, long currentTime) {
        // 1. Micro-correction Lock (Extremely Low Deviation)
        // A yaw deviation below 0.008 while the latest yaw value is still above 5 looks locked.
        if (yawHist.size() >= 8) {
            // With the deviation under 0.008 and the first entry above 5, every sampled value sits
            // tightly around the same non-trivial number.
            double yawSD = populationStdDevOfFloats(yawHist);
            if (yawSD < 0.008 && yawHist.get(0) > 5.0) {
                flagKillaura(data, "precision-rotation-lock", 2.5, currentTime);
                if (data.getViolationLevel("Killaura") > 12.0) {
                    // The level is set to 4 whether or not the alert was suppressed.
                    if (!alertBuffer.evaluate(player, "Killaura", 2.5, "rotation-lock").suppressed) plugin.flag(player, "Killaura", "rotation-lock", event);
                    data.setViolation("Killaura", 4.0);
                }
            }
            
            // Interquartile Range (IQR) check for ultra-tight clusters
            if (yawHist.size() >= 10 && !creative) {
                // The copy is sorted so yawHist keeps its order for the later index-based checks.
                List<Float> sorted = new ArrayList<>(yawHist);
                Collections.sort(sorted);
                int q1Idx = sorted.size() / 4;
                // Quartiles are plain indices without interpolation. Example: 10 entries give
                // q1Idx = 2 and q3Idx = 7.
                int q3Idx = (3 * sorted.size()) / 4;
                double q1 = sorted.get(q1Idx);
                double q3 = sorted.get(q3Idx);
                double iqr = q3 - q1;
                
                // The middle half of the values lies within 0.08 of each other while the upper
                // quartile stays above 0.5, which rules out a player simply holding still.
                if (iqr < 0.08 && q3 > 0.5 && !data.isExempt()) {
                    flagKillaura(data, "precision-low-iqr", 1.5, currentTime);
                    if (data.getViolationLevel("Killaura") > 10.0) {
                        if (!alertBuffer.evaluate(player, "Killaura", 1.5, String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3)).suppressed) plugin.flag(player, "Killaura", String.format("low-iqr (IQR=%.4f q3=%.3f)", iqr, q3), event);
                        data.setViolation("Killaura", 3.0);
                    }
                }
            }
        }

        // 2. Extreme Precision Check (High Dot Product + pitch movement)
        Vector toTarget = entity.getLocation().clone().add(0, entity.getHeight() / 2, 0).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize();
        // Uses the same mid-height target vector as the FOV check. 0.999985 is a far stricter cone
        // than the FOV bands.
        double dot = player.getLocation().getDirection().normalize().dot(toTarget);
        // size() > 1 guarantees that both pitch entries read below exist.
        if (dot > 0.999985 && !data.isExempt() && pitchHist.size() > 1) {
            float pY1 = pitchHist.get(0);
            float pY2 = pitchHist.get(1);
            // pD is the absolute difference between the first two pitch entries.
            float pD = Math.abs(pY1 - pY2);

            // Looking EXACTLY at the target (within ~0.3 deg) while the pitch just moved by more than 3
            if (pD > 3.0) {
                flagKillaura(data, "precision-aim", 1.5, currentTime);
                if (data.getViolationLevel("Killaura") > 7.5) {
                    plugin.flag(player, "Killaura", String.format("precision-aim (dot=%.6f)", dot), event);
                    data.setViolation("Killaura", 4.0);
                }
            }
        }
        // 3. Robotic stabilisation: two near-zero yaw values followed by one above 5
        if (yawHist.size() >= 5) {
            double yawV0 = yawHist.get(0);
            // Five entries are required even though only the first three are read.
            double yawV1 = yawHist.get(1);
            double yawV2 = yawHist.get(2);
            // The first two values are near zero and the third is above 5.
            if (yawV0 < 0.001 && yawV1 < 0.001 && yawV2 > 5.0) { 
                flagKillaura(data, "precision-robotic-stab", 1.5, currentTime);
                if (data.getViolationLevel("Killaura") > 7.0) {
                    plugin.flag(player, "Killaura", "robotic-stabilization", event);
                    data.setViolation("Killaura", 3.0);
                }
            }
        }

        // 4. Aiming precisely at an invisible target
        if (entity instanceof LivingEntity) {
            // Only living targets that currently have the invisibility effect reach this part of
            // the check.
            LivingEntity le = (LivingEntity) entity;
            if (le.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
                // Only unarmoured invisible targets are checked; visible armour gives the position away.
                boolean isUnarmored = true;
                if (le instanceof Player) {
                    PlayerInventory inv = ((Player) le).getInventory();
                    // A null slot or an AIR item counts as empty. Non-player living entities skip
                    // this test and are always treated as unarmoured.
                    if ((inv.getHelmet() != null && inv.getHelmet().getType() != Material.AIR) ||
                        (inv.getChestplate() != null && inv.getChestplate().getType() != Material.AIR) ||
                        (inv.getLeggings() != null && inv.getLeggings().getType() != Material.AIR) ||
                        (inv.getBoots() != null && inv.getBoots().getType() != Material.AIR)) {
                        isUnarmored = false;
                    }
                }

                if (isUnarmored) {
                    Location eye = player.getEyeLocation();
                    Vector dir = le.getLocation().clone().add(0, le.getHeight() / 2, 0).toVector()
                            .subtract(eye.toVector()).normalize();
                    // eyeDot above 0.975 means the look direction is within roughly 12.8 degrees
                    // of the target's centre.
                    double eyeDot = eye.getDirection().normalize().dot(dir);

                    // The 1.5 limit is measured from the eye to the target's feet and excludes
                    // point-blank hits.
                    if (eyeDot > 0.975 && eye.distance(le.getLocation()) > 1.5) {
                        flagKillaura(data, "precision-invis-target", 2.0, currentTime);
                        if (data.getViolationLevel("Killaura") >= 8.0) {
                            plugin.flag(player, "Killaura", String.format("invisible-target (dot=%.4f d=%.1f)", eyeDot, eye.distance(le.getLocation())), event);
                            data.setViolation("Killaura", 3.0);
                        }
                    } else {
                        // The decay applies only when an unarmoured invisible target was not aimed
                        // at.
                        data.decayViolation("Killaura", 0.5);
                    }
                }
            }
        }
    }

    // ── Attacking while dead ─────────────────────────────────────────────────

    private void checkAttackWhileDead(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // A deathTimeMs of 0 means no recorded death; mapping it to Long.MAX_VALUE keeps justDied
        // false.
        long timeSinceDeath = data.lastDeathTime == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() - data.lastDeathTime;
        // Only attacks within 3 seconds of death count
        boolean justDied = timeSinceDeath < 3000L;
        if (!justDied) return;

        // Require multiple hits before flagging
        if (data.getViolationLevel("Killaura") >= 8.0) {
            // The limit reads the shared Killaura level, so weight added by the other checks also
            // counts toward this flag.
            plugin.flag(player, "Killaura",
                "attack-while-dead (timeSinceDeath=" + (data.lastDeathTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - data.lastDeathTime) + "ms)", event);
            data.setViolation("Killaura", 4.0);
        } else {
            // Below the limit, each attack within 3 seconds of death adds 1.
            data.addViolation("Killaura", 1.0);
        }
    }

    // ── Attacking within 500 ms of a teleport ───────────────────────────────

    private void checkPostTeleportAttack(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Teleport-exempt players skip the check entirely, including the decay.
        if (data.isTeleportExempt()) return;

        long teleportTime = data.lastTeleportTime;
        // A lastTeleportMs of 0 gives -1, and a teleport time ahead of the clock gives a negative
        // value; neither counts as too soon.
        long ago = teleportTime == 0 ? -1 : System.currentTimeMillis() - teleportTime;
        boolean tooSoon = ago >= 0 && ago < 500;

        if (tooSoon) {
            data.addViolation("PostTeleportAttack", 2.0);
            // Example: three attacks each within 500 ms of a teleport add 2 + 2 + 2 = 6 and flag.
            // After the reset to 3, two more such attacks reach 7 and flag again.
            if (data.getViolationLevel("PostTeleportAttack") >= 6.0) {
                plugin.flag(player, "PostTeleportAttack",
                    "attack-immediately-after-teleport (time=" + ago + "ms)", event);
                data.setViolation("PostTeleportAttack", 3.0);
            }
        } else {
            data.decayViolation("PostTeleportAttack", 0.5);
        }
    }


    /**
     * Computes the yaw and pitch needed to face the target's mid-height and stores the player's
     * absolute deviation from each. It then feeds those deviations to the profile tracker, the
     * baseline manager and the rotation entropy check.
     */
    private void recordAimOffsets(Player player, PlayerData data, Entity target) {
        Location eye = player.getEyeLocation();
        Vector toTarget = target.getLocation().clone().add(0, target.getHeight() / 2, 0).toVector().subtract(eye.toVector());
        // Returns without recording anything when the eye is practically at the target centre,
        // where no direction can be derived.
        if (toTarget.lengthSquared() < 1.0E-6) return;
        
        float expectedYaw = (float) Math.toDegrees(Math.atan2(-toTarget.getX(), toTarget.getZ()));
        // Pitch is positive for a target below the eye, matching Minecraft's convention where
        // positive pitch looks down.
        float expectedPitch = (float) Math.toDegrees(Math.atan2(-toTarget.getY(), Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ())));
        
        double yawOffset = Math.abs(normalizeYaw(player.getLocation().getYaw() - expectedYaw));
        double pitchOffset = Math.abs(player.getLocation().getPitch() - expectedPitch);
        
        // The newest offset goes to the front, and the trimming below keeps at most 14 entries,
        // dropping the oldest.
        data.yawOffsets.addFirst(Math.abs(yawOffset));
        while (data.yawOffsets.size() > 14) data.yawOffsets.removeLast();
        
        data.pitchOffsets.addFirst(Math.abs(pitchOffset));
        while (data.pitchOffsets.size() > 14) data.pitchOffsets.removeLast();

        // Feed the profile tracker (keeps the last 100 samples per player)
        if (plugin.baselineManager != null) {
            BehaviorBaselineManager profileTracker = plugin.baselineManager;
            BehaviorBaselineManager.SessionSamples profile = profileTracker.sessions.get(player.getUniqueId());
            if (profile != null) {
                // Offsets pass through float before being boxed as Double, so precision beyond
                // float is dropped.
                profile.yawSamples.add(Double.valueOf((float) yawOffset));
                profile.pitchSamples.add(Double.valueOf((float) pitchOffset));
                // Only yawSamples is size-checked; both lists lose their oldest entry together.
                if (profile.yawSamples.size() > 100) {
                    profile.yawSamples.remove(0);
                    profile.pitchSamples.remove(0);
                }
            }
            // Smaller offsets give a higher score
            double rotationScore = Math.max(0, 1.0 - (yawOffset + pitchOffset) / 180.0);
            // Example: yaw and pitch offsets of 9 each give 1 - 18 / 180 = 0.9. A combined offset
            // of 180 or more gives 0.
            plugin.baselineManager.recordAccuracy(player, rotationScore);
        }

        // Behaviour baseline
        plugin.baselineManager.checkDeviation(player, "yaw_offset", yawOffset);
        plugin.baselineManager.checkDeviation(player, "pitch_offset", pitchOffset);
        // The current clicks-per-second value is checked against the baseline alongside the aim
        // offsets.
        plugin.baselineManager.checkDeviation(player, "cps", data.clickTracker.cps);

        rotationEntropyCheck.handle(player, data, null);
    }

    private void checkAimConsistency(Player player, PlayerData data, EntityDamageByEntityEvent event, long currentTime) {
        // Returns before reading the offset lists when exempt or flying.
        if (data.isExempt() || data.isFlying()) return;
        List<Double> yas = Collections.unmodifiableList(data.yawOffsets);
        List<Double> pas = Collections.unmodifiableList(data.pitchOffsets);
        // At least 8 samples on each axis are needed before the deviations mean anything.
        if (yas.size() < 8 || pas.size() < 8) return;
        
        double ym = yas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double pm = pas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double ys = Math.sqrt(yas.stream().mapToDouble(v -> Math.pow(v - ym, 2)).average().orElse(0));
        // Population standard deviation: the average squared distance from the mean, divided by n.
        double ps = Math.sqrt(pas.stream().mapToDouble(v -> Math.pow(v - pm, 2)).average().orElse(0));
        
        // EWMA (Exponential Weighted Moving Average)
        // Detects intentionally smoothed aura
        double alpha = 0.15;
        // Seeded with index 0, the newest entry, and walking toward older ones, so the oldest
        // entries weigh most. With 14 entries the last one weighs 0.15 and the seed only about
        // 0.12.
        double ewmaY = yas.get(0), ewmaP = pas.get(0);
        for (int i = 1; i < yas.size(); i++) {
            ewmaY = alpha * yas.get(i) + (1 - alpha) * ewmaY;
            ewmaP = alpha * pas.get(i) + (1 - alpha) * ewmaP;
        }

        // ewmaTotal is the yaw average alone.
        double ewmaTotal = ewmaY;
        
        double confidence = 0;
        String flagDetail = null;
        double resetVl = 0;
        double limitVl = 0;

        // 1. Precision Lock (low deviation on both axes)
        if (ys < 0.025 && ps < 0.025) {
            // Both patterns can match on the same hit. The second overwrites the label and limits,
            // while confidence keeps the higher 0.8, so such a hit adds 0.8 under "smooth-lock"
            // with a limit of 12.
            confidence = Math.max(confidence, 0.8);
            flagDetail = "aim-consistent";
            limitVl = 15.0;
            resetVl = 6.0;
        }

        // 2. Smooth Drift
        if (ewmaTotal > 0.015 && ewmaTotal < 0.2 && ys < 0.03) {
            confidence = Math.max(confidence, 0.6);
            flagDetail = "smooth-lock";
            limitVl = 12.0;
            resetVl = 5.0;
        }

        if (confidence > 0) {
            // confidence is passed as the weight, so a precision lock adds 0.8 per hit and a
            // smooth lock adds 0.6.
            flagKillaura(data, "aim-consistency-" + flagDetail, confidence, currentTime);
            if (data.getViolationLevel("Killaura") > limitVl) {
                plugin.flag(player, "Killaura", String.format("%s (yStd=%.4f pStd=%.4f ewma=%.3f)", flagDetail, ys, ps, ewmaTotal), event);
                data.setViolation("Killaura", resetVl);
            }
        } else {
            // When neither pattern matches, the shared Killaura level lowers only slightly.
            data.decayViolation("Killaura", 0.15);
        }
    }


    // ── GCD (Greatest Common Divisor) Rotation Check ──────

    private void checkAimAssistGcd(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.isExempt() || data.isFlying()) return;
        // Aim-assist weight decays while the player has not hit anything for more than 130 ticks.
        if (data.getTicksSinceLastHit() > 130) { data.decayViolation("AimAssist", 0.7); return; }
        List<?> rots = Collections.unmodifiableList(data.rotationHistory);
        // Requires at least 10 rotation-history entries and 14 rotation updates before any delta
        // analysis.
        if (rots.size() < 10 || data.rotationUpdates < 14) { data.decayViolation("AimAssist", 0.5); return; }
        List<Float> yawDelta = data.yawDeltas;
        if (yawDelta.size() < 20) return;
        List<Float> magnitudes = new ArrayList<>();
        // Keeps the magnitudes of deltas above 0.2, so tiny jitters do not drive the divisor down.
        // Repeated values are kept.
        for (float d : yawDelta) if (Math.abs(d) > 0.2f) magnitudes.add(Math.abs(d));
        if (magnitudes.size() < 14) return;
        // A non-positive result returns without any decay.
        long gcd = rotationGranularity(magnitudes);
        if (gcd <= 0) return;
        double maxGcd = 28.0;
        double acc = data.accuracy;
        // The allowed maximum is 34 for accuracy above 0.75, 24 below 0.4, and 28 otherwise.
        if (acc > 0.75) maxGcd = 34.0;
        else if (acc < 0.4) maxGcd = 24.0;
        // With 14 to 17 kept deltas the check reaches the decay branch instead of adding weight.
        if (gcd > 0 && gcd < maxGcd && magnitudes.size() >= 18) {
            // Starting from 0, it takes 23 qualifying hits to reach 10 (23 * 0.45 = 10.35). After
            // the reset to 4, it takes 14 more.
            data.addViolation("AimAssist", 0.45);
            if (data.getViolationLevel("AimAssist") >= 10.0) {
                plugin.flag(player, "AimAssist", String.format("gcd-analysis (gcd=%d samples=%d)", gcd, magnitudes.size()), event);
                data.setViolation("AimAssist", 4.0);
            }
        } else {
            data.decayViolation("AimAssist", 0.8);
        }
    }

/*
 * Scores one player's combat hits against rolling buffers kept in PlayerData (click intervals, hit
 * angles, yaw and pitch deltas, tick markers) to spot automated clicking and aiming. Each check
 * follows one pattern: when its statistic fires it adds to a named violation counter, calls
 * plugin.flag once the counter passes a threshold, then resets the counter to a lower value. When
 * the check is clean it decays the counter instead. Several tests share one counter, such as
 * "Autoclicker" or "KillauraSoft", so their increments add up. checkClickIntervalStats is the only
 * method of this group that appends click intervals, and the others that read that buffer see
 * whatever has been stored so far.
 */

    /**
     * Autoclicker detection from the statistics of click intervals.
     *
     * <p>Checks: raw CPS, timing regularity (std-dev), kurtosis (flat distribution),
     * Kolmogorov-Smirnov uniformity and repeated identical intervals.
     */
    private void checkClickIntervalStats(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Returns before anything is recorded, so clicks made while exempt or paused never enter
        // the interval buffer.
        if (data.checksDisabled || data.isClickCheckExempt() || data.isClickCheckPaused()) return;

        long now = System.currentTimeMillis();
        long lastClick = data.lastClickTime;
        // A zero lastClickTime means no earlier click; this method only reads the field and never
        // updates it.
        if (lastClick == 0) return;
        long interval = now - lastClick;
        // Gaps under 30 ms or over 3 s are dropped before storing, so bursts and long pauses don't
        // skew the statistics.
        if (interval < 30 || interval > 3000) return;

        // Stored before the size check, so the buffer keeps filling while the method still exits
        // early.
        data.addClickInterval(interval);

        // A read-only view of the live list, not a copy.
        List<Long> samples = Collections.unmodifiableList(data.clickIntervals);
        if (samples.size() < 8) return;

        // basic stats
        double avg = samples.stream().mapToLong(Long::longValue).average().orElse(0);
        double sd = populationStandardDeviation(samples);
        // Math.max keeps the divisor at least 1 ms; for example a 125 ms mean gives 8 CPS.
        double cps = 1000.0 / Math.max(1.0, avg);

        if (plugin.baselineManager != null) {
            // The cast truncates, so 8.9 CPS is reported as 8.
            plugin.baselineManager.recordClick(player, (int) cps);
        }
        // Runs on every hit once 8 samples exist, before the low-CPS exit below.
        ksCheck.handle(player, data, event);

        // Below 4 CPS (a mean over 250 ms) the counter decays and every later test is skipped.
        if (cps < 4.0) { data.decayViolation("Autoclicker", 0.5); return; }

        // intervals below 35ms on average
        if (avg < 35 && !data.shouldSkip()) {
            // A mean under 35 ms is above about 28 CPS; at 2.5 a hit, the fifth such hit from zero
            // reaches 12.5 and flags. The return skips the remaining tests.
            data.addViolation("Autoclicker", 2.5);
            if (data.getViolation("Autoclicker") > 12.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("cps=%.1f (interval=%.0fms)", cps, avg), event);
                data.resetViolation("Autoclicker", 5.0);
            }
            return;
        }

        // timing consistency: allowed deviation grows with CPS
        final double sdThresh = 3.0 + cps * 0.8;
        // The allowed deviation grows with speed: at 10 CPS sdThresh is 3 + 8 = 11 ms, so a 100 ms
        // mean with 9 ms spread over at least 10 samples counts as stable.
        boolean stable = sd < sdThresh && avg < 200 && samples.size() >= 10 && cps >= 6;

        if (stable) {
            // At 1.2 a hit, nine stable hits from zero reach 10.8 and flag.
            data.addViolation("Autoclicker", 1.2);
            if (data.getViolation("Autoclicker") > 10.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("timing-regular (dev=%.1f mean=%.0fms)", sd, avg), event);
                data.resetViolation("Autoclicker", 5.0);
            }
        } else if (sd < sdThresh * 2.5 && avg < 150 && samples.size() >= 14 && cps >= 8) {
            // weaker regularity, only with more samples at high CPS
            data.addViolation("Autoclicker", 0.5);
            // The looser band allows 2.5 times the spread (27.5 ms at 10 CPS) but needs 14
            // samples, a mean under 150 ms and at least 8 CPS, and adds only 0.5 a hit.
            if (data.getViolation("Autoclicker") > 14.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("timing-suspect (dev=%.1f mean=%.0fms)", sd, avg), event);
                data.resetViolation("Autoclicker", 7.0);
            }
        } else {
            // This decay lowers the shared counter, offsetting points the later tests in the same
            // call may add.
            data.decayViolation("Autoclicker", 1.0);
        }

        // kurtosis: a very flat interval distribution
        double variance = samples.stream().mapToDouble(s -> Math.pow(s - avg, 2)).average().orElse(0);
        // The variance > 0 test stops a division by zero in the kurtosis when every interval is
        // equal.
        if (samples.size() >= 10 && variance > 0 && !data.shouldSkip()
                && cps >= 6) {
            double m4 = samples.stream().mapToDouble(s -> Math.pow(s - avg, 4)).average().orElse(0);
            // Kurtosis is the fourth central moment over the squared variance: about 3 for normal
            // data, 1.8 for uniform. The cutoff falls with speed, e.g. 1.6 − 0.5 = 1.1 at 10 CPS.
            double kurt = m4 / (variance * variance);
            if (kurt < 1.6 - (cps * 0.05) && sd < 12.0 && avg < 180) {
                data.addViolation("Autoclicker", 0.8);
                if (data.getViolation("Autoclicker") > 14.0) {
                    plugin.flag(player, "Autoclicker",
                            String.format("flat-distribution (kurt=%.2f dev=%.1f)", kurt, sd), event);
                    data.resetViolation("Autoclicker", 6.0);
                }
            }
        }

        // Kolmogorov-Smirnov distance to a uniform distribution over [min, max]
        if (samples.size() >= 20 && !data.shouldSkip() && avg < 200) {
            // Sorted on a copy because the samples view can't be modified.
            List<Long> sorted = new ArrayList<>(samples);
            Collections.sort(sorted);
            long min = sorted.get(0), max = sorted.get(sorted.size() - 1);
            double range = max - min;
            // A zero range (all intervals equal) would divide by zero in the uniform CDF.
            if (range > 0) {
                double ksMax = 0;
                for (int i = 0; i < sorted.size(); i++) {
                    // Compares the empirical CDF with a straight line from min to max. With 20
                    // values from 100 to 140, the 10th value at 120 gives 10/20 against 20/40, a
                    // gap of 0.
                    double cdfEmp = (double) (i + 1) / sorted.size();
                    double cdfUni = (sorted.get(i) - min) / range;
                    ksMax = Math.max(ksMax, Math.abs(cdfEmp - cdfUni));
                }
                // A distance under 0.08 means the intervals fill their range almost evenly. The sd
                // > 2 test leaves near-constant timings to the regularity test above.
                if (ksMax < 0.08 && sd > 2.0) {
                    data.addViolation("Autoclicker", 1.5);
                    if (data.getViolation("Autoclicker") > 12.0) {
                        plugin.flag(player, "Autoclicker",
                                String.format("ks-uniform (D=%.4f dev=%.1f)", ksMax, sd), event);
                        data.resetViolation("Autoclicker", 5.0);
                    }
                }
            }
        }

        // recent intervals within 1ms of the latest one
        if (samples.size() >= 5 && !data.shouldSkip()) {
            long last = samples.get(samples.size() - 1);
            // The sublist holds the four intervals just before the newest. For …, 100, 101, 99,
            // 100 followed by 100, all four lie within 1 ms, giving 4.
            long consecutiveSame = samples.subList(samples.size() - 5, samples.size() - 1).stream()
                    .filter(v -> Math.abs(v - last) <= 1)
                    .count();
            // Three of the four must match, and at 2.0 a hit the fifth such hit from zero passes
            // 8, sooner if other tests also add.
            if (consecutiveSame >= 3) {
                data.addViolation("Autoclicker", 2.0);
                if (data.getViolation("Autoclicker") > 8.0) {
                    plugin.flag(player, "Autoclicker",
                            String.format("identical-intervals (%d/%d at %dms)",
                                    consecutiveSame, 4, last), event);
                    data.resetViolation("Autoclicker", 4.0);
                }
            }
        }
    }

    /**
     * Tick-quantized timing detection: flags when nearly all click intervals
     * lie within 3ms of a multiple of 50ms (one tick).
     */
    private void checkTickQuantized(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.shouldSkip() || data.checksDisabled) return;
        List<Long> samples = Collections.unmodifiableList(data.clickIntervals);
        // Reads the buffer filled by checkClickIntervalStats and never adds to it itself.
        if (samples.size() < 12) return;

        double cps = 1000.0 / Math.max(1.0, samples.stream().mapToLong(Long::longValue).average().orElse(1000));
        // Under 8 CPS (a mean above 125 ms) the check never runs.
        if (cps < 8) return;

        // count intervals close to a multiple of 50ms
        long tickAligned = samples.stream()
                .filter(v -> v % 50 < 3 || v % 50 > 47)
                .count();

        // An interval counts as tick-aligned when its remainder mod 50 is 0–2 or 48–49, e.g. 101
        // or 149 but not 103. With 12 samples, 85% is 10.2, so 11 must align.
        if (tickAligned >= samples.size() * 0.85) {
            data.addViolation("Autoclicker", 1.0);
            if (data.getViolation("Autoclicker") > 10.0) {
                plugin.flag(player, "Autoclicker",
                        String.format("tick-quantized (%d/%d)", tickAligned, samples.size()), event);
                data.resetViolation("Autoclicker", 5.0);
            }
        }
    }

    /**
     * Attack cooldown check: hits landed faster than the attack speed attribute allows.
     * Skipped when the server TPS is below 19.
     */
    private void checkAttackCooldown(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled) return;
        // Skipped under lag, since slow ticks stretch the tick gaps measured below.
        if (plugin.tpsMonitor != null && plugin.tpsMonitor.tps < 19.0) return;

        // Bukkit reports the attack charge as a 0–1 fraction.
        double cd = player.getAttackCooldown();
        int tick = data.currentTick;

        // A near-full charge only records the tick and returns, so a fully charged hit never
        // scores.
        if (cd >= 0.95) {
            data.lastFullCooldownTick = tick;
            return;
        }

        int last = data.lastFullCooldownTick;
        // Zero means no fully charged hit has been seen yet, so there is no start point.
        if (last == 0) return;

        // Falls back to 4.0 when the attribute is missing or the name lookup throws.
        double attackSpeed = 4.0;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.valueOf("GENERIC_ATTACK_SPEED"));
            if (attr != null) attackSpeed = attr.getValue();
        } catch (Exception ignored) {}

        // Ticks per attack at 20 ticks a second: speed 4 gives 5 ticks, and a sword's 1.6 gives
        // 12.5.
        double expectedCooldownTicks = 20.0 / attackSpeed;

        int dt = tick - last;
        // At speed 1.6 the limit is 10.625 ticks, so a hit 2–10 ticks after the last full charge
        // scores. Gaps of 0 or 1 tick are ignored.
        if (dt < expectedCooldownTicks * 0.85 && dt > 1) {
            data.addViolation("AttackCooldown", 1.5);
            if (data.getViolation("AttackCooldown") > 6.0) {
                // Ticks are shown as milliseconds at 50 ms each.
                plugin.flag(player, "AttackCooldown",
                        String.format("no-swing (elapsed=%dticks/%dms expected=%.1fticks/%dms speed=%.1f)",
                                dt, (long) dt * 50, expectedCooldownTicks,
                                (long) (expectedCooldownTicks * 50), attackSpeed), event);
                data.resetViolation("AttackCooldown", 3.0);
            }
        } else {
            data.decayViolation("AttackCooldown", 0.5);
        }
    }

    /**
     * Killaura angle analysis: the angle between the player's look direction and
     * the center of each hit target, checked for mean and spread.
     */
    private void checkKillauraAngle(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        if (data.checksDisabled || data.shouldSkip()) return;

        Location playerLoc = player.getEyeLocation();
        // Aims at the target's vertical middle: its location (feet) raised by half its height.
        Location targetLoc = target.getLocation().clone().add(0, target.getHeight() / 2.0, 0);

        Vector lookDir = playerLoc.getDirection().normalize();
        Vector toTarget = targetLoc.toVector().subtract(playerLoc.toVector()).normalize();

        double dot = lookDir.dot(toTarget);
        // Clamping keeps acos defined when rounding pushes the dot product just outside −1..1.
        double angleDeg = Math.toDegrees(Math.acos(clamp(dot, -1.0, 1.0)));

        // Stored before the 10-sample check, so the angle buffer fills from the first hit.
        data.addHitAngle(angleDeg);

        List<Double> angles = Collections.unmodifiableList(data.hitAngles);
        if (angles.size() < 10) return;

        double mean = angles.stream().mapToDouble(Double::doubleValue).average().orElse(90.0);
        double sd = populationStdDevOfDoubles(angles);

        // CPS from click timing
        List<Long> intervals = Collections.unmodifiableList(data.clickIntervals);
        // With no click intervals the fallback of 500 ms gives 2 CPS, below both branch limits.
        double avgCps = 1000.0 / Math.max(1.0,
                intervals.stream().mapToLong(Long::longValue).average().orElse(500));

        // The largest yaw turn in the buffer, so a player who isn't turning never scores here.
        double peakRot = data.yawDeltas.stream().mapToDouble(Math::abs).max().orElse(0.0);
        boolean perfectSnap = mean < 11.0 && sd < 3.2;
        // Small mean angle with little spread, while turning more than 2.5° at 7 CPS or more.
        if (perfectSnap && peakRot > 2.5 && avgCps >= 7.0) {
            data.addViolation("Killaura", 1.5);
            if (data.getViolation("Killaura") > 10.0) {
                plugin.flag(player, "Killaura",
                        String.format("heuristic-angle (mean=%.2fdeg cps=%.1f)", mean, avgCps), event);
                data.resetViolation("Killaura", 4.0);
            }
        } else if (mean < 4.0 && sd < 2.0 && avgCps >= 5 && peakRot > 1.5) {
            // near-perfect centering while rotating
            data.addViolation("Killaura", 2.0);
            if (data.getViolation("Killaura") > 10.0) {
                plugin.flag(player, "Killaura",
                        String.format("perfect-center (mean=%.2fdeg stddev=%.2f)", mean, sd), event);
                data.resetViolation("Killaura", 4.0);
            }
        } else {
            data.decayViolation("Killaura", 0.3);
        }
    }

    /**
     * AimAssist detection.
     *
     * <p>Checks how well the yaw deltas fit a common divisor (GCD) together with their
     * variance and magnitude, and whether pitch stays locked while the height changes.
     */
    private void checkAimAssist(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled || data.shouldSkip()) return;

        // Above 140 ms ping the rotation data is treated as unreliable; the counter decays and
        // nothing else runs.
        if (data.getPing() > 140) {
            data.decayViolation("AimAssist", 0.6);
            return;
        }

        List<Float> rawYaw = data.yawDeltas;
        List<Float> rawPitch = data.pitchDeltas;
        if (rawYaw.size() < 30) return;

        List<Long> intervals = Collections.unmodifiableList(data.clickIntervals);
        // Too few clicks or hits decays the counter rather than leaving it.
        if (intervals.size() < 8 || data.hitCount < 12) {
            data.decayViolation("AimAssist", 0.4);
            return;
        }

        List<Float> trimmedYaw = removeOutliers(rawYaw);
        if (trimmedYaw.size() < 20) return;

        List<Double> absYaw = new ArrayList<>();
        for (float val : trimmedYaw) {
            float delta = Math.abs(val);
            // ignore very small movements
            if (delta > 0.025) absYaw.add((double) delta);
        }
        if (absYaw.size() < 18) return;

        // A result under 0.001, including 0 for a list of fewer than two values, is raised to
        // 0.001 so the division below stays bounded.
        double totalGcd = listGcd(absYaw);
        if (totalGcd < 0.001) totalGcd = 0.001;

        // share of deltas that are near a multiple of the GCD
        double matchCount = 0;
        for (double x : absYaw) {
            double q = x / totalGcd;
            // A delta matches when its quotient is within 0.1 of a whole number: with a divisor of
            // 0.15, 0.46 gives 3.07 and matches.
            if (Math.abs(q - Math.round(q)) < 0.1) matchCount++;
        }
        double consistency = matchCount / absYaw.size();

        double var = variance(absYaw);
        double meanAbs = absYaw.stream().mapToDouble(Double::doubleValue).average().orElse(0);

        double cpsAvg = 1000.0 / Math.max(1.0, intervals.stream().mapToLong(Long::longValue).average().orElse(180));
        // The ratio needed falls from 0.98 for tiny turns to 0.94 once meanAbs reaches 1.5°; at
        // 0.75° it is 0.96.
        double gcdThreshold = 0.94 + (0.04 * (1.0 - Math.min(1.0, meanAbs / 1.5)));

        if (consistency > gcdThreshold && totalGcd > 0.0015 && var < 0.03 && meanAbs > 0.2 && meanAbs < 8.0
                && cpsAvg >= 5.5 && !data.checksDisabled) {
            data.addViolation("AimAssist", 0.45);
            if (data.getViolation("AimAssist") > 10.0) {
                plugin.flag(player, "AimAssist",
                        String.format("synthetic-rotation (ratio=%.2f var=%.4f avg=%.3f)", consistency, var, meanAbs), event);
                data.resetViolation("AimAssist", 5.0);
            }
        } else {
            data.decayViolation("AimAssist", 0.9);
        }

        // pitch locked while yaw moves
        if (rawPitch.size() >= 20 && rawYaw.size() >= 20) {
            // Uses absolute pitch deltas; a range under 0.0005 with a peak under 0.01 means pitch
            // barely moves.
            double maxPitch = rawPitch.stream().mapToDouble(Math::abs).max().orElse(0);
            double minPitch = rawPitch.stream().mapToDouble(Math::abs).min().orElse(0);
            double range = maxPitch - minPitch;

            if (data.lastLocation != null && range < 0.0005 && maxPitch < 0.01 && meanAbs > 1.0 && cpsAvg >= 6.5) {
                // only when the height changed by more than 1.5 blocks
                if (Math.abs(data.lastLocation.getY() - player.getLocation().getY()) > 1.5) {
                    data.addViolation("AimAssist", 0.35);
                    if (data.getViolation("AimAssist") > 12.0) {
                        plugin.flag(player, "AimAssist",
                                String.format("extreme-pitch-lock (range=%.8f)", range), event);
                        data.resetViolation("AimAssist", 6.0);
                    }
                }
            }
        }
    }

    private static double listGcd(List<Double> vals) {
        // Fewer than two values returns 0, which the caller raises to 0.001.
        if (vals.size() < 2) return 0;
        double result = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            result = gcd(result, vals.get(i));
            // Stops folding once the divisor falls below 0.001, the point where the caller treats
            // it as its floor.
            if (result < 0.001) return result;
        }
        return result;
    }

    // Euclid's algorithm with a 0.001 tolerance
    private static double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // Remainders of 0.001 or less count as zero, so floating values that are nearly multiples
        // still settle. For example, 0.45 and 0.3 reduce to 0.15.
        while (b > 0.001) {
            double t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    /** Attacking while the inventory is open. */
    private void checkInventoryCombat(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.checksDisabled) return;

        // At 2.0 a hit the fourth hit with an open inventory reaches 8 and flags. After the reset
        // to 2, every third such hit flags again.
        if (data.inventoryOpen) {
            data.addViolation("InventoryCombat", 2.0);
            if (data.getViolation("InventoryCombat") > 6.0) {
                plugin.flag(player, "InventoryCombat", "attack with open inventory", event);
                // Only the flagging hit is cancelled, and only when cancelEvents is on.
                if (plugin.cancelEvents) event.setCancelled(true);
                data.resetViolation("InventoryCombat", 2.0);
            }
        } else {
            data.decayViolation("InventoryCombat", 0.8);
        }
    }

    /**
     * Killaura (Legit) detection from several independent rotation signals.
     */
    private void checkKillauraSoft(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // There is no checksDisabled exit at the top; only signal 2 tests that flag. All seven
        // signals share one counter, so a single hit can add up to 11.8 and flag several times.
        List<Float> yaw = data.yawDeltas;
        List<Float> pitch = data.pitchDeltas;
        if (yaw.size() < 12 || pitch.size() < 12) return;

        List<Long> intervals = Collections.unmodifiableList(data.clickIntervals);
        double avgCps = 1000.0 / Math.max(1.0,
                intervals.stream().mapToLong(Long::longValue).average().orElse(500));
        double yawSd = populationStdDevOfFloats(yaw);
        double pitchSd = populationStdDevOfFloats(pitch);
        // Compares the signed value, so only a positive yaw delta above 2.0 sets it.
        boolean hasSignal = yaw.stream().anyMatch(v -> v > 2.0);

        // Signal 1: very low combined yaw/pitch deviation
        if (yawSd + pitchSd < 0.05 && hasSignal) {
            data.addViolation("KillauraSoft", 1.5);
            // At 1.5 a hit, four such hits from zero reach 6.0 and flag.
            if (data.getViolation("KillauraSoft") > 5.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("rotation-smooth (dev=%.5f)", yawSd + pitchSd), event);
                data.resetViolation("KillauraSoft", 4.0);
            }
        }

        // Signal 2: pitch stays stable while yaw moves
        if (pitchSd < 0.01 && yawSd > 0.6 && !data.checksDisabled && avgCps >= 7) {
            data.addViolation("KillauraSoft", 2.0);
            // Uses >=, so three hits at 2.0 from zero reach 6.0 and flag.
            if (data.getViolation("KillauraSoft") >= 5.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("frozen-pitch (yDev=%.3f pDev=%.5f cps=%.1f)", yawSd, pitchSd, avgCps), event);
                data.resetViolation("KillauraSoft", 3.5);
            }
        }

        // Signal 3: low rotation entropy
        double rotEntropy = rotationEntropy(yaw);
        // Entropy under 0.3 also meets signal 6, so above 10 CPS both can add on the same hit.
        if (rotEntropy < 0.4 && hasSignal && yaw.size() >= 16 && avgCps >= 6) {
            data.addViolation("KillauraSoft", 1.8);
            if (data.getViolation("KillauraSoft") >= 8.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("low-entropy (H=%.3f cps=%.1f)", rotEntropy, avgCps), event);
                data.resetViolation("KillauraSoft", 3.5);
            }
        }

        // Signal 4: narrow range of yaw delta magnitudes
        if (yaw.size() >= 16) {
            double yawMax = yaw.stream().mapToDouble(Math::abs).max().orElse(0);
            double yawMin = yaw.stream().mapToDouble(Math::abs).min().orElse(0);
            double yawRange = yawMax - yawMin;

            // Uses magnitudes: deltas all between 1.2 and 1.6 give a range of 0.4 with a peak of
            // 1.6 and score.
            if (yawRange < 0.5 && yawMax > 1.0 && avgCps >= 5) {
                data.addViolation("KillauraSoft", 1.0);
                if (data.getViolation("KillauraSoft") > 7.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("flat-delta-range (range=%.3f max=%.3f)", yawRange, yawMax), event);
                    data.resetViolation("KillauraSoft", 4.0);
                }
            }
        }

        // Signal 5: deviation of yaw jerk (change of change between deltas)
        if (yaw.size() >= 10) {
            List<Double> jerks = new ArrayList<>();
            // Builds size − 2 values from the change between successive absolute differences: yaw
            // 1.0, 1.5, 2.0 gives 0.5 and 0.5, a jerk of 0.
            for (int i = 0; i < yaw.size() - 2; i++) {
                double a1 = Math.abs(yaw.get(i) - yaw.get(i + 1));
                double a2 = Math.abs(yaw.get(i + 1) - yaw.get(i + 2));
                jerks.add(Math.abs(a1 - a2));
            }

            double jerkVar = populationStdDevOfDoubles(jerks);
            // Also needs the first stored yaw delta above 0.1 in the positive direction.
            if (jerkVar < 0.0003 && hasSignal && yaw.get(0) > 0.1) {
                data.addViolation("KillauraSoft", 1.5);
                if (data.getViolation("KillauraSoft") > 7.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("consistent-jerk (var=%.6f)", jerkVar), event);
                    data.resetViolation("KillauraSoft", 3.5);
                }
            }
        }

        // Signal 6: very low entropy at high CPS
        if (avgCps > 10.0 && rotEntropy < 0.3 && hasSignal) {
            data.addViolation("KillauraSoft", 2.0);
            if (data.getViolation("KillauraSoft") > 8.0) {
                plugin.flag(player, "Killaura (Legit)",
                        String.format("robotic-cps-aim (H=%.3f cps=%.1f)", rotEntropy, avgCps), event);
                data.resetViolation("KillauraSoft", 4.0);
            }
        }

        // Signal 7: consecutive yaw deltas of nearly equal magnitude
        if (yaw.size() >= 12 && pitch.size() >= 12) {
            int consecutiveMatches = 0;
            // Compares each delta with the next for i up to size − 3. Pairs such as 1.200 and
            // 1.205 count when the first exceeds 0.5, and six are needed.
            for (int i = 0; i < yaw.size() - 2; i++) {
                double curr = Math.abs(yaw.get(i));
                double next = Math.abs(yaw.get(i + 1));
                if (curr > 0.5 && Math.abs(curr - next) < 0.01) {
                    consecutiveMatches++;
                }
            }
            if (consecutiveMatches >= 6 && hasSignal) {
                data.addViolation("KillauraSoft", 2.0);
                if (data.getViolation("KillauraSoft") > 8.0) {
                    plugin.flag(player, "Killaura (Legit)",
                            String.format("cinematic-smoothing (hits=%d)", consecutiveMatches), event);
                    data.resetViolation("KillauraSoft", 4.0);
                }
            }
        }
    }

/*
 * Scores melee hits on a per-hit basis against several cheat patterns: fake critical hits, excess
 * reach, hitbox misses, kept sprint, fast target switching, multi-target attacks, correlated aim
 * signals and a bot-probability aim score. Every check reads and updates the attacker's
 * PlayerData, which holds the motion history, streaks, samples and named suspicion buffers. Each
 * pattern raises its buffer, and the buffer drains on clean hits. Crossing a threshold calls
 * plugin.flag and then resets the buffer to a nonzero floor, so a repeat offender is flagged again
 * after fewer hits. applyCombatDecay turns the resulting buffer levels into dampening values keyed
 * by monitor names, and the aim check reads and writes those same names.
 */

    /**
     * Passes the hit through a chain of early-return filters, each of which also moves the
     * "Criticals" buffer. Only the strict packet-burst, micro-hop, ground-spoof and long-streak
     * branches ever raise it.
     */
    private void checkCriticals(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Exempt, flying-allowed, mounted or ignored players are skipped, as are players with
        // fewer than 3 tracked ticks, which is too little motion history. The buffer bleeds by 0.5
        // in each of these cases.
        if (data.isExempt() || player.getAllowFlight() || player.isInsideVehicle() || data.isIgnored() || data.getTicksTracked() < 3) {
            data.decreaseBuffer("Criticals", 0.5);
            return;
        }

        var loc = player.getLocation();
        double y = data.motionY;
        double lastY = data.lastMotionY;
        double deltaY = Math.abs(y);
        long now = System.currentTimeMillis();

        // --- 1. ENVIRONMENT & GRACE PERIOD CHECKS ---
        boolean isLiquid = MovementListener.isLiquidBlock(loc);
        boolean isClimbable = MovementListener.isClimbable(loc);
        boolean isFlying = data.flying;
        boolean onGround = data.onGround;
        float fallDist = player.getFallDistance();

        // Grace period of 800ms
        if (onGround || isLiquid || isClimbable || (now - data.graceStartTime < 800)) {
            data.decreaseBuffer("Criticals", 0.6);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // --- 2. LEGITIMATE CRITICALS ALLOWANCE ---

        // Immediate pass if actually falling.
        // High fall distance + negative Y means they are critting.
        if (fallDist > 0.08f && y < -0.02) {
            data.decreaseBuffer("Criticals", 0.8);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // Reads the block that contains the player's location, which is the block at the feet and
        // not the one below them.
        Material blockType = loc.getBlock().getType();
        String matName = blockType.name();

        // A. Honey/Slime/Bed/Stairs/Slabs
        if (matName.contains("VINE") ||
                matName.contains("LADDER") ||
                matName.contains("WATER") ||
                matName.contains("LAVA") ||
                matName.contains("SLIME") ||
                matName.contains("HONEY") ||
                matName.contains("BED") ||
                matName.contains("STAIRS") ||
                matName.contains("SLAB")) {

            data.decreaseBuffer("Criticals", 0.8);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // B. Cobwebs
        if (blockType == Material.COBWEB) {
            data.decreaseBuffer("Criticals", 1.0);
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            return;
        }

        // --- 3. ROBUST MICRO-JITTER LOGIC ---

        List<Vector> history = data.motionHistory;

        // Only process low airtime
        if (history.size() >= 2 && data.airTicks <= 2 && fallDist < 0.03f) {
            double m0 = history.get(0).getY();
            double m1 = history.get(1).getY();

            // m0 < -0.03: Falling/Loading (Starting position for packet burst)
            boolean strictMatch = m0 < -0.03 && m1 > 0.02 && m1 < 0.22 && !isFlying;

            if (strictMatch) {
                data.incrementCriticalStreak();

                // STRICT SCORING: The classic "up-down-up-down" needs to get high fast.
                data.increaseBuffer("Criticals", 2.5);

                if (data.criticalStreak >= 2 && data.getBuffer("Criticals") >= 5.0) {
                    plugin.flag(player, "Criticals", String.format("packet-burst-strict (m0=%.3f m1=%.3f)", m0, m1), event);
                    data.setBuffer("Criticals", 2.0);
                }
                // Returning here keeps the micro-hop, ground-spoof and streak branches from also
                // scoring this hit.
                return;
            }
        }

        // --- 4. MICRO HOP CRIT (Emulation of small packet crits) ---
        // Detect super tiny ascend -> immediately near zero / neg check sequences that manipulate the crit bit
        if (!isFlying && !onGround && data.airTicks <= 2 && fallDist < 0.03f) {
            // Three conditions must all hold: y must lie between -0.003 and 0.085, the fall
            // distance must be under 0.08, and y must differ from lastY by less than 0.012.
            boolean tinyAscend = y > -0.003 && y < 0.085;
            boolean resetSoon = player.getFallDistance() < 0.08f;
            boolean velAnomaly = Math.abs(y - lastY) < 0.012; // Abnormally consistent motion

            if (tinyAscend && resetSoon && velAnomaly) {
                data.incrementMicroHopStreak();
                // The increment grows with the streak as 0.9 plus 0.25 per streak step, capped at
                // 2.4. If each increment adds one, the first three hops add 1.15, 1.4 and 1.65
                // (total 4.2), and the fourth adds 1.9 (total 6.1), so the first flag comes on the
                // fourth hop.
                data.increaseBuffer("Criticals", 0.9 + Math.min(1.5, data.microHopStreak * 0.25));
                if (data.microHopStreak >= 3 && data.getBuffer("Criticals") >= 5.0) {
                    plugin.flag(player, "Criticals", String.format("micro-hop-crit (streak=%d y=%.4f prev=%.4f)", data.microHopStreak, y, lastY), event);
                    data.setBuffer("Criticals", 2.0);
                }
                return;
            }
        } else {
            // Leaving the low-airtime window ends the micro-hop streak; the critical streak is
            // left as it is.
            data.microHopStreak = 0;
        }

        // Instant Criticals (Cheating - Ground Spoof): the client claims air (the on-ground return
        // above) while solid ground lies under the feet and it does not move vertically
        if (!isFlying && MovementListener.hasGroundBelow(loc) && deltaY < 0.001) {
            data.incrementCriticalStreak();
            data.increaseBuffer("Criticals", 2.0);
            if (data.criticalStreak >= 2 && data.getBuffer("Criticals") >= 5.0) {
                plugin.flag(player, "Criticals", "instant-criticals (ground-spoof)", event);
                data.setBuffer("Criticals", 2.5);
            }
            return;
        }

        // Feedback Loop for Suspicious Activity
        if (data.criticalStreak >= 4) {
            data.increaseBuffer("Criticals", 1.5);
            if (data.getBuffer("Criticals") > 6.0) {
                plugin.flag(player, "Criticals", "consecutive-suspicious (count=" + data.criticalStreak + ")", event);
                data.setBuffer("Criticals", 2.0);
            }
        } else {
            data.criticalStreak = 0;
            data.microHopStreak = 0;
            data.decreaseBuffer("Criticals", 0.25);
        }
    }


    // ==================== REACH ====================

    private void checkReach(Player player, PlayerData data, Entity target, EntityDamageByEntityEvent event) {
        // Only creative mode is exempt; every other game mode goes through the full reach logic.
        GameMode gameMode = player.getGameMode();
        if (gameMode == GameMode.CREATIVE) {
            return;
        }

        Location eyeLoc = player.getEyeLocation();
        Vector eyePos = eyeLoc.toVector();
        int ping = data.getPing();
        double conf = data.getConfidence();

        PlayerData targetData = null;
        if (target instanceof Player) {
            targetData = plugin.getPlayerData((Player) target);
        }

        // targetData stays null for non-player targets, and it is passed to the distance
        // computation as null in that case.
        double distance = MovementSimulator.getReachDistance(player, target, data, targetData);

        double vel = MovementSimulator.getAllowedSpeed(data);
        // Ping adds ping/2200 blocks, capped at 0.25, and is scaled by 0.85 above 250 ms. Example:
        // 200 ms gives 0.091, while 300 ms gives 0.136, reduced to 0.116.
        double pingComp = Math.min(ping / 2200.0, 0.25);
        // Confidence can add at most 0.035, a cap reached at a confidence of 8.75.
        double confComp = Math.min(conf / 250.0, 0.035);
        if (ping > 250) {
            pingComp *= 0.85;
        }
        double conPingComp = (data.lagging) ? 0.08 : 0;
        double velocityComp = (data.hasRecentVelocity()) ? 0.12 : 0.0;
        double boostComp = (data.boostedVelocity) ? 0.25 : 0.0;
        double pingVariance = data.getPingVariance();
        double exPing = 0.0;
        // Ping variance above 15 adds 0.08 and variance above 10 adds 0.04; anything lower adds
        // nothing.
        if (pingVariance > 15.0) {
            exPing = 0.08;
        } else if (pingVariance > 10.0) {
            exPing = 0.04;
        }
        // The allowed distance starts at 3.0 blocks and adds each term above. Example: an allowed
        // speed of 0.2 and 100 ms ping with no other terms give 3.245.
        double compensation = 3.0
                + Math.max(0.0, vel)
                + pingComp
                + confComp
                + conPingComp
                + velocityComp
                + boostComp
                + exPing;
        double targetSpeed = target.getVelocity().length();
        // A moving target adds 0.3 times its speed, capped at 0.15. Example: a speed of 0.3 adds
        // 0.09, and the cap is reached at a speed of 0.5.
        if (targetSpeed > 0.1) {
            compensation += Math.min(0.15, targetSpeed * 0.3);
        }

        // The sample is recorded on every non-creative hit, before the distance is compared with
        // the allowance.
        data.addReachSample(distance);
        boolean passedDeepMonitor = data.isMonitorActive("combat-reach-deep", System.currentTimeMillis());

        // Starts at 1.0 and is lowered by ping and confidence, then clamped to [0.2, 0.99].
        // Example: 100 ms ping subtracts 0.25 and a confidence of 30 subtracts 0.25, leaving 0.5.
        // That value halves any overflow score and rules out cancelling the hit.
        double reachConfidence = 1.0
                - Math.min(0.35, ping / 400.0)
                - Math.min(0.25, conf / 120.0);
        if (data.lagging) {
            reachConfidence -= 0.25;
        }
        if (data.hasRecentVelocity()) {
            reachConfidence -= 0.10;
        }
        if (targetSpeed > 0.4) {
            reachConfidence -= 0.10;
        }
        reachConfidence = clamp(reachConfidence, 0.2, 0.99);

        if (distance > compensation) {
            double overflow = distance - compensation;
            // Example: an overflow of 0.05 scores 0.75 (the floor). An overflow of 0.15 scores
            // 2.25 + 2 = 4.25, and an overflow of 0.25 scores 3.75 + 5 = 8.75.
            double overflowScore = overflow * 15.0;

            if (overflow > 0.1) {
                overflowScore += 2.0;
            }
            if (overflow > 0.2) {
                overflowScore += 3.0;
            }

            double weightedScore = Math.max(0.75, overflowScore);
            if (reachConfidence < 0.6) {
                weightedScore *= 0.5;
            }
            data.increaseBuffer("Reach", weightedScore);

            // With no recent velocity, a single overflow of 0.25 (8.75) flags immediately, while
            // overflows of 0.05 need four hits (0.75 each).
            double flagLimit = data.hasRecentVelocity() ? 5.0 : 3.0;
            if (data.getBuffer("Reach") >= flagLimit) {
                // The buffer is reset to 1.0 whether or not alertBuffer suppresses the flag.
                var decision = alertBuffer.evaluate(player, "Reach", overflow, String.format("%.2f", distance));
                if (!decision.suppressed) {
                plugin.flag(player, "Reach", String.format("%.2f", distance), event);
                    if (plugin.cancelEvents) {
                        // High-confidence only: major overflow or distance beyond plausible range.
                        if (reachConfidence > 0.7 && (overflow > 0.1 || distance > 3.8)) {
                            event.setCancelled(true);
                        }
                    }
                }
                data.setBuffer("Reach", 1.0);
            }
            } else {
                data.decreaseBuffer("Reach", 0.15);
                alertBuffer.reset(player, "Reach");
            }

        // Average of the recorded reach samples
        if (passedDeepMonitor && distance > 3.15 && !data.lagging) {
            // The unmodifiable wrapper is a read-only view, so the stream below iterates
            // data.reachSamples itself.
            List<Double> snapshot = Collections.unmodifiableList(data.reachSamples);

            if (snapshot.size() >= 15) {
                double avgReach = snapshot.stream()
                        .mapToDouble(x -> x)
                        .average()
                        .orElse(0.0);

                // avgReach is the mean recorded reach distance in blocks. Example: 100 ms ping
                // with a variance of 12 gives a limit of 3.2 + 0.045 + 0.02 = 3.265.
                if (avgReach > 3.2 + pingComp + (exPing * 0.5)) {
                    // Each such hit adds 1.2, and a flag needs a buffer strictly above 6.0, so six
                    // qualifying hits from empty (7.2). After the reset to 3.0, three more are
                    // needed.
                    data.increaseBuffer("ReachHeuristic", 1.2);
                    if (data.getBuffer("ReachHeuristic") > 6.0) {
                        plugin.flag(player, "Reach", String.format("%.2f", avgReach), event);
                        data.setBuffer("ReachHeuristic", 3.0);
                    }
                } else {
                    data.decreaseBuffer("ReachHeuristic", 0.3);
                }
            }
        }

        if (plugin.isCheckEnabled("combat", "hitbox") && !data.lagging) {
            Vector look = eyeLoc.getDirection();
            Location targetLoc = target.getLocation();

            // The total expansion ranges from 0.18 up to 0.32. Example: 100 ms ping, zero
            // confidence and a still target give 0.18 + 0.04 = 0.22 on every side.
            double baseExpand = 0.18;
            double pingBonus = Math.min(0.06, ping / 2500.0);
            double cpsBonus = Math.min(0.04, conf / 500.0);
            double moveBonus = (target.getVelocity().length() > 0.12) ? 0.04 : 0.0;

            BoundingBox box = getHitbox(target, targetLoc).expand(baseExpand + pingBonus + cpsBonus + moveBonus);
            
            // Casts a ray from the eye along the look direction for up to 7.5 blocks; a null
            // result means the ray never enters the expanded box.
            boolean isClearHit = box.rayTrace(eyePos, look, 7.5) != null;
            
            // Only flag if distance is significant and it's clearly a miss
            boolean isSuspiciousMiss = !isClearHit && distance > 2.2 && distance < compensation + 0.35;
            
            // Low ping (under 140) and no recent velocity are also required. At 0.9 per miss, a
            // flag needs a buffer above 6.0, which takes seven misses from empty.
            if (isSuspiciousMiss && !data.hasRecentVelocity() && ping < 140) { 
                 // Even with expanded hitbox, we missed.
                 data.increaseBuffer("Hitbox", 0.9);
                 if (data.getBuffer("Hitbox") > 6.0) {
                     plugin.flag(player, "Hitbox", "misaligned ray (extreme expansion)", event);
                     data.setBuffer("Hitbox", 2.5);
                 }
            } else {
                data.decreaseBuffer("Hitbox", 0.35);
            }
        }

        if (plugin.isCheckEnabled("combat", "reach")) {
            // Line of sight is governed by the reach toggle, not the hitbox toggle, and uses the
            // target's feet location.
            checkLineOfSight(player, data, target.getLocation());
        }
    }

    /**
     * Builds an axis-aligned box with its base at loc's Y and centred on loc's X and Z. Players
     * always get 0.6 by 1.8. Example: a player at (10, 64, 10) gives (9.7, 64, 9.7) to (10.3,
     * 65.8, 10.3). Other entities reuse their own X width and height, and the X width is applied
     * to Z as well.
     */
    private static BoundingBox getHitbox(Entity e, Location loc) {
        double width = 0.6, height = 1.8;

        if (!(e instanceof Player)) {
            BoundingBox bb = e.getBoundingBox();
            width = bb.getWidthX();
            height = bb.getHeight();
        }

        return new BoundingBox(
                loc.getX() - width / 2, loc.getY(), loc.getZ() - width / 2,
                loc.getX() + width / 2, loc.getY() + height, loc.getZ() + width / 2
        );
    }

    private void checkKeepSprint(Player player, PlayerData data,
            EntityDamageByEntityEvent event) {
        // Only runs while the attacker is sprinting, has no recent velocity and has at least 10
        // tracked ticks.
        if (!player.isSprinting() || data.hasRecentVelocity() || data.getTicksTracked() < 10) {
            return;
        }

        double kb = data.speedAfterHit;
        double baseThreshold = 0.22;

        // The speedBeforeHit > 0.0 test guards the division. When speedAfterHit is at or below
        // 0.22, the buffer is left untouched.
        if (kb > baseThreshold && data.speedBeforeHit > 0.0) {
            double efficiency = kb / data.speedBeforeHit; // >= 0.95 means nearly full preservation
            if (efficiency >= 0.95) {
                // Adds 1.2 per hit, so a flag at 8.0 takes seven hits from empty (8.4). It is
                // reported under "Killaura", and after the reset to 4.0, four more hits are
                // needed.
                data.increaseBuffer("KeepSprint", 1.2);
                if (data.getBuffer("KeepSprint") >= 8.0) {
                    plugin.flag(player, "Killaura", "KeepSprint (velocity reduction check)", event);
                    data.setBuffer("KeepSprint", 4.0);
                }
            } else {
                data.decreaseBuffer("KeepSprint", 0.3);
            }
        }
    }

    private void checkRapidSwitch(Player player, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent event) {
        // A) Quick switch (classic, in sequence)
        List<Entity> recentTargets = data.recentTargets;
        if (recentTargets.isEmpty()) {
            return;
        }

        // Compares against the first entry of recentTargets. If that entry is null or has the same
        // id, nothing below runs, including recordTarget.
        Entity last = recentTargets.get(0);
        if (last != null && last.getEntityId() != currentTarget.getEntityId()) {
            long delta = now - data.lastAttackTime;
            // A gap of more than 120 ms since lastAttackTime ends the method before the
            // multi-target window is updated.
            if (delta > 120) {
                return; 
            }

                Location eye = player.getEyeLocation();
                Vector v1 = last.getLocation().toVector().subtract(eye.toVector());
                Vector v2 = currentTarget.getLocation().toVector().subtract(eye.toVector());
                // Zero-length direction vectors are rejected, because normalising them would give
                // NaN and poison the angle.
                if (v1.lengthSquared() < 1.0E-6 || v2.lengthSquared() < 1.0E-6) {
                    return;
                }
                // The dot product is clamped to [-1, 1] so that rounding cannot push acos outside
                // its domain.
                double angle = Math.toDegrees(Math.acos(clamp(v1.normalize().dot(v2.normalize()), -1.0, 1.0)));

                // Example: targets on opposite sides of the player (about 180°) hit 50 ms apart
                // add 2.2, so the second such switch passes 4.0 (4.4) and flags. KillauraSoft
                // rises alongside it but never flags here.
                if (angle > 85 && delta < 70 && !data.lagging && !data.hasRecentVelocity()) {
                    data.increaseBuffer("MultiAura", 2.2);
                    data.increaseBuffer("KillauraSoft", 1.2);
                    if (data.getBuffer("MultiAura") > 4.0) {
                        plugin.flag(player, "MultiAura", String.format("rapid-switch (%.1fdeg in %dms)", angle, delta), event);
                        data.setBuffer("MultiAura", 2.0);
                    }
                }
            data.recordTarget(currentTarget.getEntityId(), now);
            // Counts every timestamp in targetHitTimes from the last 500 ms, including the one
            // just recorded.
            int uniqueWindow = 0;
            long windowStart = now - 500;
            for (Long ts : data.targetHitTimes.values()) {
                if (ts >= windowStart) uniqueWindow++;
            }
            List<Long> intervals = Collections.unmodifiableList(data.clickIntervals);
            // Clicks per second come from the mean of the click intervals. Example: a mean of 100
            // gives 10.0; an empty list gives 0, which never passes the 8.0 test.
            double cpsVal = intervals.isEmpty() ? 0 : (1000.0 / intervals.stream().mapToLong(Long::longValue).average().orElse(1000));
            if (uniqueWindow >= 3 && cpsVal > 8.0 && !data.lagging && !data.hasRecentVelocity()) {
                // Adds 3.0 per hit, so the third qualifying hit passes 8.0 (9.0). After the reset
                // to 4.0, two more are needed.
                data.increaseBuffer("MultiAuraWindow", 3.0);
                if (data.getBuffer("MultiAuraWindow") > 8.0) {
                    plugin.flag(player, "MultiAura", String.format("multi-target (%d unique in 500ms cps=%.1f)", uniqueWindow, cpsVal), event);
                    data.setBuffer("MultiAuraWindow", 4.0);
                }
            } else {
                data.decreaseBuffer("MultiAuraWindow", 0.5);
            }
        }
    }

    /**
     * Runs the same 500 ms multi-target window as the one inside checkRapidSwitch, but with no
     * preconditions on the previous target or timing.
     */
    private void checkMultiTargetWindow(Player player, PlayerData data, Entity currentTarget, long now, EntityDamageByEntityEvent event) {
        data.recordTarget(currentTarget.getEntityId(), now);
        int unique = 0;
        long start = now - 500;
        for (Long ts : data.targetHitTimes.values()) if (ts >= start) unique++;
        List<Long> intervals = Collections.unmodifiableList(data.clickIntervals);
        double cpsVal = intervals.isEmpty()?0:(1000.0/intervals.stream().mapToLong(Long::longValue).average().orElse(1000));
        if (unique >= 3 && cpsVal > 8.0 && !data.lagging && !data.hasRecentVelocity()) {
            data.increaseBuffer("MultiAuraWindow", 3.0);
            if (data.getBuffer("MultiAuraWindow") > 8.0) {
                plugin.flag(player, "MultiAura", String.format("multi-target (%d unique in 500ms cps=%.1f)", unique, cpsVal), event);
                data.setBuffer("MultiAuraWindow", 4.0);
            }
        } else {
            data.decreaseBuffer("MultiAuraWindow", 0.5);
        }
    }

    /**
     * For each buffer above its own floor, the dampening value is base + min(cap, buffer ×
     * factor). Example: a Reach buffer of 5.0 gives 0.8 + 0.6 = 1.4, and its 1.5 cap is reached at
     * a buffer of 12.5.
     */
    private static void applyCombatDecay(PlayerData data, long now) {
        if (data.getBuffer("Reach") > 1.0) {
            double dampen = 0.8 + Math.min(1.5, data.getBuffer("Reach") * 0.12);
            data.applyDampening("combat-reach", dampen, now);
        }
        if (data.getBuffer("Hitbox") > 1.5) {
            double dampen = 0.6 + Math.min(1.2, data.getBuffer("Hitbox") * 0.1);
            data.applyDampening("combat-hitbox", dampen, now);
        }
        if (data.getBuffer("Killaura") > 2.0) {
            double dampen = 0.9 + Math.min(1.8, data.getBuffer("Killaura") * 0.1);
            data.applyDampening("combat-killaura", dampen, now);
        }
        if (data.getBuffer("KillauraSoft") > 2.5) {
            double dampen = 0.7 + Math.min(1.4, data.getBuffer("KillauraSoft") * 0.08);
            data.applyDampening("combat-killaura-soft", dampen, now);
        }
        if (data.getBuffer("Criticals") > 1.2) {
            double dampen = 0.6 + Math.min(1.2, data.getBuffer("Criticals") * 0.12);
            data.applyDampening("combat-criticals", dampen, now);
        }
        if (data.getBuffer("MultiAura") > 1.2) {
            double dampen = 0.7 + Math.min(1.4, data.getBuffer("MultiAura") * 0.11);
            data.applyDampening("combat-multiaura", dampen, now);
        }
        // Autoclicker is only ever raised as a violation level (checkClickIntervalStats), never as a
        // buffer.
        if (data.getViolation("Autoclicker") > 1.2) {
            double dampen = 0.6 + Math.min(1.2, data.getViolation("Autoclicker") * 0.09);
            data.applyDampening("combat-autoclicker", dampen, now);
        }
        // "combat-aim-ml" is the same key that checkAimMl dampens and tests with isMonitorActive.
        if (data.getBuffer("KillauraML") > 1.0) {
            double dampen = 0.9 + Math.min(1.8, data.getBuffer("KillauraML") * 0.12);
            data.applyDampening("combat-aim-ml", dampen, now);
        }
    }

    /**
     * Sums several aim signals, subtracts credits for confidence and ping, and flags only past
     * 3.5. Example: aimRisk 1.0, crossMatch 0.8, Killaura buffer 4, consistency 0.5, shredding 2,
     * angleAnomaly 0.9, confidence 60 and ping 70 give 1 + 0.8 + 0.7 + 0.5 + 0.4 + 0.48 - 0.5 -
     * 0.1 = 3.28. That is below 3.5, so it decays.
     */
    private void checkKillauraCorrelation(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (data.lagging || data.hasRecentVelocity()) {
            return;
        }

        long now = System.currentTimeMillis();
        double aimRisk = data.aimRisk;
        double crossMatch = data.getCrossMatch();
        double killBuffer = data.getBuffer("Killaura");
        double aimFloor = 1.0 - data.consistency;
        double aimShredding = Math.min(0.8, data.getAimShredding() * 0.2);
        double impossibleAngle = Math.max(0.0, data.angleAnomaly - 0.7) * 2.4;
        double confidenceCredit = Math.min(0.8, data.getConfidence() / 120.0);
        double latencyCredit = Math.min(0.4, data.getPing() / 700.0);

        double correlation = aimRisk
                + crossMatch
                + (Math.max(0.0, killBuffer - 2.0) * 0.35)
                + aimFloor
                + aimShredding
                + impossibleAngle
                - confidenceCredit
                - latencyCredit;

        // Several heuristics converging becomes an explicit alert path.
        if (correlation < 3.5 || crossMatch < 0.30) {
            data.decayCorrelation(0.12);
            return;
        }

        // A false result from the cooldown ends the method with no flag and no buffer change.
        if (!tryAlertWithCooldown(data, "KillauraCorrelation", correlation, now)) {
            return;
        }

        plugin.flag(player, "Killaura",
                String.format("correlated-heuristics (conf=%.2f risk=%.2f cross=%.2f kBuf=%.2f)",
                        correlation, aimRisk, crossMatch, data.getBuffer("Killaura")), event);
        // Raising Killaura feeds back into later correlations at 0.35 per point above 2.
        // KillauraCorrelation is capped at 10.
        data.increaseBuffer("Killaura", 1.2);
        data.setBuffer("KillauraCorrelation", Math.min(10.0, data.getBuffer("KillauraCorrelation") + 1.0));
        data.recordAlert("killaura-correlation");
    }

    // ===== AIM ML (Heuristic Botness) =====
    private void checkAimMl(Player player, PlayerData data, EntityDamageByEntityEvent event, long now) {
        // Only when recently hit.
        if (now - data.lastAttackTime > 1500) return; // no recent targeting
        // Runs only while the aim monitor is active. Players who are very consistent (above 0.82)
        // with no shredding are also skipped unless the trusted monitor is active.
        if (!data.isMonitorActive("combat-aim-ml", now)) return;
        if (data.consistency > 0.82 && data.getAimShredding() == 0 && !data.isMonitorActive("combat-aim-ml-trusted", now)) {
            return;
        }

        double raw;
        // A model score computed within the last 40 ms is reused, so bursts of hits do not rerun
        // the model.
        if (now - data.mlScoreTime <= 40L) {
            raw = data.mlScore;
        } else {
            raw = BotProbabilityModel.calculateBotProbability(data.yawSamples, data.pitchSamples);
            data.setMlScore(raw, now);
        }
        double score = data.updateMlEwma(raw);

        // The smoothed score is updated before this test, so the first ten samples still feed it
        // without being judged.
        if (data.mlSampleCount < 10) {
            return;
        }

        double crossMatch = data.getCrossMatch();
        double threshold = 0.78;
        // With 25 or more baseline samples, the threshold becomes the baseline plus max(0.08, 2.2
        // × deviation), clamped to [0.72, 0.92]. Example: a baseline of 0.6 with a deviation of
        // 0.05 gives 0.71, which rises to 0.72. A baseline of 0.75 with a deviation of 0.1 gives
        // 0.97, which falls to 0.92.
        if (data.mlBaselineSamples >= 25) {
            double dynamicThreshold = data.mlBaseline + Math.max(0.08, data.getMlDeviation() * 2.2);
            threshold = Math.min(Math.max(0.72, dynamicThreshold), 0.92);
        }
        if (score >= threshold) {
            data.increaseBuffer("KillauraML", 1.1);
            // Example: a score of 0.85 gives 1.0 + 0.45 = 1.45.
            double dampen = 1.0 + Math.min(1.5, (score - 0.70) * 3.0);
            data.applyDampening("combat-aim-ml", dampen, now);
            if (crossMatch >= 0.70) {
                data.recordAlert("killaura-ml");
            }
        } else {
            data.decreaseBuffer("KillauraML", 0.12);
        }

        // At 1.1 per hit, reaching 6.0 takes six above-threshold hits from empty, and a flag also
        // needs crossMatch of at least 0.80.
        if (data.getBuffer("KillauraML") >= 6.0 && crossMatch >= 0.80 && !data.lagging && !data.hasRecentVelocity()) {
            // Example: a score of 0.9, crossMatch of 0.85 and consistency of 0.4 give 1.8 + 1.62 +
            // 0.85 + 0.6 = 4.87.
            double confidence = 1.8 + (score * 1.8) + crossMatch + (1.0 - data.consistency);
            if (!tryAlertWithCooldown(data, "KillauraML", confidence, now)) {
                return;
            }
            plugin.flag(player, "Killaura", String.format("aim-ml (score=%.3f ewma=%.3f thr=%.3f cross=%.2f conf=%.2f)", raw, score, threshold, crossMatch, confidence), event);
            data.increaseBuffer("Killaura", 1.2);
            // After the reset to 2.8, three more above-threshold hits reach 6.1.
            data.setBuffer("KillauraML", 2.8);
        }
    }

    /**
     * Counts distinct other targets from recentTargets that were attacked within a window scaled
     * by consistency and ping, and scores wide angles between them.
     */
    private void checkMultiAura(Player player, PlayerData data, Entity currentTarget,
                                long now, EntityDamageByEntityEvent event) {

        double consistency = data.consistency;
        int ping = data.getPing();

        List<Entity> recentTargets = data.recentTargets;
        long lastDelta = now - data.lastAttackTime;

        // Dynamic time window
        long window = 180L;
        if (consistency > 0.75) window = 220L;
        else if (consistency < 0.40) window = 160L;

        // Ping compensation
        if (ping > 200) window += 50L;
        else if (ping > 100) window += 25L;

        if (lastDelta > window) {
            return;
        }

        int sameTargetCount = 0;
        double maxAngleDiff = 0;

        Set<Integer> uniqueTargets = new HashSet<>();
        // Seeding the set with the current target's id skips that target and any duplicate ids, so
        // sameTargetCount counts only distinct other valid targets.
        uniqueTargets.add(currentTarget.getEntityId());

        Location eye = player.getEyeLocation();
        Vector currentDir = currentTarget.getLocation()
                .toVector()
                .subtract(eye.toVector())
                .normalize();

        for (Entity recentTarget : recentTargets) {
            if (recentTarget == null || !recentTarget.isValid()) {
                continue;
            }

            int id = recentTarget.getEntityId();
            if (uniqueTargets.contains(id)) continue;

            sameTargetCount++;
            uniqueTargets.add(id);

            Vector tDir = recentTarget.getLocation()
                    .toVector()
                    .subtract(eye.toVector())
                    .normalize();

            double angle = Math.toDegrees(
                    Math.acos(clamp(currentDir.dot(tDir), -1.0, 1.0))
            );

            // Adaptive angle threshold
            double angleThreshold = 120;
            if (consistency > 0.75) angleThreshold = 140;
            else if (consistency < 0.4) angleThreshold = 105;

            // Ping compensation
            if (ping > 150) angleThreshold += 15;
            if (angle > angleThreshold && !data.lagging) {
                // Each target beyond the angle threshold adds 1.5, scaled to 1.05 at high
                // consistency or 1.95 at low consistency.
                double score = 1.5;
                if (consistency > 0.75) score *= 0.7;
                else if (consistency < 0.4) score *= 1.3;
                data.increaseBuffer("MultiAura", score);
            }

            if (angle > maxAngleDiff) {
                maxAngleDiff = angle;
            }
        }

        // Adaptive Multi Aura threshold (Buffer)
        double multiAuraThreshold = 5.0;
        if (consistency > 0.75) multiAuraThreshold = 7.0;
        else if (consistency < 0.4) multiAuraThreshold = 3.5;
        if (sameTargetCount >= 2) {

            // The allowed time grows with the widest angle. Example: 180° gives 250 + 80 = 330 ms,
            // which becomes 264 ms at high consistency or 396 ms at low consistency.
            double timeConstraint = (maxAngleDiff / 720.0) * 1000.0 + 80.0;

            if (consistency > 0.75) timeConstraint *= 0.8;
            else if (consistency < 0.4) timeConstraint *= 1.2;

            if (lastDelta < timeConstraint) {

                data.increaseBuffer("MultiAura", 2.0);

                if (data.getBuffer("MultiAura") > multiAuraThreshold) {
                    plugin.flag(player, "MultiAura",
                            String.format("%d targets (%.0fdeg in %dms)",
                                    sameTargetCount + 1, maxAngleDiff, lastDelta),
                            event);
                    // The reset keeps 60% of the threshold, e.g. 4.2 when the threshold is 7.0.
                    data.setBuffer("MultiAura", multiAuraThreshold * 0.6);
                }
            } else {
                data.decreaseBuffer("MultiAura", 0.5);
            }
        } else if (sameTargetCount > 0 && data.getPingVariance() > 15) {

            // A single other target only scores when ping variance is above 15, adding 0.8 per
            // hit.
            data.increaseBuffer("MultiAura", 0.8);

            if (data.getBuffer("MultiAura")  > multiAuraThreshold) {
                plugin.flag(player, "MultiAura", "switch-spam", event);
                data.setBuffer("MultiAura", 5.0);
            }
        } else {
            data.decreaseBuffer("MultiAura", 0.2);
        }
    }

/*
 * Detects combat and block-breaking cheats by scoring named per-player suspicion buffers held in
 * PlayerData and calling plugin.flag once a buffer passes its threshold. Each check reads
 * timestamps, rotations and histories from PlayerData, adds weight to a buffer on suspicious input
 * and decays it otherwise. After a flag the buffer is reset to a lower value rather than zero, so
 * a repeat flag needs fresh evidence but less than the first one did. Static helpers supply the
 * math: rotation granularity and entropy, outlier trimming, estimated mining speed, hitboxes and
 * NPC detection.
 */

    // ── NoSlow ────────────────────────────────────────────────────────────────

    private void checkNoSlow(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Measures only the case where the player is both using an item and sprinting, which is
        // the combination this check scores.
        if (data.exempt || !data.usingItem) return;
        if (!player.isSprinting()) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) return;
        String type = hand.getType().name();
        // Classifies the held item by substring of its material name, so any name containing SWORD
        // or BOW qualifies, while POTION and TRIDENT must match exactly.
        boolean slowing = type.contains("BOW") || type.contains("CROSSBOW")
                || type.contains("SWORD") || type.contains("SHIELD")
                || type.equals("POTION") || type.contains("FOOD") || type.contains("EAT")
                || type.equals("TRIDENT");
        if (!slowing) return;

        double spd = data.horizontalSpeed;
        // Base speed limit 0.18. Speed II (amplifier 1) scales it by 1 + 0.2 × 2 = 1.4, giving
        // 0.252, and recent velocity adds 0.10, for 0.352.
        double exp = 0.18;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect ef = player.getPotionEffect(PotionEffectType.SPEED);
            if (ef != null) exp *= 1.0 + 0.2 * (ef.getAmplifier() + 1);
        }
        if (data.hasRecentVelocity()) exp += 0.10;

        // Scores +1.0 per violating call. A fresh buffer passes 15 on the 16th consecutive
        // violation, and after the reset to 5 it takes 11 more.
        if (spd > exp && data.getMoveTicks() > 5) {
            data.addBuffer("NoSlow", 1.0);
            if (data.getBuffer("NoSlow") > 15) {
                plugin.flag(player, "NoSlow", String.format("sprint-item (v=%.3f exp=%.3f item=%s)", spd, exp, hand.getType().name()), event);
                data.setBuffer("NoSlow", 5.0);
            }
        } else {
            data.decayBuffer("NoSlow", 0.5);
        }
    }

    /**
     * Runs the rotation analysis with the target's current location standing in for a
     * packet-supplied position.
     */
    private void checkAttackAngle(Player attacker, Entity target) {
        checkKillauraRotation(attacker, target, target.getLocation());
    }

    /**
     * Killaura packet-window analysis of an attack on a player, using the
     * target location given by the packet.
     */
    public final void checkKillauraRotation(Player player, Entity target, Location packetLoc) {
        PlayerData data = plugin.getPlayerData(player);
        // Skips players without data, a disabled plugin, exempt players and players with recent
        // velocity before any buffer is touched.
        if (data == null || !plugin.checksEnabled) return;
        if (data.exempt || data.hasRecentVelocity()) return;
        if (!(target instanceof Player)) return;

        boolean recentVel = data.hasRecentVelocity();
        long now = System.currentTimeMillis();

        // ── A: Aim geometry ──────────────────────────────────────────────────
        Location pLoc  = player.getLocation();
        double lx = packetLoc.getX() - pLoc.getX();
        double lz = packetLoc.getZ() - pLoc.getZ();
        // Yaw 0 faces +Z and yaw grows toward −X. A target 1 block toward +X gives lx = 1, lz = 0,
        // so atan2(−1, 0) = −90°.
        float expectedYaw   = (float) Math.toDegrees(Math.atan2(-lx, lz));
        // Aims from the attacker's eye to the target's vertical midpoint. Negating the height
        // difference makes looking down a positive pitch, matching Bukkit's pitch sign.
        float expectedPitch = (float) Math.toDegrees(Math.atan2(
            -(packetLoc.getY() + target.getHeight()/2.0
              - (pLoc.getY() + player.getEyeHeight())),
            Math.sqrt(lx*lx + lz*lz)));

        // The yaw difference is wrapped through normalizeYaw before abs, so headings on either
        // side of ±180 are compared by their short way round.
        float yawDiff   = Math.abs(normalizeYaw(pLoc.getYaw() - expectedYaw));
        float pitchDiff = Math.abs(pLoc.getPitch() - expectedPitch);
        float limit     = recentVel ? 110f : 75f;

        // ── B: FOV / impossible snap ─────────────────────────────────────────
        if (yawDiff > 95f || (!recentVel && pitchDiff > 85f)) {
            // A heavy weight of 10 means two such hits with no decay in between reach 20 and flag
            // at the 18 threshold. The buffer then resets to 8.
            data.addBuffer("Killaura", 10.0);
            data.recordSignal("packet-combat-fov", 2.0, now);
            if (data.getBuffer("Killaura") >= 18) {
                plugin.flag(player, "Killaura", String.format("blatant-fov (yDiff=%.1f)", yawDiff), null);
                data.setBuffer("Killaura", 8.0);
            }
        } else if (yawDiff > limit || (!recentVel && pitchDiff > limit)) {
            data.addBuffer("Killaura", recentVel ? 2.5 : 2.2);
            data.recordSignal("packet-combat-angle", 1.1, now);
            if (data.getBuffer("Killaura") >= 11) {
                plugin.flag(player, "Killaura", String.format("blatant-packet (yDiff=%.1f pDiff=%.1f)", yawDiff, pitchDiff), null);
                data.setBuffer("Killaura", 5.0);
            }
        }

        // ── C: Attack without swing packet ───────────────────────────────────
        long lastSwing   = data.lastSwingTime;
        // The grace period grows with ping, capped at 400 ms. Ping 150 gives 850 ms, and ping 600
        // gives the maximum of 1100 ms.
        long tolerance   = 700L + Math.min(data.getPing(), 400L);
        // Also requires no interaction within 800 ms, so an attack just after another interaction
        // is not scored as swingless.
        if (!recentVel && now - lastSwing > tolerance && now - data.lastInteractTime > 800L) {
            data.addBuffer("Killaura", 2.5);
            data.recordSignal("packet-combat-noswing", 1.0, now);
            if (data.getBuffer("Killaura") >= 10) {
                plugin.flag(player, "Killaura", "no-swing-packet (" + (now - lastSwing) + "ms)", null);
                data.setBuffer("Killaura", 4.0);
            }
        }

        // ── D: Packet-order violation ─────────────────────────────────────────
        // Flags a use packet arriving 15–500 ms after the last flying packet.
        long flyTime = data.lastFlyingTime;
        long useTime = data.lastAttackTime;
        if (!recentVel && flyTime > 0 && useTime > 0) {
            // Gap between the last use-entity packet and the last flying packet. Fly at 1000 and
            // use at 1040 gives 40, which scores; a 10 ms or 600 ms gap does not.
            long gap = useTime - flyTime;
            if (gap > 15 && gap < 500 && !data.exempt) {
                // Sections B, C and D all add to the same "Killaura" buffer, so several signals in
                // one attack stack before any threshold is checked.
                data.addBuffer("Killaura", 2.0);
                data.recordSignal("packet-order", 1.2, now);
                if (data.getBuffer("Killaura") >= 12) {
                    plugin.flag(player, "Killaura", String.format("packet-order (use=%dms after fly)", gap), null);
                    data.setBuffer("Killaura", 4.0);
                }
            }
        }

        // ── E: Rotation freeze post-attack ───────────────────────────────────
        List<Float> yawHist = data.getYawHistory();
        if (yawHist.size() >= 2) {
            // Compares the first two yaw history entries. A change under 0.04° while the aim is
            // still more than 22° off the target counts as a frozen view.
            float postDelta = Math.abs(normalizeYaw(yawHist.get(0) - yawHist.get(1)));
            if (!recentVel && postDelta < 0.04f && yawDiff > 22f) {
                // Uses its own "KillauraSoft" buffer, which reports under a separate check name
                // and keeps its own thresholds.
                data.addBuffer("KillauraSoft", 1.6);
                if (data.getBuffer("KillauraSoft") >= 7.5) {
                    plugin.flag(player, "Killaura (Legit)", String.format("post-hit-rotation-freeze (hDelta=%.3f yDiff=%.1f)", postDelta, yawDiff), null);
                    data.setBuffer("KillauraSoft", 3.0);
                }
            }
        }

        // Decays only when both yaw and pitch are within 42° of the target, so an attack that
        // scored above may still decay here if its angles were moderate.
        if (yawDiff <= 42f && pitchDiff <= 42f && (!recentVel || now - lastSwing <= Math.max(500L, tolerance))) {
            data.decayBuffer("Killaura", 0.30);
        }
    }

    // ── CrystalAura ───────────────────────────────────────────────────────────

    private void checkCrystalTiming(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        
        long now = System.currentTimeMillis();
        // Time since the previous crystal placement. If lastCrystalTime is still 0, the gap is
        // huge and the decay branch runs.
        long gap = now - data.lastCrystalTime;
        
        // Cooldown: don't alert more than once per 2 seconds to avoid spam
        long sinceLastAlert = now - data.lastCrystalAlert;

        // Too fast (< 50ms)
        if (gap < 50 && !data.exempt) {
            // Weighs a sub-50 ms gap at 2.0. Four in a row reach 8, which passes 6 and flags,
            // provided more than 2 s have passed since the last crystal alert.
            data.addBuffer("CrystalAura", 2.0);
            if (data.getBuffer("CrystalAura") > 6.0 && sinceLastAlert > 2000) {
                plugin.flag(player, "CrystalAura", "too-fast (" + gap + "ms)", null);
                data.setBuffer("CrystalAura", 3.0);
                data.lastCrystalAlert = now;
            }
        } else if (gap < 120 && !data.exempt) {
            data.addBuffer("CrystalAura", 0.8);
            if (data.getBuffer("CrystalAura") > 10.0 && sinceLastAlert > 2000) {
                plugin.flag(player, "CrystalAura", "rapid-rate (" + gap + "ms)", null);
                data.setBuffer("CrystalAura", 4.0);
                data.lastCrystalAlert = now;
            }
        } else {
            // Decays very slowly, so suspicion from fast bursts lingers across many normal
            // placements.
            data.decayBuffer("CrystalAura", 0.05);
        }
        
        // Aim Snap check against PlayerData samples
        PlayerData.Sample sample = data.getLastSample();
        if (sample != null) {
            // Raw difference from the last sample. Unlike the timing and burst flags, the aim-snap
            // flag is not gated by sinceLastAlert.
            float yawChange = Math.abs(player.getLocation().getYaw() - sample.yaw);
            float pitchChange = Math.abs(player.getLocation().getPitch() - sample.pitch);
            // Threshold for aim snap during combat (30 degrees)
            if (yawChange > 30f || pitchChange > 30f) {
                if (gap < 100) { 
                    data.addBuffer("CrystalAura", 2.5);
                    if (data.getBuffer("CrystalAura") > 8.0) {
                        plugin.flag(player, "CrystalAura", "aim-snap (rot=" + yawChange + "/" + pitchChange + ")", null);
                        data.setBuffer("CrystalAura", 4.0);
                    }
                }
            }
        }
        // Records the current placement before the burst count, so it is included in the count
        // below; with crystalaura on, CrystalAuraCheck records it and judges the last five.
        if (plugin.isCheckEnabled("combat", "crystalaura")) crystalAura.checkPlacement(player, data, now);
        else data.addCrystalTime(now);

        // Burst detection
        long burstCount = Collections.unmodifiableList(data.crystalTimes).stream()
            .filter(t -> now - t < BURST_WINDOW_MS).count();
        // Six placements, this one included, inside 500 ms counts as a burst.
        if (burstCount >= MAX_CRYSTALS_IN_WINDOW && !data.exempt) {
            data.addBuffer("CrystalAura", 3.0);
            if (data.getBuffer("CrystalAura") > 6.0 && sinceLastAlert > 2000) {
                plugin.flag(player, "CrystalAura", String.format("burst (%d crystals in %dms)", burstCount, BURST_WINDOW_MS), null);
                data.setBuffer("CrystalAura", 3.0);
                data.lastCrystalAlert = now;
            }
        }
        // Updated last so every gap above is measured from the previous placement, not this one.
        data.lastCrystalTime = now;
    }

    private void checkCrystalSurround(Player player, Location crystalLoc) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.exempt) return;

        long now = System.currentTimeMillis();
        long sinceLastAlert = now - data.lastCrystalAlert;

        // Track crystal placement locations + times
        data.crystalPlaceTimes.addFirst(now);
        // Stores a clone so later changes to the caller's Location object do not alter the stored
        // history.
        data.crystalPlaceLocations.addFirst(crystalLoc.clone());
        // Times and locations are pushed and trimmed together, so index i in both deques refers to
        // the same placement and each holds at most 10.
        while (data.crystalPlaceTimes.size() > 10) {
            data.crystalPlaceTimes.removeLast();
            data.crystalPlaceLocations.removeLast();
        }

        // Count crystals near other players in last 2 seconds
        List<Long> times = new ArrayList<>(data.crystalPlaceTimes);
        // Snapshots into lists for indexed access in the loop below.
        List<Location> locs = new ArrayList<>(data.crystalPlaceLocations);

        // Each other player within 6 blocks of the new crystal is tested on their own, so one
        // placement near two crowded opponents can add to the buffer twice.
        for (Player other : player.getWorld().getPlayers()) {
            if (other.getLocation().distanceSquared(crystalLoc) > 36.0) continue; // skip if > 6 blocks away
            if (other == player) continue;
            Location otherLoc = other.getLocation();
            if (otherLoc.distance(crystalLoc) > 6.0) continue;

            // Count crystals within 4 blocks of other
            int count = 0;
            // Counts placements from the last 2 s within 4 blocks of that opponent. Four or more
            // adds 3.0, and the flag also needs more than 2 s since the last crystal alert.
            for (int i = 0; i < locs.size() && i < times.size(); i++) {
                if (now - times.get(i) < 2000 && locs.get(i).distance(otherLoc) < 4.0) {
                    count++;
                }
            }
            if (count >= 4) {
                data.addBuffer("CrystalAura", 3.0);
                if (data.getBuffer("CrystalAura") > 8.0 && sinceLastAlert > 2000) {
                    plugin.flag(player, "CrystalAura", String.format("surround (%d crystals near %s)", count, other.getName()), null);
                    data.setBuffer("CrystalAura", 4.0);
                    data.lastCrystalAlert = now;
                }
            }
        }
    }

    // ── Nuker ─────────────────────────────────────────────────────────────────

    private void checkNukerSpread(Player player, PlayerData data, BlockBreakEvent event, long now, long lastBreak) {
        if (!plugin.isCheckEnabled("block", "nuker")) return;
        long elapsed = now - lastBreak;
        
        // Track angular spread: if they hit diverse blocks very fast (< 100ms)
        // at high angular deviations, it's likely a script.
        Location playerLoc = player.getEyeLocation();
        // Aims at the block centre rather than its corner, so the directions reflect where the
        // player had to look.
        Location blockLoc = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        Vector toBlock = blockLoc.toVector().subtract(playerLoc.toVector()).normalize();
        
        // Holds the most recent unit direction at the front, capped at 10 entries.
        data.breakDirections.addFirst(toBlock.clone());
        while (data.breakDirections.size() > 10) data.breakDirections.removeLast();
        
        List<Vector> dirs = new ArrayList<>(data.breakDirections);
        if (dirs.size() < 10) return;

        // Count direction pairs more than 75 degrees apart
        int highDeviations = 0;
        // Compares every pair of directions: n directions give n(n−1)/2 pairs, e.g. 45 pairs for
        // 10.
        for (int i = 0; i < dirs.size() - 1; i++) {
            for (int j = i + 1; j < dirs.size(); j++) {
                double dot = dirs.get(i).dot(dirs.get(j));
                // Clamps the dot product to [−1, 1] because rounding in normalised vectors can
                // push it slightly outside, where acos returns NaN.
                double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
                if (angle > 75.0) highDeviations++;
            }
        }
        // Needs both a wide spread and a break within 100 ms of the previous one; any other break
        // decays the buffer by 1.0.
        if (highDeviations >= 12 && elapsed < 100) {
            data.addBuffer("Nuker", 1.5);
            if (data.getBuffer("Nuker") > 12.0) {
                plugin.flag(player, "Nuker", String.format("impossible angular spread (%d pairs, %dms)", highDeviations, elapsed), event);
                data.setBuffer("Nuker", 5.0);
            }
        } else {
            data.decayBuffer("Nuker", 1.0);
        }
    }

    // ── Aim / Entropy analysis helpers ────────────────────────────────────────

    private static long rotationGranularity(List<Float> yaws) {
        // Returns −1 for fewer than two yaws, 1 as soon as the running GCD reaches 1, and 0 if
        // every value is filtered out as noise.
        if (yaws.size() < 2) return -1;
        long g = 0;
        for (float y : yaws) {
            // Scales to integer micro-degrees so a GCD can be taken. Yaws 0.15 and 0.3 become
            // 150000 and 300000, giving a granularity of 150000.
            long scaled = Math.abs(Math.round(y * 1e6));
            if (scaled < 100) continue; // noise filter
            g = gcd(g, scaled);
            if (g == 1) return 1;
        }
        return g;
    }

    private void checkWTap(Player player, PlayerData data, long now) {
        if (!plugin.isCheckEnabled("combat", "killaura")) return;
        if (data.exempt || data.hasRecentVelocity()) return;
        List<Long> attacks = data.getAttackTimes();
        // Needs at least 4 recorded attacks, and then at least 5 within the last 2 s, before
        // sprint timing is examined.
        if (attacks.size() < 4) return;
        
        // Frequency: multiple attacks in a tight window
        long recent = attacks.stream().filter(t -> now - t < 2000L).count();
        if (recent < 5) {
            data.decayBuffer("WTap", 0.2);
            return;
        }

        // Sprint reset check: attacks within 180ms of the last sprint change.
        Long lastStop = data.sprintToggleTimes.peekFirst();
        long lastStopTime = lastStop == null ? 0L : lastStop;
        // Counts attacks within 180 ms of the last sprint change, before or after it. With a
        // change at t = 1000, attacks at 900 and 1150 both count.
        long resetGaps = attacks.stream()
            .filter(t -> Math.abs(t - lastStopTime) < 180)
            .count();

        if (resetGaps >= 1) {
            data.addBuffer("WTap", 1.5);
            if (data.getBuffer("WTap") > 8.0) {
                plugin.flag(player, "WTap", String.format("sprint-reset (freq=%d/2s)", recent), null);
                data.setBuffer("WTap", 4.0);
            }
        } else {
            data.decayBuffer("WTap", 0.3);
        }
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm. gcd(0, x) = x, which lets rotationGranularity start its running
        // value at 0.
        while (b != 0) { long t = b; b = a % b; a = t; }
        return a;
    }

    private static double rotationEntropy(List<Float> yaws) {
        // With fewer than 16 samples it reports full entropy, so short histories never look
        // suspicious.
        if (yaws.size() < 16) return 1.0;
        // Bin yaws into 16 buckets
        int[] bins = new int[16];
        float minYaw = Float.MAX_VALUE;
        float maxYaw = -Float.MAX_VALUE;
        for (float y : yaws) {
            float abs = Math.abs(y);
            if (abs < minYaw) minYaw = abs;
            if (abs > maxYaw) maxYaw = abs;
        }
        // If all absolute yaws are within 0.001 of each other, the binning would divide by about
        // zero, so zero entropy is returned instead.
        if (maxYaw - minYaw < 0.001) return 0.0;

        for (float y : yaws) {
            float normalized = (Math.abs(y) - minYaw) / (maxYaw - minYaw);
            // Maps the normalised value to bins 0–15. The maximum gives 16, which is clamped into
            // bin 15.
            int b = (int) Math.min(15, normalized * 16);
            bins[b]++;
        }
        // Shannon entropy
        double entropy = 0.0;
        for (int count : bins) {
            if (count == 0) continue;
            double p = (double) count / yaws.size();
            entropy -= p * Math.log(p) / Math.log(2);
        }
        // Max entropy for 16 bins = log2(16) = 4.0
        double maxEntropy = Math.log(16) / Math.log(2);
        // Divides by 4 to scale the result to 0–1. One sample per bin gives 1.0, and samples split
        // evenly across two bins give 1 bit, or 0.25.
        return entropy / maxEntropy;
    }

    /** Remove outliers > 2σ. */
    private static List<Float> removeOutliers(List<Float> data) {
        // Returns the input list itself when it is too short or its spread is near zero; otherwise
        // it returns a new filtered list.
        if (data.size() < 4) return data;
        double mean   = data.stream().mapToDouble(Float::doubleValue).average().orElse(0);
        double stddev = populationStdDevOfFloats(data);
        if (stddev < 0.0001) return data;
        // Keeps values within 2 standard deviations. With mean 10 and deviation 2, values from 6
        // to 14 survive.
        return data.stream()
            .filter(v -> Math.abs((v - mean) / stddev) <= 2.0)
            .collect(Collectors.toList());
    }

    private static double blockBreakSpeed(ItemStack tool, Block block, Player player) {
        double speed = 1.0;
        int efficiency = 0;

        // An empty hand keeps the base speed of 1.0 and skips the tool and enchantment logic.
        if (tool != null && tool.getType() != Material.AIR) {
            for (Enchantment ench : tool.getEnchantments().keySet()) {
                String key = ench.getName().toUpperCase();
                if (key.contains("DIG_SPEED") || key.contains("EFFICIENCY")) {
                    efficiency = tool.getEnchantments().get(ench);
                    break;
                }
            }

            // Determine if the tool is effective on the block
            String toolName = tool.getType().name();
            String blockName = block.getType().name();
            boolean effective = false;

            // PICKAXE is tested before AXE because "PICKAXE" also contains "AXE". In the reverse
            // order, pickaxes would be classed as axes.
            if (toolName.contains("PICKAXE")) {
                effective = blockName.contains("STONE") || blockName.contains("ORE") || blockName.contains("IRON") || blockName.contains("GOLD")
                         || blockName.contains("DIAMOND") || blockName.contains("NETHERITE") || blockName.contains("OBSIDIAN")
                         || blockName.contains("DEEPSLATE") || blockName.contains("COAL") || blockName.contains("COPPER")
                         || blockName.contains("LAPIS") || blockName.contains("EMERALD") || blockName.contains("REDSTONE")
                         || blockName.contains("NETHERRACK") || blockName.contains("BASALT") || blockName.contains("BLACKSTONE");
                speed = toolTierSpeed(toolName);
            } else if (toolName.contains("AXE")) {
                effective = blockName.contains("LOG") || blockName.contains("WOOD") || blockName.contains("PLANKS")
                         || blockName.contains("FENCE") || blockName.contains("STAIRS") || blockName.contains("CHEST")
                         || blockName.contains("SIGN") || blockName.contains("DOOR") || blockName.contains("GATE");
                speed = toolTierSpeed(toolName);
            } else if (toolName.contains("SHOVEL")) {
                effective = blockName.contains("DIRT") || blockName.contains("GRASS") || blockName.contains("SAND")
                         || blockName.contains("GRAVEL") || blockName.contains("CLAY") || blockName.contains("SNOW")
                         || blockName.contains("SOUL");
                speed = toolTierSpeed(toolName);
            }

            // Efficiency counts only on blocks the tool is effective on. A diamond pickaxe with
            // level 5 on stone gives 8 + 25 + 1 = 34.
            if (effective && efficiency > 0) {
                speed += (efficiency * efficiency) + 1;
            }
        }

        if (player.getPotionEffect(PotionEffectType.HASTE) != null) {
            int amp = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
            // Haste multiplies by 1 + 0.2 per level, so amplifier 1 gives ×1.4.
            speed *= 1.0 + (0.2 * (amp + 1));
        }
        if (player.getPotionEffect(PotionEffectType.MINING_FATIGUE) != null) {
            int amp = player.getPotionEffect(PotionEffectType.MINING_FATIGUE).getAmplifier();
            // Mining Fatigue multiplies by 0.3 per level: amplifier 0 gives ×0.3, and amplifier 2
            // gives ×0.027.
            speed *= Math.pow(0.3, amp + 1);
        }

        // Simple penalties
        if (!player.isOnGround()) {
            // Being airborne and having the eyes in liquid each divide the speed by 5, so both
            // together divide by 25.
            speed /= 5.0;
        }
        if (player.getEyeLocation().getBlock().isLiquid()) {
            speed /= 5.0;
        }

        return speed;
    }

    /** Base mining speed for the tool's material tier. */
    private static double toolTierSpeed(String toolName) {
        // Matches by name prefix, so "GOLD" also covers GOLDEN_ tool names. Any other prefix, such
        // as wooden tools, falls through to 2.0.
        if (toolName.startsWith("NETHERITE")) return 9.0;
        if (toolName.startsWith("DIAMOND")) return 8.0;
        if (toolName.startsWith("GOLD"))    return 12.0;
        if (toolName.startsWith("IRON"))    return 6.0;
        if (toolName.startsWith("STONE"))   return 4.0;
        return 2.0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  UTILITY
    // ══════════════════════════════════════════════════════════════════════════

    private static BoundingBox entityBox(Entity target, Location loc) {
        double hw, eh;
        // Players always get a fixed 0.6 × 1.8 box regardless of pose. Other entities take their
        // current bounding box's X width and height.
        if (target instanceof Player) {
            hw = 0.6;
            eh = 1.8; // Simplification for players
        } else {
            BoundingBox bb = target.getBoundingBox();
            hw = bb.getWidthX();
            eh = bb.getHeight();
        }
        // Centres the box horizontally on loc and starts it at loc's Y. A player at (10, 64, 10)
        // spans x 9.7–10.3, y 64–65.8 and z 9.7–10.3.
        return new BoundingBox(
                loc.getX() - hw / 2, loc.getY(),      loc.getZ() - hw / 2,
                loc.getX() + hw / 2, loc.getY() + eh, loc.getZ() + hw / 2
        );
    }

    private static boolean isNpc(Entity e) {
        // Only Player entities can be treated as NPCs. Any non-player returns false without
        // further checks.
        if (!(e instanceof Player)) return false;
        if (e.hasMetadata("NPC") || e.hasMetadata("CitizensNPC")) return true;
        Set<String> tags = e.getScoreboardTags();
        for (String t : tags) {
            // Lowercases each tag with Locale.ROOT, so the match does not depend on the server's
            // default locale.
            String lt = t.toLowerCase(Locale.ROOT);
            if (lt.contains("npc") || lt.contains("citizens")) return true;
        }
        // As a last resort, checks the runtime class name, which matches player implementations
        // whose class name contains "npc" or "citizens".
        String cn = e.getClass().getName().toLowerCase(Locale.ROOT);
        return cn.contains("citizens") || cn.contains("npc");
    }

/*
 * Runs anti-cheat combat checks for a player who has just damaged an entity: each private check
 * reads rolling histories and counters kept in the player's PlayerData, compares a statistic with
 * fixed or trust-scaled limits, and on a match adds to a named buffer such as Killaura,
 * AutoClicker, Criticals, Velocity or AutoBlock. When a buffer reaches its check's limit,
 * plugin.flag reports the player and the buffer is reduced, so a further flag needs fresh matches.
 * Several checks share one buffer, so weak evidence from different rotation tests adds up toward
 * the same Killaura flag. Some checks also write state that others read, such as attack times,
 * rotations and lastClickTime, and they often write it before testing exemptions. Static helpers
 * classify target entities by type, compute spread statistics and sample a line of sight through
 * blocks.
 */

    /**
     * Returns a per-type hitbox factor for the given entity.
     * 
     * @param target The entity to estimate hitbox for
     * @return Hitbox factor for the entity type
     */
    private static double getHitboxWidth(Entity target) {
        // Branches are tested in order and the first match returns, so a baby zombie gets 1.6 from
        // the Zombie branch and never reaches the Ageable branch's 2.0.
        if (target instanceof Player) return 1.0;
        if (target instanceof EnderDragon || target instanceof Wither) return 2.5;
        if (target instanceof ElderGuardian) return 2.2;
        if (target instanceof Enderman || target instanceof Shulker || target instanceof Vex) return 2.0;
        if (target instanceof Phantom || target instanceof Ghast) return 2.2;
        if (target instanceof Spider || target instanceof CaveSpider) return 1.8;
        if (target instanceof Silverfish || target instanceof Bee) return 2.1;
        // Width grows with size: a size-4 slime gives 1.5 + 4 × 0.1 = 1.9, and getSize is used as
        // given with no upper limit.
        if (target instanceof Slime s) return 1.5 + s.getSize() * 0.1;
        if (target instanceof MagmaCube mc) return 1.5 + mc.getSize() * 0.1;
        if (target instanceof Zombie || target instanceof Skeleton || target instanceof Creeper) return 1.6;
        if (target instanceof Animals || target instanceof WaterMob) return 1.7;
        if (target instanceof Ageable a && !a.isAdult()) return 2.0;
        return 1.5; // Default hitbox width
    }

    /**
     * Checks if entity is creature-like.
     * 
     * @param target Entity to check
     * @return true if creature-like, false otherwise
     */
    private static boolean isCreatureLike(Entity target) {
        // True for any entity in at least one of these six Bukkit categories; since this is a
        // plain OR, belonging to several changes nothing.
        return target instanceof Creature || target instanceof Monster
                || target instanceof Animals || target instanceof WaterMob
                || target instanceof Ambient || target instanceof Flying;
    }

    /**
     * Checks if entity has evasive movement patterns (teleportation, phasing).
     * 
     * @param target Entity to check
     * @return true if evasive, false otherwise
     */
    private static boolean isEvasive(Entity target) {
        return target instanceof Enderman || target instanceof Shulker
                || target instanceof Vex;
    }

    /**
     * Checks if entity can fly or hover in air.
     * 
     * @param target Entity to check
     * @return true if airborne entity, false otherwise
     */
    private static boolean isAirborne(Entity target) {
        return target instanceof Phantom || target instanceof Ghast
                || target instanceof Vex || target instanceof Bee
                || target instanceof Parrot || target instanceof Bat;
    }

    /**
     * Checks if entity belongs to the ground climber group.
     * 
     * @param target Entity to check
     * @return true if ground climber, false otherwise
     */
    private static boolean isGroundClimber(Entity target) {
        return target instanceof Spider || target instanceof CaveSpider
                || target instanceof Silverfish || target instanceof Enderman
                || target instanceof Creeper;
    }

    /**
     * Checks if entity is stationary (passive mob or barely moving).
     * 
     * @param e Entity to check
     * @return true if stationary, false otherwise
     */
    private static boolean isStationary(Entity e) {
        // Entities outside all six categories, such as players, are never stationary.
        if (!(e instanceof Creature) && !(e instanceof Monster)
                && !(e instanceof Animals) && !(e instanceof WaterMob)
                && !(e instanceof Ambient) && !(e instanceof Flying)) {
            return false;
        }
        // Passive kinds count as stationary whatever their speed; only monsters, creatures and
        // flyers that are none of these reach the speed test.
        if (e instanceof Animals || e instanceof WaterMob || e instanceof Ambient) return true;
        // Speed cut-off on velocity length: a monster moving at 0.1 counts as stationary, one at
        // 0.2 does not; the final false covers only category members that are not LivingEntity.
        if (e instanceof LivingEntity le) return le.getVelocity().length() < 0.15;
        return false;
    }

    /**
     * Calculates standard deviation for a list of float values.
     * 
     * @param values List of float values
     * @return Standard deviation
     */
    private static double populationStdDevOfFloats(List<Float> values) {
        // With fewer than two values this returns 0, the same as perfectly constant input, so
        // callers must supply enough samples themselves; checkAimLock always passes ten.
        if (values.size() < 2) return 0;
        double sum = 0; for (Float v : values) sum += v;
        double avg = sum / values.size();
        double variance = 0;
        for (Float v : values) variance += Math.pow(v - avg, 2);
        // Population form, dividing by n rather than n − 1: for [1, 3] the mean is 2, squared
        // deviations sum to 2, and the result is sqrt(2 / 2) = 1.
        return Math.sqrt(variance / values.size());
    }


    /**
     * Calculates variance for a list of double values.
     * 
     * @param values List of double values
     * @return Variance
     */
    private static double variance(List<Double> values) {
        // Same short-input rule and population form as populationStdDevOfFloats, but returns the
        // variance itself, so [1, 3] gives 1.0.
        if (values.size() < 2) return 0;
        double avg = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        return values.stream().mapToDouble(v -> Math.pow(v - avg, 2)).average().orElse(0);
    }

    /**
     * Checks if there is clear line of sight between two locations.
     * Verifies no solid blocks obstruct the path.
     * 
     * @param from Starting location
     * @param to Target location
     * @return true if clear line of sight exists, false otherwise
     */
    private static boolean hasClearLineOfSight(Location from, Location to) {
        // Locations in different worlds are reported as clear rather than blocked.
        if (from.getWorld() != to.getWorld()) return true;
        Vector dir = to.toVector().subtract(from.toVector()).normalize();
        double dist = from.distance(to);
        // About two samples per block of distance: at 3.2 blocks, ceil(6.4) = 7 points at
        // fractions 0/7 to 6/7 of the way, so the start is tested and the end is not; at zero
        // distance no point is sampled and the result is true.
        int rays = (int) Math.ceil(dist * 2.0);
        for (int i = 0; i < rays; i++) {
            double step = (double) i / rays;
            Vector pos = from.toVector().add(dir.clone().multiply(dist * step));
            Location l = new Location(from.getWorld(), pos.getX(), pos.getY(), pos.getZ());
            Block b = l.getBlock();
            Material mt = b.getType();
            // A solid block ends the test unless its material name contains LEAVES, GLASS or
            // TRAPDOOR, which are treated as see-through.
            if (b.getType().isSolid() && !mt.name().contains("LEAVES") && !mt.name().contains("GLASS") && !mt.name().contains("TRAPDOOR")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detects duplicate look patterns (bot input duplication).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkDuplicateLook(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yaws = d.getYawHistory();
        List<Float> pitches = d.getPitchHistory();
        // Both histories need five entries, and only the first five of each are compared, so
        // longer histories add nothing here.
        if (yaws.size() < 5 || pitches.size() < 5) return;
        
        int duplicates = 0;
        float prevYaw = yaws.get(0);
        float prevPitch = pitches.get(0);
        // Four consecutive pairs are compared, so duplicates reaches 4 only when all five yaw and
        // pitch readings match within 0.001 degrees; yaw differences pass through normalizeYaw
        // first, pitch uses a plain difference.
        for (int i = 1; i < Math.min(yaws.size(), 5); i++) {
            float yawDiff = Math.abs(normalizeYaw(yaws.get(i) - prevYaw));
            float pitchDiff = Math.abs(pitches.get(i) - prevPitch);
            if (yawDiff < 0.001f && pitchDiff < 0.001f) duplicates++;
            prevYaw = yaws.get(i);
            prevPitch = pitches.get(i);
        }
        // Each match adds 2 to the Killaura buffer shared with the other rotation checks; the flag
        // fires at 8, and taking off 4 means roughly two more matches are needed before the next
        // flag.
        if (duplicates >= 4 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.0);
            if (d.getBuffer("Killaura") >= 8.0) {
                plugin.flag(p, "Killaura", "duplicate-look (identical-angles)", e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
    }

    /**
     * Detects packet order abnormalities (attack before swing, synced timing).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkPacketOrder(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        long now = System.currentTimeMillis();
        long last = d.lastSwingTime;
        // Attack time and current rotation are recorded before any exemption or early return, so
        // the histories read by the other Killaura checks stay complete even for exempt players.
        d.lastAttackTime = now;
        d.recordAttack(now);
        d.recordRotation(p.getLocation().getYaw(), p.getLocation().getPitch());
        // Without a recorded swing there is nothing to compare, and the synced-interval test below
        // is skipped as well.
        if (last == 0) return;
        long orderDiff = now - last;
        // orderDiff is negative when the stored swing time is later than this attack; beyond −50
        // ms it is treated as an attack arriving before its swing.
        if (orderDiff < -50 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.5);
            if (d.getBuffer("Killaura") >= 9.0) {
                plugin.flag(p, "Killaura", String.format("packet-order-violation (attack-before-swing %dms)", orderDiff), e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
        
        Queue<Long> arSnap = d.attackTimes;
        if (arSnap.size() >= 5) {
            List<Long> arList = new ArrayList<>(arSnap);
            long firstGap = arList.get(1) - arList.get(0);
            boolean synced = true;
            // Every gap between consecutive attack times must lie within 15 ms of the first gap:
            // for times 0, 80, 160, 245, 320 the gaps 80, 80, 85, 75 all pass, with firstGap 80.
            for (int i = 1; i < arList.size() - 1; i++) {
                long currGap = arList.get(i + 1) - arList.get(i);
                if (Math.abs(currGap - firstGap) > 15) { synced = false; break; }
            }
            // Requires a positive first gap under 100 ms and ping above 60; the attack recorded at
            // the top of this method is already in the queue.
            if (synced && firstGap < 100 && firstGap > 0 && !d.exempt && d.getPing() > 60) {
                d.addBuffer("Killaura", 1.5);
                if (d.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura", String.format("packet-order-synced (interval=%dms)", firstGap), e);
                    d.reduceBuffer("Killaura", 3.0);
                }
            }
        }
    }

    /**
     * Detects repeated attack patterns (scripted macros).
     * Counts repeated triplets of consecutive yaw deltas.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkPatternRepeat(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yawDeltas = d.yawDeltas;
        // At least ten deltas are needed; n deltas give n − 2 overlapping triplets.
        if (yawDeltas.size() < 10) return;
        Map<String, Integer> patterns = new HashMap<>();
        for (int i = 0; i < yawDeltas.size() - 2; i++) {
            // Rounding to four decimals in the key makes deltas equal at that precision count as
            // one triplet, so ten equal deltas produce eight identical keys and pass the 7 limit.
            String tripletKey = String.format("%.4f,%.4f,%.4f", yawDeltas.get(i), yawDeltas.get(i + 1), yawDeltas.get(i + 2));
            patterns.put(tripletKey, patterns.getOrDefault(tripletKey, 0) + 1);
        }
        for (Map.Entry<String, Integer> entry : patterns.entrySet()) {
            if (entry.getValue() >= 7 && !d.exempt && !d.shouldSkipChecks()) {
                d.addBuffer("Killaura", 2.0);
                if (d.getBuffer("Killaura") >= 8.0) {
                    plugin.flag(p, "Killaura", String.format("pattern-detection (repeated=%d times)", entry.getValue()), e);
                    d.reduceBuffer("Killaura", 4.0);
                }
                // Only one repeated triplet is acted on per call, so this check adds at most 2 to
                // the buffer however many triplets repeat.
                break;
            }
        }
    }

    /**
     * Detects aim lock (near-constant yaw and pitch during attacks).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAimLock(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yaws = d.getYawHistory();
        List<Float> pitches = d.getPitchHistory();
        // Fifteen entries are required, but only the latest ten at the tail of each list are
        // measured.
        if (yaws.size() < 15 || pitches.size() < 15) return;
        double yawStd = populationStdDevOfFloats(yaws.subList(yaws.size() - 10, yaws.size()));
        double pitchStd = populationStdDevOfFloats(pitches.subList(pitches.size() - 10, pitches.size()));
        double trust = d.trustLevel;
        // Low trust is required as well as near-constant angles, so a trustLevel of 0.5 or more is
        // never buffered here; its flag limit of 15 is the highest of the Killaura checks shown.
        if (yawStd < 0.08 && pitchStd < 0.08 && !d.exempt && !d.shouldSkipChecks() && trust < 0.5) {
            d.addBuffer("Killaura", 2.5);
            if (d.getBuffer("Killaura") >= 15.0) {
                plugin.flag(p, "Killaura", String.format("aim-lock (yawStd=%.2f pitchStd=%.2f trust=%.2f)", yawStd, pitchStd, trust), e);
                d.reduceBuffer("Killaura", 4.0);
            }
        }
    }

    /**
     * Detects rotation GCD correlation (bot traits in derivatives).
     * 
     * <p>Analyzes yaw rotation deltas for a common GCD.
     * Thresholds depend on the player's trust score.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkRotationGcd(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        double trust = d.trustLevel;
        
        List<Float> yawSnap = d.yawDeltas;
        if (yawSnap.size() < 8) return;
        
        // Collect only the samples greater than 0.1 degrees
        List<Double> validDeltas = new ArrayList<>();
        for (Float delta : yawSnap) {
            // Only positive deltas above 0.1 are kept, so turns in the negative direction and
            // small jitter never enter the GCD.
            if (delta > 0.1) {
                validDeltas.add((double) delta);
            }
        }
        
        // Need 12 valid samples minimum
        if (validDeltas.size() < 12) return;
        
        // Calculate the overall GCD over all valid deltas
        double overallGcd = listGcd(validDeltas);
        // A non-positive result from listGcd means no usable divisor and ends the check.
        if (overallGcd <= 0) return;
        
        double adjustedGcdThreshold = 0.025;
        // Trust moves both limits in bands: above 0.75 the GCD must be under 0.020 and the buffer
        // reach 10; below 0.4 the limits are 0.03 and 6.5; in between, 0.025 and 8.
        if (trust > 0.75) adjustedGcdThreshold = 0.020;
        else if (trust < 0.4) adjustedGcdThreshold = 0.030000000000000002;
        
        // Alert threshold depends on trust
        double alertThreshold = 8.0;
        if (trust > 0.75) alertThreshold = 10.0;
        else if (trust < 0.4) alertThreshold = 6.5;
        
        if (overallGcd > 0 && overallGcd < adjustedGcdThreshold && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 1.5);
            // The signal is recorded on every match, whether or not a flag follows.
            d.recordSignal("combat-rotation-gcd", 1.1, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= alertThreshold) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                // Confidence rises as trust falls: with zero bias and trust 0.3 it is 1.7 + 0 +
                // 0.7 = 2.4.
                double adjustedConf = 1.7 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustLevel);
                // The flag and buffer reduction happen only when tryAlertWithCooldown allows it
                // under the KillauraGCD key; while it refuses, the buffer is not reduced and keeps
                // growing by 1.5 per match.
                if (tryAlertWithCooldown(d, "KillauraGCD", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-gcd (gcd=%.6f conf=%.2f)", overallGcd, adjustedConf), e);
                    d.recordAlert("killaura-gcd");
                    d.reduceBuffer("Killaura", 3.0);
                }
            }
        }
    }

    /**
     * Detects rotation acceleration uniformity (too smooth/mechanical patterns).
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkRotationAcceleration(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        List<Float> yawSnap = d.yawDeltas;
        if (yawSnap.size() < 6) return;
        
        // Calculate acceleration between consecutive deltas
        List<Double> accelerations = new ArrayList<>();
        // Each window of three consecutive deltas yields the change in acceleration, |d_i −
        // 2·d_{i−1} + d_{i−2}|; deltas 1.0, 1.1, 1.2 give accelerations 0.1 and 0.1, so a change
        // of 0.
        for (int i = 2; i < yawSnap.size(); i++) {
            double delta1 = yawSnap.get(i);
            double delta2 = yawSnap.get(i - 1);
            double delta3 = yawSnap.get(i - 2);
            
            // Skip if any delta is too small (noise)
            if (Math.abs(delta1) < 0.05 || Math.abs(delta2) < 0.05 || Math.abs(delta3) < 0.05) continue;
            
            double accel1 = delta1 - delta2;
            double accel2 = delta2 - delta3;
            double accelChange = Math.abs(accel1 - accel2);
            
            accelerations.add(accelChange);
        }
        
        // At least four windows must survive the noise filter; skipped windows do not count, so
        // six deltas can still be too few.
        if (accelerations.size() < 4) return;
        
        double avgAccel = accelerations.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double maxAccel = accelerations.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        
        // Computed before either test but read only by the uniformity test below.
        double accelStd = populationStdDevOfDoubles(accelerations);
        
        // Both the mean and the largest change must be small, so a single window with a change of
        // 0.05 or more prevents this branch.
        if (avgAccel < 0.015 && maxAccel < 0.05 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("Killaura", 2.0);
            d.recordSignal("combat-rotation-accel-low", 1.0, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= 8.0) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                // Same confidence formula as the GCD check with a base of 1.9; each branch passes
                // its own cooldown key to tryAlertWithCooldown.
                double adjustedConf = 1.9 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustLevel);
                if (tryAlertWithCooldown(d, "KillauraAccelLow", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-acceleration (avg=%.2f max=%.2f conf=%.2f)", avgAccel, maxAccel, adjustedConf), e);
                    d.recordAlert("killaura-accel-low");
                    d.reduceBuffer("Killaura", 4.0);
                }
            }
        }
        
        // Uniform acceleration has low deviation
        if (accelerations.size() >= 8 && accelStd < 0.0008 && !d.exempt && !d.shouldSkipChecks()) {
            // This branch is independent of the one above, so one call can add 2.0 + 1.75 = 3.75
            // to the Killaura buffer.
            d.addBuffer("Killaura", 1.75);
            d.recordSignal("combat-rotation-accel-uniform", 1.3, System.currentTimeMillis());
            if (d.getBuffer("Killaura") >= 8.0) {
                // Cooldown protection
                long now = System.currentTimeMillis();
                double adjustedConf = 2.0 + d.getConfidenceBias();
                adjustedConf += (1.0 - d.trustLevel);
                if (tryAlertWithCooldown(d, "KillauraAccelUniform", adjustedConf, now)) {
                    plugin.flag(p, "Killaura", String.format("rotation-accel-uniformity (std=%.4f avg=%.2f conf=%.2f)", accelStd, avgAccel, adjustedConf), e);
                    d.recordAlert("killaura-accel-uniform");
                    d.reduceBuffer("Killaura", 4.0);
                }
            }
        }
    }

    /**
     * Detects AutoClicker patterns (consistency, bursts, distribution).
     * Enhanced with skewness and kurtosis analysis.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAutoClicker(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        // No checks while mining or breaking blocks
        if (d.exempt || d.isMining()
                || d.isBreakingBlock()) return;
        
        // Update click timestamps
        long now = System.currentTimeMillis();
        // The first call only stores a time, so intervals start from the second click;
        // lastClickTime is also read by checkAutoBlock, so which of the two runs first in one
        // event changes the hit-to-block gap that check measures.
        if (d.lastClickTime > 0) {
            d.addClickInterval(now - d.lastClickTime);
        }
        d.lastClickTime = now;
        
        // These statistics are read from PlayerData as stored; this method computes none of them
        // and only feeds it the new interval above.
        double skewness = d.clickSkewness;
        double kurtosis = d.clickKurtosis;
        int burstCount = d.burstCount;
        int evenClicks = d.consistentClickCount;
        
        // Consistent clicks.
        if (evenClicks >= 3 && !d.exempt && !d.shouldSkipChecks()) {
            // All three branches feed the one AutoClicker buffer and can each fire in the same
            // call, adding up to 6.0 at once.
            d.addBuffer("AutoClicker", 2.0);
            if (d.getBuffer("AutoClicker") >= 8.0) {
                plugin.flag(p, "AutoClicker", String.format("consistent-clicks (count=%d)", evenClicks), e);
                d.reduceBuffer("AutoClicker", 3.0);
            }
        }
        
        // Burst patterns.
        if (burstCount >= 3 && !d.exempt && !d.shouldSkipChecks()) {
            d.addBuffer("AutoClicker", 2.5);
            if (d.getBuffer("AutoClicker") >= 8.0) {
                plugin.flag(p, "AutoClicker", String.format("burst-pattern (count=%d)", burstCount), e);
                d.reduceBuffer("AutoClicker", 3.0);
            }
        }

        // Distribution check.
        if (Math.abs(skewness) < 0.2 && Math.abs(kurtosis) < 0.2 && !d.exempt) {
            // Skewness and kurtosis must both be near zero together; this branch flags at 9 rather
            // than 8 and takes off 4.
            d.addBuffer("AutoClicker", 1.5);
            if (d.getBuffer("AutoClicker") >= 9.0) {
                plugin.flag(p, "AutoClicker", String.format("unnatural-clicks (skew=%.3f kurt=%.3f)", skewness, kurtosis), e);
                d.reduceBuffer("AutoClicker", 4.0);
            }
        }
    }

    /**
     * Detects invalid critical hits.
     * Enhanced with consecutive hit tracking and micro-hop detection.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkInvalidCriticals(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        // Ground state is read and stored before any exemption, so the per-player ground history
        // stays current even when the check is skipped.
        boolean onGround = p.isOnGround();
        
        // Update ground status
        d.updateOnGround(onGround);
        
        double fallDistance = p.getFallDistance();
        double hitDamage = e.getDamage();
        
        // Early exits for exempt scenarios
        if (d.exempt) return;
        if (d.shouldSkipChecks()) return;
        // The check runs only once the Criticals buffer already holds 1.5; this method adds
        // nothing while the buffer is below that.
        if (d.getBuffer("Criticals") < 1.5) return;
        // Being on the ground, exempt, in liquid, on a climbable block or in a vehicle clears the
        // consecutive count, so an invalid-critical streak must be unbroken by any of these.
        if (onGround || d.movementExempt || d.environmentExempt) { d.invalidCriticalCount = 0; return; }
        if (MovementListener.isLiquidBlock(p.getLocation()) || MovementListener.isClimbable(p.getLocation())) { d.invalidCriticalCount = 0; return; }
        if (p.isInsideVehicle()) { d.invalidCriticalCount = 0; return; }
        
        double yVelocity = p.getVelocity().getY();
        
        // Damage dealt in the air without any real fall
        if (hitDamage > 1.0 && fallDistance < 0.03 && yVelocity > -0.005 && yVelocity < 0.08) {
            // A hit over 1 damage in the air with under 0.03 fall distance and vertical speed
            // between −0.005 and 0.08 extends the streak; any other airborne hit resets it.
            d.incrementInvalidCriticals();
            // The buffer only grows from the third consecutive such hit, by 1 per hit.
            if (d.invalidCriticalCount >= 3) {
                d.addBuffer("Criticals", 1.0);
                if (d.getBuffer("Criticals") >= 8.0) {
                    plugin.flag(p, "Criticals", String.format("invalid-critical (consecutive=%d fallDist=%.2f Yvel=%.3f)", d.invalidCriticalCount, fallDistance, yVelocity), e);
                    d.reduceBuffer("Criticals", 3.0);
                }
            }
        } else {
            d.invalidCriticalCount = 0;
        }
        
        // Check for micro-hop patterns
        int microHops = d.microHopCount;
        
        // The micro-hop count is read from PlayerData as stored, and adds 0.8 only when the buffer
        // already holds 2.0.
        if (microHops >= 6 && d.getBuffer("Criticals") >= 2.0) {
            d.addBuffer("Criticals", 0.8);
            if (d.getBuffer("Criticals") >= 8.0) {
                plugin.flag(p, "Criticals", String.format("micro-hop-pattern (count=%d)", microHops), e);
                d.reduceBuffer("Criticals", 3.0);
            }
        }
    }

    /**
     * Detects Velocity manipulation.
     * Enhanced with ignored knockback tracking.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkVelocity(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        if (!p.isOnline()) return;
        // Velocity is recorded before any exemption test, so the history includes exempt and
        // blocked hits.
        d.recordVelocity(p.getVelocity());
        Vector velocity = p.getVelocity();
        double velLength = velocity.length();
        // Set when any of the four horizontal neighbours of the feet block, or the block above, is
        // solid, since a wall or ceiling can stop knockback.
        boolean near = false;
        
        // Check for solid blocks beside or above the player
        for (BlockFace f : new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST, BlockFace.UP})
            if (p.getLocation().getBlock().getRelative(f).getType().isSolid()) { near = true; break; }
        
        // Liquid at feet or head height counts as water.
        boolean inWater = p.getLocation().getBlock().isLiquid() || p.getLocation().clone().add(0, 1, 0).getBlock().isLiquid();
        // More than 5 remaining no-damage ticks is treated as already hit and excludes the check,
        // like water or cobweb.
        boolean wasHit = p.getNoDamageTicks() > 5;
        boolean blocked = inWater || p.getLocation().getBlock().getType().name().contains("COBWEB") || wasHit;
        
        // Detect ignored knockback (velocity less than threshold when hit)
        if (e instanceof EntityDamageByEntityEvent && velLength < 0.1 && !d.exempt && !d.shouldSkipChecks() && !near && !blocked) {
            // A total speed under 0.1 with no nearby solid block and none of those conditions adds
            // to the ignored-knockback count; the buffer only grows from the sixth such hit.
            d.incrementIgnoredKnockback();
            if (d.ignoredKnockbackCount >= 6) {
                d.addBuffer("Velocity", 1.5);
                // With a limit of 15 and a reduction of 7.5, a second flag needs at least five
                // more qualifying hits at 1.5 each.
                if (d.getBuffer("Velocity") >= 15.0) {
                    plugin.flag(p, "Velocity", String.format("knockback-ignored (count=%d velocity=%.3f)", d.ignoredKnockbackCount, velLength), e);
                    d.reduceBuffer("Velocity", 7.5);
                }
            }
        } else {
            // Any hit that does not qualify, exempt ones included, lowers the buffer by 0.5.
            d.decayBuffer("Velocity", 0.5);
        }
    }

    /**
     * Detects AutoBlock patterns (instant block, block intervals).
     * Accounts for player ping in timing analysis to avoid false positives.
     * 
     * @param p Player to check
     * @param d Player data
     * @param e Event that triggered the check
     */
    private void checkAutoBlock(Player p, PlayerData d, EntityDamageByEntityEvent e) {
        boolean isBlocking = p.isBlocking();
        d.updateBlocking(isBlocking);
        
        long now = System.currentTimeMillis();
        int ping = d.getPing();
        // Half the ping with integer division, capped at 30 ms: ping 45 gives 22, ping 100 gives
        // 30.
        long pingCompensation = Math.min(ping / 2, 30);
        
        if (isBlocking) {
            // Time since the last stored click; if lastClickTime is 0 this is the full clock value
            // and falls far outside the window below.
            long hitDiff = now - d.lastClickTime;
            long adjustedDiff = hitDiff - pingCompensation;
            
            // Only adjusted gaps from 1 to 64 ms count as instant blocks; gaps of zero or less
            // after compensation are ignored.
            if (adjustedDiff > 0 && adjustedDiff < 65 && !d.exempt && !d.shouldSkipChecks()) {
                d.incrementInstantBlocks();
                if (d.instantBlockCount >= 4) {
                    d.addBuffer("AutoBlock", 2.5);
                    if (d.getBuffer("AutoBlock") >= 8.0) {
                        plugin.flag(p, "AutoBlock", String.format("instant-block (consecutive=%d time=%dms adj=%dms ping=%dms)", d.instantBlockCount, hitDiff, adjustedDiff, ping), e);
                        d.reduceBuffer("AutoBlock", 3.0);
                        // After a flag the streak restarts, so four more instant blocks are needed
                        // before the buffer grows again.
                        d.instantBlockCount = 0;
                    }
                }
            }
            
            // An interval is recorded on every blocking hit, whether or not it was instant or
            // exempt.
            recordInterval(d, now);
        } else {
            // Not blocking breaks the streak and decays the buffer slowly, by 0.25 per hit.
            d.instantBlockCount = 0;
            d.decayBuffer("AutoBlock", 0.25);
        }
        
        // Runs on every call, blocking or not, with the same ping value used above.
        checkAutoBlockIntervals(p, d, e, ping);
    }

    /**
     * Records the time since the last block, keeping the latest 15 intervals.
     */
    private static void recordInterval(PlayerData d, long now) {
        // No interval is stored while lastBlockTime is 0; this method reads lastBlockTime but
        // never updates it.
        long lastInterval = d.lastBlockTime;
        if (lastInterval > 0) {
            ArrayDeque<Long> intervals = d.autoBlockIntervals;
            
            intervals.addLast(now - lastInterval);
            
            // Oldest intervals are dropped from the front, so the deque keeps at most the latest
            // 15.
            while (intervals.size() > 15) {
                intervals.pollFirst();
            }
        }
    }


/*
 * Scores a player's combat behaviour on a Bukkit server from per-player histories kept in
 * PlayerData. Each check turns a history into a statistic, such as mean and spread of intervals,
 * low outliers, counts of intervals grouped into 10 ms buckets, or skewness and kurtosis of yaw
 * deltas. It then raises a named buffer, and only once that buffer passes a threshold does
 * plugin.flag report the player, after which the buffer is reduced. The Killaura statistics path
 * compares the player with other online players through collectPeerStats and limits alerts through
 * tryAlertWithCooldown. shouldRunCheck gates checks by trust, exemption, hitbox neglect and TPS,
 * and the helpers build hitboxes and sample paths.
 */


    /**
     * Needs at least six intervals. The copy fixes the values so the band tests and the outlier
     * pass read the same list even if the deque changes. The consistent band is tried first and
     * the tighter robotic band second, so the robotic band only matters when the first fails, for
     * example during the alert cooldown or for means between 30 and 40 ms.
     */
    private void checkAutoBlockIntervals(Player player, PlayerData data, EntityDamageByEntityEvent event, int ping) {
        ArrayDeque<Long> hist = data.autoBlockIntervals;
        if (hist.size() < 6) return;

        List<Long> snapshot = new ArrayList<>(hist);
        double mean = mean(snapshot);
        double sd = standardDeviation(snapshot);
        // Spread relative to the mean as a percentage, for example mean 100 ms with sd 10 ms gives
        // cv 10%.
        double coefficientOfVariation = (sd / mean) * 100.0;

        long currentTime = System.currentTimeMillis();
        // lastAutoBlockAlert is also read and written by checkAutoBlockOutliers, so any AutoBlock
        // alert starts a 2000 ms quiet period for all three patterns.
        long timeSinceLastAlert = currentTime - data.lastAutoBlockAlert;

        // The cooldown is part of this condition, so a consistent sample inside the cooldown falls
        // through to the robotic test or to decay instead of growing the buffer here.
        if (sd < 12.0 && mean > 40.0 && mean < 250.0 && coefficientOfVariation < 25.0 && !data.exempt && timeSinceLastAlert > 2000L) {
            data.addBuffer("AutoBlock", 1.8);
            if (data.getBuffer("AutoBlock") >= 9) {
                plugin.flag(player, "AutoBlock",
                        String.format("consistent-pattern (avg=%.1fms std=%.1fms cv=%.1f%% ping=%dms)", mean, sd, coefficientOfVariation, ping), event);
                data.reduceBuffer("AutoBlock", 4.0);
                data.lastAutoBlockAlert = currentTime;
            }
        } else if (sd < 8.0 && mean > 30.0 && mean < 100.0 && !data.exempt) {
            data.addBuffer("AutoBlock", 2.0);
            if (data.getBuffer("AutoBlock") >= 10 && timeSinceLastAlert > 2000L) {
                plugin.flag(player, "AutoBlock",
                        String.format("robotic-pattern (avg=%.1fms std=%.1fms ping=%dms)", mean, sd, ping), event);
                data.reduceBuffer("AutoBlock", 5.0);
                data.lastAutoBlockAlert = currentTime;
            }
        } else {
            // Samples outside both bands lower the shared buffer, so isolated regular bursts fade
            // out instead of adding up.
            data.decayBuffer("AutoBlock", 0.2);
        }

        // Runs after whichever branch was taken, on the same snapshot.
        checkAutoBlockOutliers(player, data, event, snapshot, ping);
    }

    /**
     * Needs eight intervals and at least three low outliers. Only a group of very short intervals
     * (mean under 60 ms, sd under 10 ms) adds to the buffer, and flagging waits for 8.5 and the
     * shared 2000 ms cooldown.
     */
    private void checkAutoBlockOutliers(Player player, PlayerData data, EntityDamageByEntityEvent event, List<Long> intervals, int ping) {
        if (intervals.size() < 8) return;

        List<Double> outlierIntervals = selectLowOutliers(intervals);
        if (outlierIntervals.size() < 3) return;

        double outlierMean = mean(outlierIntervals);
        double outlierStdDev = standardDeviation(outlierIntervals);

        if (outlierMean < 60.0 && outlierStdDev < 10.0 && !data.exempt) {
            data.addBuffer("AutoBlock", 1.2);
            long now = System.currentTimeMillis();
            if (data.getBuffer("AutoBlock") >= 8.5 && now - data.lastAutoBlockAlert > 2000L) {
                plugin.flag(player, "AutoBlock",
                        String.format("outlier-pattern (outlier_avg=%.1fms outlier_sd=%.1fms ping=%dms)", outlierMean, outlierStdDev, ping), event);
                data.reduceBuffer("AutoBlock", 4.0);
                data.lastAutoBlockAlert = now;
            }
        }
    }

    /**
     * Selects low outliers
     */
    private static List<Double> selectLowOutliers(List<Long> intervals) {
        // Quartiles are read straight from sorted positions with integer division and no
        // interpolation. For example, sorted [20,90,100,105,110,115,120,125] gives q1Index 2,
        // q3Index 6, q1 100, q3 120, IQR 20 and a lower bound of 70, so only 20 is returned. Fewer
        // than four values give an empty list.
        if (intervals.size() < 4) return new ArrayList<>();

        List<Long> sorted = new ArrayList<>(intervals);
        // A null comparator sorts the Long values in natural ascending order.
        sorted.sort(null);

        int q1Index = sorted.size() / 4;
        int q3Index = sorted.size() * 3 / 4;

        double q1 = sorted.get(q1Index);
        double q3 = sorted.get(q3Index);
        double iqr = q3 - q1;
        double lowerBound = q1 - 1.5 * iqr;

        List<Double> outliers = new ArrayList<>();
        // Walks the unsorted input, so outliers keep their recorded order.
        for (Long interval : intervals) {
            if (interval < lowerBound) {
                outliers.add((double) interval);
            }
        }

        return outliers;
    }

    /**
     * Packet Violations - Duplicates, out-of-order, frequency
     */
    private void checkBadPackets(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // The timestamp is recorded before the counters and packetTimes are read, so this hit is
        // counted in the tests below.
        long currentTime = System.currentTimeMillis();
        data.recordPacket(currentTime);

        // Check for duplicate packets
        int duplicates = data.duplicatePackets;
        // Duplicates are ignored while in combat, but out-of-order packets below are not. All
        // three tests share the BadPackets buffer, so different patterns add together.
        if (duplicates >= 10 && !data.exempt && !data.isInCombat()) {
            data.addBuffer("BadPackets", 2.0);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(player, "BadPackets",
                        String.format("duplicate-packets (count=%d)", duplicates), event);
                data.reduceBuffer("BadPackets", 3.0);
                // Clearing the violation counters after a flag means the same counts cannot flag
                // again on the next hit.
                data.resetPacketViolations();
            }
        }

        // Check for out-of-order packets
        int outOfOrder = data.outOfOrderPackets;
        if (outOfOrder >= 5 && !data.exempt) {
            data.addBuffer("BadPackets", 2.5);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(player, "BadPackets",
                        String.format("out-of-order-packets (count=%d)", outOfOrder), event);
                data.reduceBuffer("BadPackets", 3.0);
                data.resetPacketViolations();
            }
        }

        // Check for suspicious packet frequency
        Queue<Long> history = data.packetTimes;
        if (history.size() >= 20) {
            List<Long> snapshot = new ArrayList<>(history);
            // Only the first and last timestamps are used. For example, 20 timestamps spanning 150
            // ms give 150 / 19 ≈ 7.9 ms, below the 10 ms limit.
            long timeSpan = snapshot.get(snapshot.size() - 1) - snapshot.get(0);
            double avgInterval = (double) timeSpan / (snapshot.size() - 1);

            if (avgInterval < 10.0 && !data.exempt && !data.isInCombat()) {
                data.addBuffer("BadPackets", 1.5);
                if (data.getBuffer("BadPackets") >= 9.0) {
                    plugin.flag(player, "BadPackets",
                            String.format("high-frequency (avg=%.1fms)", avgInterval), event);
                    data.reduceBuffer("BadPackets", 4.0);
                }
            }
        }
    }

    /**
     * Game Timer / Packet Rate Analysis
     */
    private void checkTimer(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Check for perfect packet timing (timer hack)
        long currentTime = System.currentTimeMillis();

        // A lastPacketTime of zero means no earlier packet, so the first call records no interval.
        if (data.lastPacketTime > 0) {
            long timeSinceLastPacket = currentTime - data.lastPacketTime;
            data.recordPacketInterval(timeSinceLastPacket);
        }

        double stdDev = data.timerConsistency;
        // Zero consistency is excluded by the lower bound, so only a small positive spread counts
        // as perfect timing.
        if (stdDev < 0.05 && stdDev > 0 && !data.exempt && !data.isInCombat()) {
            data.addBuffer("Timer", 2.0);

            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(player, "Timer",
                        String.format("perfect-timer (consistency=%.4f)", stdDev), event);
                data.reduceBuffer("Timer", 3.0);
            }
        }

        // Count of perfectly timed packets
        int timerCount = data.perfectTimerCount;

        // Unlike the consistency test, the count test also runs during combat.
        if (timerCount >= 5 && !data.exempt) {
            data.addBuffer("Timer", 2.5);

            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(player, "Timer",
                        String.format("perfect-timer-count (count=%d)", timerCount), event);
                data.reduceBuffer("Timer", 3.0);
            }
        }

        // Duration Pattern Analysis
        Queue<Long> history = data.packetIntervals;
        if (history.size() >= 10) {
            List<Long> snapshot = new ArrayList<>(history);

            Map<Long, Integer> durationMap = new HashMap<>();
            for (Long duration : snapshot) {
                // Round durations into 10ms buckets to catch quantization
                long rounded = (duration / 10) * 10;
                durationMap.put(rounded, durationMap.getOrDefault(rounded, 0) + 1);
            }

            // HashMap order is unspecified. The break stops after the first bucket holding six or
            // more durations, so at most 1.5 is added per call, and the reported bucket may be any
            // qualifying one.
            for (var entry : durationMap.entrySet()) {
                if (entry.getValue() >= 6 && !data.exempt) {
                    data.addBuffer("Timer", 1.5);

                    if (data.getBuffer("Timer") >= 9.0) {
                        plugin.flag(player, "Timer",
                                String.format("fixed-timer-pattern (value=%dms count=%d)",
                                        entry.getKey(), entry.getValue()), event);
                        data.reduceBuffer("Timer", 4.0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Killaura Behavioral Analysis
     */
    private void checkKillauraBehavior(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Both the aim history and the combat history must hold twenty entries before any scoring.
        List<?> pitchYawHist = data.getPitchYawHistory();
        List<?> combatHist = data.getCombatHistory();

        // Require enough combat history
        if (pitchYawHist.size() < 20 || combatHist.size() < 20) {
            return;
        }

        // HUMANIZED MOUSE MOVEMENT ANALYSIS
        List<Float> yawDeltas = data.yawDeltas;
        List<Float> pitchDeltas = data.pitchDeltas;

        if (yawDeltas.size() >= 5 && pitchDeltas.size() >= 5) {
            // The first entry of each delta list is passed on as the mouse delta.
            float lastYaw = yawDeltas.get(0);
            float lastPitch = pitchDeltas.get(0);

            // Use yaw/pitch as proxy for mouse deltas
            double mouseDX = lastYaw;
            double mouseDY = lastPitch;

            data.recordMouseDelta(mouseDX, mouseDY);
        }

        double humanScore = data.humanScore;
        // Needs a human score below 0.1 and trust below 0.4. For example, with trust 0.2 and no
        // bonus the confidence is 1.9 + 0.8 = 2.7, which takes the 900 ms cooldown, while trust 0
        // gives 2.9 and the 400 ms one.
        if (humanScore < 0.1 && !data.exempt && !data.isInCombat()) {
            double trust = data.trustLevel;
            if (trust < 0.4) { // Require low trust level
                data.addBuffer("Killaura", 1.5);
                data.addEvidence("combat-behavior-human-low", 1.2, System.currentTimeMillis());

                if (data.getBuffer("Killaura") >= 8.0) {
                    long now = System.currentTimeMillis();
                    double confidence = 1.9 + data.getConfidenceBonus() + (1.0 - trust);
                    if (tryAlertWithCooldown(data, "KillauraBehaviorHuman", confidence, now)) {
                        plugin.flag(player, "Killaura",
                                String.format("behavioral-analysis (human=%.2f trust=%.2f jitter=%d smooth=%d conf=%.2f)",
                                        humanScore, trust, data.jitterCount, data.smoothCount, confidence), event);
                        data.markDetection("killaura-behavior-human");
                        data.reduceBuffer("Killaura", 3.0);
                    }
                }
            }
        }

        // Statistical Anomaly Detection - Comparative across players, only on strong flat-distribution evidence
        if (yawDeltas.size() >= 10) {
            // Both moments come from the same ten or more yaw deltas that collectPeerStats reads
            // for the peers.
            double skewness = skewness(yawDeltas);
            double kurtosis = kurtosis(yawDeltas);
            PeerStats peers = collectPeerStats(player);
            if (peers != null) {
                // The player must be flat both in absolute terms and against the peers. A null
                // peer sample, meaning fewer than six usable peers, skips the whole test.
                boolean flatByAbs = Math.abs(skewness) < 0.1 && Math.abs(kurtosis) < 0.1;
                boolean flatByPeers = isFlatPeerMatch(skewness, kurtosis, peers);
                if (flatByAbs && flatByPeers && !data.exempt && !data.isInCombat()) {
                    data.addBuffer("Killaura", 1.0);
                    data.addEvidence("combat-behavior-flat-peer", 1.4, System.currentTimeMillis());
                    if (data.getBuffer("Killaura") >= 9.0) {
                        long now = System.currentTimeMillis();
                        double confidence = 2.1 + data.getConfidenceBonus() + (1.0 - data.trustLevel);
                        if (tryAlertWithCooldown(data, "KillauraBehaviorStats", confidence, now)) {
                            plugin.flag(player, "Killaura",
                                    String.format("behavioral-analysis-stats (skew=%.3f kurt=%.3f peerN=%d zS=%.2f zK=%.2f conf=%.2f)",
                                            skewness, kurtosis, peers.count,
                                            zScore(Math.abs(skewness), peers.skewMean, peers.skewSd),
                                            zScore(Math.abs(kurtosis), peers.kurtosisMean, peers.kurtosisSd),
                                            confidence), event);
                            data.markDetection("killaura-behavior-stats");
                            data.reduceBuffer("Killaura", 4.0);
                        }
                    }
                }
            }
        }
    }

    /**
     * passesAlertGate is asked first, and the last-alert time is written only when both gates
     * pass, so a refused alert never restarts the cooldown. For example, with confidence 3.0 an
     * alert 500 ms after the last one passes, but with confidence 2.0 it needs 900 ms.
     */
    private static boolean tryAlertWithCooldown(PlayerData data, String checkName, double confidence, long nowMs) {
        if (!data.passesAlertGate(checkName, nowMs, confidence, "combat")) return false;
        long last = data.getLastAlertTime(checkName);
        long cooldown = confidence >= 2.8 ? 400L : 900L;
        if (nowMs - last < cooldown) return false;
        data.setLastAlertTime(checkName, nowMs);
        return true;
    }

    /**
     * Population skewness, the mean cubed z-value. It returns 0 for fewer than three values or a
     * constant list, so those never look lopsided.
     */
    private static double skewness(List<Float> values) {
        if (values.size() < 3) return 0.0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        double variance = values.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        if (stdDev == 0.0) return 0.0;
        return values.stream().mapToDouble(v -> Math.pow((v - mean) / stdDev, 3)).average().orElse(0.0);
    }

    /**
     * Excess kurtosis, the fourth standardized moment minus 3, which is 0 for a normal
     * distribution and negative for flatter ones. It returns 0 below four values or when all
     * values are equal.
     */
    private static double kurtosis(List<Float> values) {
        if (values.size() < 4) return 0.0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        double variance = values.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        if (stdDev == 0.0) return 0.0;
        return values.stream().mapToDouble(v -> Math.pow((v - mean) / stdDev, 4)).average().orElse(0.0) - 3.0;
    }

    /**
     * Sums movement modifiers into one weight with a readable description. For example, Levitation
     * at amplifier 1 adds 0.1, and a speed of 0.5 adds min(0.2, 0.15) = 0.15, while any speed of
     * about 0.67 or more adds the 0.2 cap.
     */
    static final class MovementState {
        double weight = 0; // composite weight from modifiers
        private String description = "";
        private MovementState() {}
        static MovementState fromPlayer(Player player) {
            MovementState s = new MovementState();
            PotionEffect lev = player.getPotionEffect(PotionEffectType.LEVITATION);
            // The amplifier is zero-based, so one is added for both the weight and the label.
            if (lev != null) { s.weight += 0.05 * (lev.getAmplifier() + 1); s.description += "Levitation+" + (lev.getAmplifier() + 1) + " "; }
            if (player.getPotionEffect(PotionEffectType.SLOW_FALLING) != null) { s.weight += 0.1; s.description += "SlowFalling "; }
            if (player.isGliding()) { s.weight += 0.3; s.description += "Elytra "; }
            if (player.isRiptiding()) { s.weight += 0.5; s.description += "Riptide "; }
            if (player.getVelocity().length() > 0.3) { s.weight += Math.min(0.2, player.getVelocity().length() * 0.3); s.description += "Velocity "; }
            return s;
        }
    }

    // ================= Peer Comparative Threshold Learning =================


    /**
     * Collects |skew| and |kurtosis| for every other online player who is tracked, not exempt, not
     * in combat and has ten or more yaw deltas. Values that are not finite are dropped as a pair,
     * so both lists stay the same length.
     */
    private PeerStats collectPeerStats(Player exclude) {
        List<Double> skews = new ArrayList<>();
        List<Double> kurts = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p == null || p.equals(exclude)) continue;
            PlayerData pd = plugin.getPlayerData(p);
            if (pd == null || pd.exempt || pd.isInCombat()) continue;
            List<Float> yawDeltas = pd.yawDeltas;
            if (yawDeltas == null || yawDeltas.size() < 10) continue;
            double sk = Math.abs(skewness(yawDeltas));
            double ku = Math.abs(kurtosis(yawDeltas));
            if (Double.isFinite(sk) && Double.isFinite(ku)) { skews.add(sk); kurts.add(ku); }
        }
        // Fewer than six peers returns null, which turns the comparison off.
        if (skews.size() < 6) return null; // need minimum peers
        double skewMean = skews.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double kurtosisMean = kurts.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double skewSd = populationStdDevOfDoubles(skews);
        double kurtosisSd = populationStdDevOfDoubles(kurts);
        return new PeerStats(skewMean, skewSd, kurtosisMean, kurtosisSd, skews.size());
    }

    private static boolean isFlatPeerMatch(double skewness, double kurtosis, PeerStats peers) {
        double absX = Math.abs(skewness);
        double absY = Math.abs(kurtosis);
        // If either peer mean is below 0.05, the peers are already flat and the method returns
        // false before computing any z-score.
        if (peers.skewMean < 0.05 || peers.kurtosisMean < 0.05) return false;
        // For example, a peer |skew| mean of 0.6 with sd 0.2 and a player value of 0.05 gives (0.6
        // − 0.05) / 0.2 = 2.75, which passes 1.5.
        double zX = zScore(absX, peers.skewMean, peers.skewSd);
        double zY = zScore(absY, peers.kurtosisMean, peers.kurtosisSd);
        // Require flatness in both metrics relative to peers (z > 1.5 means well below the peer mean)
        return zX > 1.5 && zY > 1.5;
    }

    /**
     * The sign is reversed so that values below the mean score positive. The sd is floored at 0.01
     * to avoid dividing by zero, so identical peers give large but finite scores.
     */
    private static double zScore(double value, double mean, double sd) {
        double denom = Math.max(0.01, sd);
        return (mean - value) / denom;
    }

    /**
     * Population standard deviation of doubles, returning 0 for an empty list.
     */
    private static double populationStdDevOfDoubles(List<Double> vals) {
        if (vals.isEmpty()) return 0.0;
        double avg = vals.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double var = vals.stream().mapToDouble(v -> Math.pow(v - avg, 2)).average().orElse(0.0);
        return Math.sqrt(var);
    }

    /**
     * Check if check should run based on trust and TPS
     */
    public final boolean shouldRunCheck(PlayerData data, String checkName) {
        double trustLevel = data.trustLevel;
        int trackedTicks = data.getTotalCombatTicks();
        data.isInCombat();
        boolean exempt = data.exempt;

        // Very high trust (0.85+): skip
        if (trustLevel > 0.85) {
            return false;
        }

        // High trust + exempt: skip
        if (trustLevel > 0.45 && exempt) {
            return false;
        }

        if (checkName.equals("AimAssist")) {
            // Gate aim assist if combat continuity is weak over a long tracking window
            if (data.combatContinuity < 0.65 && data.getTotalCombatTicks() > 140) return false;
            if (data.getHitboxNeglect() > 60) return false; // too much hitbox neglect
        }

        if (checkName.equals("KillAura")) {
            if (data.getHitboxNeglect() > 45 && trackedTicks > 110) return false;
            // Require good TPS for KillAura checks
            if (plugin.tpsMonitor.tps < 16.5) return false;
        }

        // Require good TPS for Simulation checks
        if (checkName.equals("Simulation")) {
            // Simulation needs higher TPS than KillAura (17.5 against 16.5).
            if (plugin.tpsMonitor.tps < 17.5) return false;
            if (data.anticipation.score > 0.35 && data.exempt) return false;
        }

        return true;
    }

    /**
     * Detects hits that land at a constant relative height on the target
     */
    private void checkAimLockHeight(Player player, PlayerData data, Entity target) {
        Location eye = player.getEyeLocation();
        Location targetLoc = target.getLocation();

        double targetHeight = target.getHeight();
        if (targetHeight <= 0) return;

        // Where the look ray reaches the target, above its feet
        double dy = (eye.getY() + eye.getDirection().getY() * eye.distance(targetLoc)) - targetLoc.getY();
        double rel = dy / targetHeight;
        // The queue itself is the lock, so the add, the trim and both statistics run as one step
        // against other code locking it.
        synchronized (data.hitHeights) {
            data.hitHeights.add(rel);
            if (data.hitHeights.size() > 25) data.hitHeights.poll();
            if (data.hitHeights.size() >= 18) {
                double mean = data.hitHeights.stream().mapToDouble(d -> d).average().orElse(0.5);
                double variance = data.hitHeights.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0.0);
                if (variance < 0.00008 && data.hitCount > 20) {
                    data.addBuffer("AimLockHeight", 2.0);
                    if (data.getBuffer("AimLockHeight") > 12.0) {
                        plugin.flag(player, "AimAssist", String.format("locked-hit-height (var=%.7f avg=%.3f)", variance, mean), null);
                        data.reduceBuffer("AimLockHeight", 6.0);
                    }
                } else {
                    data.decayBuffer("AimLockHeight", 0.5);
                }
            }
        }
    }

    /**
     * Marks whether the line of sight to the target passes a recently changed block
     */
    private static void checkLineOfSight(Player player, PlayerData data, Location targetLoc) {
        long now = System.currentTimeMillis();
        data.recentBlockChanges.entrySet().removeIf(e -> now - e.getValue() > 2000L);

        Location eye = player.getEyeLocation();
        Vector direction = targetLoc.toVector().subtract(eye.toVector()).normalize();
        double distance = eye.distance(targetLoc);

        // About two samples per block of distance, both ends included. For example, 3.2 blocks
        // gives 7 steps of roughly 0.46 blocks each.
        int samples = (int) Math.ceil(distance * 2);
        for (int i = 0; i <= samples; i++) {
            double delta = distance * ((double) i / samples);
            Location sample = eye.clone().add(direction.clone().multiply(delta));
            // The key is the block coordinates joined by commas, and it must match the keys stored
            // in recentBlockChanges.
            String key = sample.getBlockX() + "," + sample.getBlockY() + "," + sample.getBlockZ();
            if (data.recentBlockChanges.containsKey(key)) {
                data.lineOfSightBlocked = true;
                return;
            }
        }
        data.lineOfSightBlocked = false;
    }

    // ==================== HELPER METHODS ====================

    /**
     * Interpolate path between locations
     */
    private static List<Location> interpolatePath(Location start, Location end, int steps) {
        // Returns steps + 1 points including both ends. For example, steps 4 gives t = 0, 0.25,
        // 0.5, 0.75 and 1. Every point keeps the start's yaw and pitch.
        List<Location> path = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = start.getX() + (end.getX() - start.getX()) * t;
            double y = start.getY() + (end.getY() - start.getY()) * t;
            double z = start.getZ() + (end.getZ() - start.getZ()) * t;
            path.add(new Location(start.getWorld(), x, y, z, start.getYaw(), start.getPitch()));
        }
        return path;
    }

    /**
     * Create hitbox for an entity
     */
    private static BoundingBox createHitbox(Entity entity, Location loc, String version) {
        // Players always get a 0.6 by 1.8 box whatever the version. Other entities take their
        // current box size. The box is centred on loc in x and z and rests on loc's y.
        double width, height;
        if (entity instanceof Player) {
            if (version != null && (version.startsWith("1.8") || version.equals("1.7"))) {
                width = 0.6;
                height = 1.8;
            } else {
                width = 0.6;
                height = 1.8;
            }
        } else {
            BoundingBox box = entity.getBoundingBox();
            width = box.getWidthX();
            height = box.getHeight();
        }
        return new BoundingBox(
                loc.getX() - width / 2, loc.getY(), loc.getZ() - width / 2,
                loc.getX() + width / 2, loc.getY() + height, loc.getZ() + width / 2
        );
    }

    /**
     * Create hitbox sized by entity type and age
     */
    private static BoundingBox createSizedHitbox(Entity entity, Location loc) {
        BoundingBox base = entity.getBoundingBox();
        double width = base.getWidthX();
        double height = base.getHeight();

        // The size checks run in order and later matches overwrite earlier ones. A baby halves
        // both sides, and a slime of size 2 gets 1.2 by 1.2.
        if (entity instanceof Ageable ag) {
            if (!ag.isAdult()) {
                width *= 0.5;
                height *= 0.5;
            }
        }

        // Slime hitbox scales with size
        if (entity instanceof Slime slime) {
            int size = slime.getSize();
            width = 0.6 * size;
            height = 0.6 * size;
        }

        // Magma cube hitbox scales with size
        if (entity instanceof MagmaCube cube) {
            int size = cube.getSize();
            width = 0.6 * size;
            height = 0.6 * size;
        }

        // Fixed phantom hitbox
        if (entity instanceof Phantom phantom) {
            width = 0.9;
            height = 0.5;
        }

        return new BoundingBox(
                loc.getX() - width / 2,
                loc.getY(),
                loc.getZ() - width / 2,
                loc.getX() + width / 2,
                loc.getY() + height,
                loc.getZ() + width / 2
        );
    }

    /**
     * Normalize yaw to -180 to 180
     */
    private static float normalizeYaw(float yaw) {
        while (yaw > 180) yaw -= 360;
        while (yaw < -180) yaw += 360;
        // Shifts by whole turns until the yaw is in range, for example 370 becomes 10 and −190
        // becomes 170. Exactly 180 and −180 are left as they are.
        return yaw;
    }

    /**
     * Clamp value between min and max
     */
    private static double clamp(double value, double min, double max) {
        // If min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Population standard deviation; 9999 when fewer than two values
     */
    private static double populationStandardDeviation(List<Long> values) {
        // The 9999 result for fewer than two values makes any test of the form sd < limit fail, so
        // short histories never look consistent.
        if (values.size() < 2) return 9999.0;
        double avg = values.stream().mapToLong(Long::longValue).average().orElse(0);
        double variance = 0;
        for (long v : values) {
            double d = (double) v - avg;
            variance += d * d;
        }
        // Divides by n rather than n − 1, so this is the population variance.
        variance /= values.size();
        return Math.sqrt(variance);
    }
}
