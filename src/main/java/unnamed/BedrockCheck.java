/*
 * Runs a set of movement and combat heuristics, but only for players whose PlayerData marks them
 * as Bedrock players. Each check measures one quantity from the event: horizontal step, vertical
 * rise or drop, air movement, held-item slowdown, step height or hit distance. It compares that
 * value with a limit and keeps its own named violation score in PlayerData. The score goes up on
 * an excess and decays otherwise; past a threshold it alerts through the plugin and is reduced by
 * 2. Move events pass through six checks, while damage events reach only the reach check.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class BedrockCheck implements Check {
    private static final double SPEED_SCALE = 0.5;
    private static final double FLAG_DECAY = 0.1;
    private static final double BLOCKING_SPEED_LIMIT = 0.15;
    private static final double REACH_PER_LEVEL = 0.03;
    private static final double SPRINT_SCALE = 0.05;
    private static final double VIOLATION_DECAY = 0.1;
    private static final double REACH_BONUS_CAP = 0.15;
    private static final double STEP_HEIGHT_LIMIT = 0.6;
    
    @Override
    public final String getName() {
        return "BedrockEngine";
    }
    
    @Override
    public final String getCategory() {
        return "bedrock";
    }
    
    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        // Non-Bedrock players return here, so none of their Bedrock scores are added to or decayed
        // by this class.
        if (!data.bedrockPlayer) {
            return;
        }
        // The move checks each write only their own score key and only read PlayerData counters,
        // so their order does not change the outcome.
        if (event instanceof PlayerMoveEvent) {
            BedrockCheck.checkSpeed(player, data, (PlayerMoveEvent)event);
            BedrockCheck.checkJump(player, data, (PlayerMoveEvent)event);
            BedrockCheck.checkFall(player, data, (PlayerMoveEvent)event);
            BedrockCheck.checkFly(player, data, (PlayerMoveEvent)event);
            BedrockCheck.checkNoSlow(player, data, (PlayerMoveEvent)event);
            BedrockCheck.checkStep(player, data, (PlayerMoveEvent)event);
        } else if (event instanceof EntityDamageByEntityEvent) {
            BedrockCheck.checkReach(player, data, (EntityDamageByEntityEvent)event);
        }
    }
    
    private static void checkSpeed(Player player, PlayerData data, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        Vector delta = to.toVector().subtract(from.toVector());
        // Only X and Z count, so jumping or falling never adds to the speed measure.
        double h = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        double max = 0.44999999999999996;
        // Flying players go to the else branch and decay. Example: four moves of 0.5 with no decay
        // between them give scores of 1.5, 3.0, 4.5 and 6.0, so the fourth alerts and the score
        // drops to 4.0. One more excess move then alerts again.
        if (h > max && !player.isFlying()) {
            data.addViolation("BedrockSpeed", 1.5);
            if (data.getViolation("BedrockSpeed") > 5.0) {
                BedrockCheck.alert(player, "BedrockSpeed", String.format("h=%.3f max=%.3f", h, max));
                data.reduceViolation("BedrockSpeed", 2.0);
            }
        } else {
            data.decayViolation("BedrockSpeed", VIOLATION_DECAY);
        }
    }
    
    private static void checkReach(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Distance is measured from the damager, but the score and alert are recorded against the
        // player passed to handle.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        Player attacker = (Player)event.getDamager();
        Entity target = event.getEntity();
        // Example: latency tier 3 gives a bonus of 0.09 and a max of 3.74. At tier 5 or above, the
        // bonus is capped at 0.15 and the max at 3.80.
        double bonus = Math.min(data.getLatencyTier() * REACH_PER_LEVEL, REACH_BONUS_CAP);
        double max = bonus + 3.65;
        // This is the distance between the two entity locations, not from eye to hitbox.
        double dist = attacker.getLocation().distance(target.getLocation());
        if (dist > max) {
            data.addViolation("BedrockReach", 2.0);
            if (data.getViolation("BedrockReach") > 5.0) {
                BedrockCheck.alert(player, "BedrockReach", String.format("reach=%.2f max=%.2f", dist, max));
                data.reduceViolation("BedrockReach", 2.0);
            }
        } else {
            data.decayViolation("BedrockReach", VIOLATION_DECAY);
        }
    }
    
    private static void checkJump(Player player, PlayerData data, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only upward moves are scored; level or downward moves leave the jump score unchanged,
        // without decay.
        if (to.getY() > from.getY()) {
            double rise = to.getY() - from.getY();
            double max = 0.47;
            // Exempt players take the else branch, so their score decays rather than staying put.
            if (rise > max && !data.isExempt()) {
                data.addViolation("BedrockJump", 1.5);
                if (data.getViolation("BedrockJump") > 4.0) {
                    BedrockCheck.alert(player, "BedrockJump", String.format("jump=%.3f max=%.3f", rise, max));
                    data.reduceViolation("BedrockJump", 2.0);
                }
            } else {
                data.decayViolation("BedrockJump", VIOLATION_DECAY);
            }
        }
    }
    
    private static void checkFall(Player player, PlayerData data, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Example: a drop of 0.25 in one move exceeds 0.18 and adds 1.0. Five such moves reach
        // 5.0, which is above 4.0, and trigger an alert.
        if (to.getY() < from.getY()) {
            double drop = from.getY() - to.getY();
            double max = 0.18;
            if (drop > max && !data.isExempt()) {
                data.addViolation("BedrockFall", 1.0);
                if (data.getViolation("BedrockFall") > 4.0) {
                    BedrockCheck.alert(player, "BedrockFall", String.format("fall=%.3f max=%.3f", drop, max));
                    data.reduceViolation("BedrockFall", 2.0);
                }
            } else {
                data.decayViolation("BedrockFall", VIOLATION_DECAY);
            }
        }
    }
    
    private static void checkFly(Player player, PlayerData data, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Grounded, flying or exempt players skip this check entirely, so the fly score neither
        // grows nor decays for them.
        if (!player.isOnGround() && !player.isFlying() && !data.isExempt()) {
            double airTicks = data.airTicks;
            // airTicks comes from PlayerData; nothing is scored until the player has been airborne
            // for more than 20 ticks.
            if (airTicks > 20.0) {
                Vector delta = to.toVector().subtract(from.toVector());
                double h = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
                double y = delta.getY();
                // This flags horizontal motion above 0.1 while the player descends by less than
                // 0.1 per move. Example: h=0.2 with y=-0.05 adds 1.5.
                if (h > 0.1 && y > -0.1) {
                    data.addViolation("BedrockFly", 1.5);
                    if (data.getViolation("BedrockFly") > 5.0) {
                        BedrockCheck.alert(player, "BedrockFly", String.format("airTicks=%.0f h=%.3f y=%.3f", airTicks, h, y));
                        data.reduceViolation("BedrockFly", 2.0);
                    }
                } else {
                    data.decayViolation("BedrockFly", VIOLATION_DECAY);
                }
            }
        }
    }
    
    private static void checkNoSlow(Player player, PlayerData data, PlayerMoveEvent event) {
        ItemStack item = player.getInventory().getItemInMainHand();
        boolean blocking = player.isBlocking();
        boolean sneaking = player.isSneaking();
        // An edible item in the main hand counts as eating while the player is using an item.
        boolean eating = data.usingItem && item != null && item.getType().isEdible();
        // If the player is doing none of the three slowing actions, the method returns without
        // decaying the score.
        if (!blocking && !sneaking && !eating) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        Vector delta = to.toVector().subtract(from.toVector());
        double h = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        // The limits combine as follows: 0.25 for eating alone, 0.15 for blocking, 0.075 for
        // sneaking alone (0.25 × 0.3), and 0.045 for blocking while sneaking (0.15 × 0.3).
        double max = 0.25;
        if (blocking) {
            max = BLOCKING_SPEED_LIMIT;
        }
        if (sneaking) {
            max *= 0.3;
        }
        if (h > max && !player.isFlying()) {
            data.addViolation("BedrockNoSlow", 1.5);
            if (data.getViolation("BedrockNoSlow") > 4.0) {
                BedrockCheck.alert(player, "BedrockNoSlow", String.format("speed=%.3f max=%.3f", h, max));
                data.reduceViolation("BedrockNoSlow", 2.0);
            }
        } else {
            data.decayViolation("BedrockNoSlow", VIOLATION_DECAY);
        }
    }
    
    private static void checkStep(Player player, PlayerData data, PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only upward moves count, and only while the PlayerData ground counter is positive.
        if (data.groundTicks > 0 && to.getY() > from.getY()) {
            double rise = to.getY() - from.getY();
            double max = STEP_HEIGHT_LIMIT;
            if (rise > max && !data.isExempt()) {
                // A solid block at the destination or one block above it excuses the rise. That
                // case decays the score by 0.2 instead of 0.1 and returns before any score is
                // added.
                Block above = to.clone().add(0.0, 1.0, 0.0).getBlock();
                Block below = to.getBlock();
                if (above.getType().isSolid() || below.getType().isSolid()) {
                    data.decayViolation("BedrockStep", 0.2);
                    return;
                }
                data.addViolation("BedrockStep", 2.0);
                if (data.getViolation("BedrockStep") > 4.0) {
                    BedrockCheck.alert(player, "BedrockStep", String.format("step=%.3f max=%.3f", rise, max));
                    data.reduceViolation("BedrockStep", 2.0);
                }
            } else {
                data.decayViolation("BedrockStep", VIOLATION_DECAY);
            }
        }
    }
    
    /**
     * The plugin instance is looked up by class on every alert, and no triggering event is passed.
     */
    private static void alert(Player player, String check, String detail) {
        JavaPlugin.getPlugin(Main.class).flag(player, check, detail, null);
    }
}
