/*
 * Checks every player move the server reports against simple physics limits and the shapes of
 * nearby blocks. onMove adds weights to per-player violation scores kept in PlayerData and calls
 * plugin.flag once a score passes its threshold. The other event handlers only record context that
 * onMove reads later: knockback and glide velocity, teleport grace, wind charge use and finished
 * item use. onBlockPlace scores placement speed, reach and aim. onMove runs its inline checks
 * first, then the private check methods in a fixed order, and stores the new speed, positions and
 * ground or air tick counts only at the end, so every check sees the previous move's values. The
 * static helpers read materials through BlockCache or the world and judge ground, liquid,
 * climbable and irregular shapes by material name patterns.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.List;
import java.util.Queue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * The listener's own fields are the plugin, the simulator, the tracker and constants; everything
 * kept per player lives in the PlayerData objects it gets from plugin.getPlayerData.
 */
public final class MovementListener implements Listener {

    /**
     * Supplies per-player data, the global and per-check switches, the predictor, the monitors and
     * the flag call that every check reports through.
     */
    private final Main plugin;
    private final MovementSimulator movementSimulator;
    /**
     * Remembers repeated Fly simulation results per player and check name; onMove's sim branch
     * asks it whether to suppress a flag and resets it on a move within limits.
     */
    private final BlockTracker simulationTracker;
    /**
     * Per-move gravity, subtracted from the previous vertical step before drag is applied.
     */
    private static final double GRAVITY = 0.08;
    /**
     * Vertical drag: a step v is predicted as (v - GRAVITY) * VERTICAL_DRAG on the next move, so a
     * jump of 0.42 becomes about 0.3332 and then about 0.2481.
     */
    private static final double VERTICAL_DRAG = 0.9800000190734863;
    /**
     * Vertical step on the first move of a normal jump; Jump Boost adds 0.1 per level to it in the
     * fly checks.
     */
    private static final double JUMP_VELOCITY = 0.41999998688697815;
    private static final double SPEED_SCALE = 0.3613;

    /**
     * Creates the simulator and the block tracker once, so the tracker's per-player state lasts as
     * long as this listener.
     */
    public MovementListener(Main plugin) {
        this.plugin = plugin;
        this.movementSimulator = new MovementSimulator(plugin);
        this.simulationTracker = new BlockTracker();
    }

    /**
     * Records velocity that the server applies to the player, such as knockback, so that later
     * checks can excuse the motion it causes. velocityTicks is set to 20 on each such event, and
     * velocity received while gliding is timed separately because the glide-related checks wait
     * 5000 ms after it.
     */
    @EventHandler
    public final void onVelocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();
        PlayerData d = plugin.getPlayerData(player);
        if (player.isGliding()) {
            d.lastVelocityGlideMillis = System.currentTimeMillis();
        }
        d.applyVelocity(event.getVelocity());
        d.velocityTicks = 20;
    }

    /**
     * Runs at MONITOR and skips cancelled events, so only a hit that actually went through is
     * recorded. The damager is matched by a substring of its entity type name rather than by a
     * constant, and the tick stored here lets checkHighJump pass rises for the next 60 ticks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public final void onWindChargeDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager().getType().name().contains("WIND_CHARGE")) {
            PlayerData d = plugin.getPlayerData((Player) event.getEntity());
            if (d != null) {
                d.lastWindChargeTick = d.tickCount;
            }
        }
    }

    /**
     * Every teleport grants a grace period counted in moves: 25 after an ender pearl, 10 for any
     * other cause. The safe-location state is cleared as well, so a position from before the
     * teleport is never reused and onMove records a new one once the player stands on ground.
     */
    @EventHandler
    public final void onTeleport(PlayerTeleportEvent event) {
        PlayerData d = plugin.getPlayerData(event.getPlayer());
        if (d != null) {
            if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
                d.setTeleportGrace(25);
            } else {
                d.setTeleportGrace(10);
            }
            // Clearing safeFlag lets onMove store a fresh safe location on the next grounded,
            // unflagged move.
            d.safeLocation = null;
            d.safeFlag = false;
            d.safeSinceMillis = 0L;
            d.safeTicks = 0;
        }
    }

    /**
     * Any action whose name contains RIGHT_CLICK passes, so clicks on air and on blocks both
     * count. A wind charge held in that click is recorded the same way as being hit by one, which
     * opens checkHighJump's 60-tick pass.
     */
    @EventHandler
    public final void onInteract(PlayerInteractEvent event) {
        if (!event.getAction().name().contains("RIGHT_CLICK")) {
            return;
        }
        ItemStack item = event.getItem();
        if (item != null && item.getType().name().contains("WIND_CHARGE")) {
            PlayerData d = plugin.getPlayerData(event.getPlayer());
            if (d != null) {
                d.lastWindChargeTick = d.tickCount;
            }
        }
    }

    /**
     * Finished eating or drinking ends the item-use state that checkNoSlow reads to decide whether
     * slower movement is expected.
     */
    @EventHandler
    public final void onItemConsume(PlayerItemConsumeEvent event) {
        PlayerData d = plugin.getPlayerData(event.getPlayer());
        if (d != null) {
            d.setItemUsing(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public final void onMove(PlayerMoveEvent event) {
        // The global switch stops every part of this handler, including the bookkeeping at its
        // end, so history and counters freeze while checks are off.
        if (!plugin.checksEnabled) {
            return;
        }

        Player player = event.getPlayer();
        // Creative, spectator and flying players return before any PlayerData field is touched, so
        // none of their moves update history, counters or scores.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || player.isFlying()) {
            return;
        }

        PlayerData d = plugin.getPlayerData(player);
        long now = System.currentTimeMillis();
        if (plugin.getStatisticalDetector() != null) {
            // The sample is the full three-dimensional distance between the two positions, so
            // vertical motion is included under this key.
            plugin.getStatisticalDetector().recordSample(player, "horizontal_speed", event.getFrom().distance(event.getTo()));
        }

        if (player.isGliding()) {
            d.lastGlideMillis = now;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        // nearGround is true when the client reports ground, or when a stair, slab, ice, wall or
        // fence block lies within 0.3 horizontally and 0.9 vertically of a point 0.01 under the
        // feet. It drives the ground and air counters at the end of onMove and the safe-location
        // tracking.
        boolean nearGround = hasSpecialBlockNearby(to.clone().add(0.0, -0.01, 0.0)) || player.isOnGround();
        d.onGround = nearGround;
        if (nearGround) {
            // graceTicks restarts at 2 on every grounded move.
            d.graceTicks = 2;
        }

        // Newest sample first, tagged with the tick number this move will count as; the deque
        // holds at most 20 samples, the oldest dropping off the end.
        d.pathHistory.addFirst(new PlayerData.PathSample(d.tickCount + 1, to));
        if (d.pathHistory.size() > 20) {
            d.pathHistory.removeLast();
        }

        // Runs the plugin's movement predictor on this move and keeps the result on PlayerData.
        d.moveResult = plugin.movementPredictor.simulate(player, from, to, d);

        boolean pClaimedGround = player.isOnGround();
        boolean groundBelow = hasGroundBelow(to);
        // The client claims ground but none of the nine sample points around the feet has a solid
        // block top within 0.3 of them. Moves with recent velocity or inside teleport grace are
        // excused, and so is any move that is not such a claim, via the else branch.
        if (pClaimedGround && !groundBelow && !d.hasRecentVelocity() && !d.isTeleportExempt()) {
            // Stairs, slabs, ice, walls, fences, doors, gates, carpets or campfires in the 3x3
            // ring around either position can explain the mismatch, so the move is forgiven and
            // both the Scaffold and Jesus scores ease.
            boolean nearIrregular = isNearIrregularBlock(to) || isNearIrregularBlock(from);
            if (nearIrregular) {
                d.resetEdgeTicks();
                d.decayViolation("Scaffold", 0.2);
                d.decayViolation("Jesus", 0.2);
            } else {
                // Counts mismatched ground claims; scores are only added once more than 4 of them
                // have built up.
                d.suspiciousGroundTicks++;
                if (d.suspiciousGroundTicks > 4) {
                    boolean groundBelowFrom = hasGroundBelow(from);
                    // Operator precedence groups this as (no liquid 0.1 below to and no liquid 1.0
                    // below to) or ground under from. Water 0.1 below to with no ground under from
                    // therefore goes to the Jesus branch, while the same water with solid ground
                    // under from goes to Scaffold.
                    if (!isLiquidBlock(to.clone().add(0.0, -0.1, 0.0)) && !isLiquidBlock(to.clone().add(0.0, -1.0, 0.0)) || groundBelowFrom) {
                        d.addViolation("Scaffold", 2.0);
                        // Each hit adds 2.0, so a fresh score passes 5.0 on the third hit; after a
                        // flag it is set to 3.0, so the next flag needs two more hits.
                        if (d.getViolation("Scaffold") > 5.0) {
                            plugin.flag(player, "Scaffold", "invalid-ground (spoofing)", event);
                            d.setViolation("Scaffold", 3.0);
                        }
                    } else {
                        d.addViolation("Jesus", 2.0);
                        // Jesus flags at 5.0 or more and restarts at 2.0, so after the first flag
                        // two more hits (4.0, then 6.0) flag again.
                        if (d.getViolation("Jesus") >= 5.0) {
                            plugin.flag(player, "Jesus", "water-walk (spoof)", event);
                            d.setViolation("Jesus", 2.0);
                        }
                    }
                }
            }
        } else {
            // Any move that is not a suspicious ground claim eases Scaffold by 0.1.
            d.resetEdgeTicks();
            d.decayViolation("Scaffold", 0.1);
        }
        d.setLastMoveMillis(now);
        d.setRotation(to.getYaw(), to.getPitch());

        // velocity is this move's displacement, to minus from, not a server velocity; most checks
        // below measure against it.
        Vector velocity = to.toVector().subtract(from.toVector());
        double hs = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        // velocityHistory keeps the 20 newest displacements with the newest at index 0; removing
        // index 20 drops the oldest once the list reaches 21.
        d.velocityHistory.add(0, velocity.clone());
        if (d.velocityHistory.size() > 20) {
            d.velocityHistory.remove(20);
        }
        double yVelocity = velocity.getY();
        // prevYVelocity takes the last move's vertical step before yVelocity is overwritten with
        // this one.
        d.prevYVelocity = d.yVelocity;
        d.yVelocity = yVelocity;
        // fallTicks counts consecutive moves that drop faster than 0.01 and returns to 0 on any
        // other move.
        if (yVelocity < -0.01) {
            ++d.fallTicks;
        } else {
            d.fallTicks = 0;
        }

        // Location.equals compares world, coordinates, yaw and pitch, so only an exact repeat of
        // the last packet location counts. From the sixth repeat in a row each one adds 2.0, so
        // the third scored repeat reaches 6.0 and flags.
        if (d.getLastPacketLocation() != null && d.getLastPacketLocation().equals(to)) {
            d.setDuplicateCount(d.getDuplicateCount() + 1);
            if (d.getDuplicateCount() > 5) {
                d.addViolation("Packet", 2.0);
                if (d.getViolation("Packet") >= 6.0) {
                    plugin.flag(player, "Packet", "Duplicate", event);
                }
            }
        } else {
            d.setDuplicateCount(0);
            // Any change of position or rotation clears the repeat counter and eases the Packet
            // score.
            d.decayViolation("Packet", 0.3);
        }
        // A copy is stored so later changes to the event's location do not alter it.
        d.lastLocation = to.clone();

        // flagged is true when any of eight movement scores is above 1.0; while it holds, no move
        // can refresh the safe location.
        boolean flagged = d.getViolation("Fly") > 1.0 || d.getViolation("Speed") > 1.0 || d.getViolation("Step") > 1.0 || d.getViolation("AirJump") > 1.0 || d.getViolation("LongJump") > 1.0 || d.getViolation("HighJump") > 1.0 || d.getViolation("Jesus") > 1.0 || d.getViolation("Spider") > 1.0;

        // Safe-location tracking, skipped during teleport grace. While grounded and not suspect,
        // the start of the move becomes the safe location unless safeFlag is set. Leaving the
        // ground or becoming suspect latches safeFlag once a safe location exists, which freezes
        // it; in this listener only onTeleport clears the latch.
        if (!d.isTeleportExempt()) {
            if (nearGround && !flagged) {
                // from has a solid block top within 0.3 of its feet, so it is a standing point the
                // player could be returned to.
                if (hasGroundBelow(from) && from != null && !d.safeFlag) {
                    d.safeLocation = from.clone();
                }
                // safeTicks counts consecutive grounded, unflagged moves and drops to 0 on any
                // other move.
                ++d.safeTicks;
                d.trackSafeTicks();
            } else {
                if (!d.safeFlag && d.safeLocation != null) {
                    d.safeFlag = true;
                }
                d.safeTicks = 0;
            }
        }

        // Liquid contact is tested over a 0.9-wide box from 0.1 below the feet to 1.9 above; see
        // isTouchingLiquid.
        boolean liquidAtTo = isTouchingLiquid(to);
        boolean nearLiquid = isTouchingLiquid(from) || isLiquidBlock(from) || isLiquidBlock(to);

        if (liquidAtTo || nearLiquid) {
            // lastLiquidTick feeds the 20-tick wait of the fly block and the 3-tick wait of
            // checkJesus.
            d.lastLiquidTick = d.getTick();
        }

        boolean insideBoat = false;
        try {
            // Looks for any entity whose type name contains BOAT within 0.8 horizontally and 1.0
            // vertically; an exception from the lookup leaves insideBoat false.
            for (Entity entity : player.getNearbyEntities(0.8, 1.0, 0.8)) {
                if (entity.getType().name().contains("BOAT")) {
                    insideBoat = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        if (insideBoat) {
            // Boat contact starts the 20-tick wait of the fly block and the 5-tick wait of
            // checkJesus.
            d.lastBoatTick = d.getTick();
        }

        // Liquid around the start but none in the box around the destination marks the player as
        // having just left liquid, so the liquid state in PlayerData is reset.
        if (nearLiquid && !liquidAtTo) {
            d.resetLiquidState();
        }

        // simDelta stays 0.0 on exempt and unprimed moves, which makes the sim part of the fly
        // block ease its score rather than add to it.
        double simDelta = 0.0;
        if (!d.isExempt()) {
            MovementSimulator sim = plugin.movementSimulator;
            if (!d.simPrimed) {
                // Unprimed: the simulation starts from rest, the clock is set, and this move
                // counts as zero deviation.
                d.setSimVelocity(0.0, 0.0, 0.0);
                d.simLastMillis = System.currentTimeMillis();
                simDelta = 0.0;
            } else {
                // Measured displacement per axis; horiz is its horizontal length.
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double dz = to.getZ() - from.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);

                // Friction of the block one below the start, read through CollisionHelper; it sets
                // both the ground acceleration and the carry-over factor motionScale.
                double slip = CollisionHelper.getBlockFriction(BlockCache.getInstance().getMaterial(from.clone().subtract(0.0, 1.0, 0.0)));
                // prevHoriz is the horizontal length of the motion stored at the end of the last
                // simulated move, which was already multiplied by motionScale.
                double prevHoriz = Math.sqrt(d.getSimMotionX() * d.getSimMotionX() + d.getSimMotionZ() * d.getSimMotionZ());
                double accel;
                // On ground the acceleration is 0.1 * (0.6 / slip * 0.91)^3: for a friction of 0.6
                // the base is 0.91 and the result is 0.1 * 0.753571 = 0.0754, and a block with
                // higher friction gives less. In air it is a flat 0.02.
                if (d.isGroundSupported()) {
                    accel = 0.1 * Math.pow(0.6 / slip * 0.91, 3.0);
                } else {
                    accel = 0.02;
                }

                // Sprint multiplies by 1.3 and sneak by 0.3, and both apply when both flags are
                // set: 0.0754 * 1.3 * 0.3 = 0.0294.
                if (player.isSprinting()) {
                    accel *= 1.3;
                }
                if (player.isSneaking()) {
                    accel *= 0.3;
                }

                // The Speed effect scales the acceleration through
                // MovementSimulator.getPotionMultiplier with a 0.2 step; Slowness uses a -0.15
                // step and is applied only when its multiplier is below 1.0.
                accel *= MovementSimulator.getPotionMultiplier(player, PotionEffectType.SPEED, 0.2);

                double slowMult = MovementSimulator.getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15);
                if (slowMult < 1.0) {
                    accel *= slowMult;
                }

                // The stored motion already carries the last tick's drag, so only this tick's
                // acceleration is added.
                double predHoriz = prevHoriz + accel;

                // Vertical start: on supported ground with a measured rise above 0.2 the measured
                // dy is used, otherwise the stored simMotionY. On supported ground a start above
                // 0.1 is replaced by a jump velocity of 0.42 plus 0.1 per Jump Boost level.
                double startY = d.isGroundSupported() && dy > 0.2 ? dy : d.simMotionY;
                double jumpVel = startY;
                if (d.isGroundSupported() && startY > 0.1) {
                    jumpVel = 0.42 + (!player.hasPotionEffect(PotionEffectType.JUMP_BOOST) ? 0 : player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1;
                }
                // One move of gravity and drag: a 0.42 jump predicts (0.42 - 0.08) * 0.98 =
                // 0.3332, and a start of 0.0 predicts -0.0784, the same value the grounded clamp
                // below uses.
                double predY = (jumpVel - 0.08) * 0.98;

                // Levitation adds 0.05 per level, Slow Falling limits descent to -0.04 per move,
                // water scales the step by 0.8 and lava by 0.5; the lava test looks only at the
                // block at the player's current location.
                if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                    predY += 0.05 * (player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier() + 1);
                }
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    predY = Math.max(predY, -0.04);
                }
                if (player.isInWater()) {
                    predY *= 0.8;
                }
                if (player.getLocation().getBlock().getType() == Material.LAVA) {
                    predY *= 0.5;
                }
                // A ground-supported move is never predicted to fall further than -0.0784, the
                // step of resting on ground.
                if (d.isGroundSupported() && predY < 0.0) {
                    predY = -0.0784;
                }

                // Carry-over factor for the stored motion: slip * 0.91 on ground and 0.91 in air,
                // so with a friction of 0.6 the next prediction starts from 54.6% of this move's
                // horizontal step.
                double motionScale = d.isGroundSupported() ? slip * 0.91 : 0.91;
                // Base tolerance 0.03 grows by 0.002 for each ms of ping above 30, and max(0, ...)
                // keeps low ping from shrinking it; ping 80 gives 0.03 + 50 * 0.002 = 0.13.
                double tolerance = 0.03 + Math.max(0.0, (d.getPing() - 30) * 0.002);
                // Server TPS below 19 adds 0.05, and the first four air ticks add 0.04.
                if (sim.plugin.tpsMonitor != null && sim.plugin.tpsMonitor.getTps() < 19.0) {
                    tolerance += 0.05;
                }
                if (d.getAirTicks() < 5) {
                    tolerance += 0.04;
                }
                // simTolerance runs between 0.0 and 1.0; each 0.05 it loses after a violating move
                // adds 0.005 here, up to +0.1 when it reaches zero.
                tolerance += (1.0 - d.getSimTolerance()) * 0.1;

                // Only excess counts horizontally, so moving slower than predicted gives devH 0,
                // while vertical deviation counts both ways. Example: horiz 0.40, predHoriz 0.28
                // and tolerance 0.05 give devH 0.07, and with devY 0 the simDelta is 0.07.
                double devH = Math.max(0.0, horiz - predHoriz - tolerance);
                double devY = Math.abs(dy - predY) - tolerance;
                devY = devY < 0.0 ? 0.0 : devY;
                simDelta = Math.sqrt(devH * devH + devY * devY);

                // This move's measured motion becomes the start of the next prediction, damped
                // horizontally by motionScale and stored undamped vertically.
                d.setSimVelocity(dx * motionScale, dy, dz * motionScale);
                d.simTicks++;
            }
            // Exponential average with weight 0.3 on the new deviation: a steady deviation of 0.2
            // takes it to 0.06 and then 0.102, so it passes 0.1 on the second move.
            d.simEwma = d.simEwma * 0.7 + simDelta * 0.3;
            // simConsec climbs by 1 on each move deviating by more than 0.05 and falls by 1
            // otherwise, never below 0.
            if (simDelta > 0.05) {
                d.simConsec++;
            } else {
                d.simConsec = Math.max(0, d.simConsec - 1);
            }

            // Scoring waits for more than 10 simulated moves, then triggers on an average above
            // 0.1, or above 0.05 after 8 or more deviating moves. Each trigger adds 2.0 and
            // tightens simTolerance by 0.05; each clean move relaxes it by 0.001, up to 1.0.
            if (d.simTicks > 10) {
                if (d.simEwma > 0.1 || d.simConsec >= 8 && d.simEwma > 0.05) {
                    d.addViolation("Simulation", 2.0);
                    d.simTolerance = Math.max(0.0, d.simTolerance - 0.05);
                    if (d.getViolation("Simulation") >= 5.0) {
                        plugin.flag(player, "Simulation", String.format("phys-dev (ewma=%.4f consec=%d)", d.simEwma, d.simConsec), event);
                        d.setViolation("Simulation", 3.0);
                    }
                } else {
                    d.decayViolation("Simulation", 0.1);
                    d.simTolerance = Math.min(1.0, d.simTolerance + 0.001);
                }
            }
        } else {
            // Exempt moves clear the priming and both trackers, so the simulation restarts from
            // rest afterwards.
            d.simPrimed = false;
            d.simEwma = 0.0;
            d.simConsec = 0;
        }

        // Timer balance: each move packet is credited 50 ms, the nominal gap between ticks, and
        // the real elapsed time is subtracted. Steady 50 ms packets leave it unchanged, while
        // packets 40 ms apart add 10 ms each, so 25 of them in a row reach the 250 ms limit.
        if (plugin.isCheckEnabled("movement", "timer") && !d.isBypassing() && !d.isTeleportExempt()) {
            long lastMs = d.lastTimerMillis;
            if (lastMs == 0L) {
                // The first timed packet only starts the clock.
                d.setLastTimerMillis(now);
            } else {
                long elapsed = now - lastMs;
                d.setLastTimerMillis(now);
                // Packets under 10 ms apart, such as extra packets handled in the same tick,
                // still add 50 ms less the elapsed time, and the next packet scores the balance.
                if (elapsed < 10L) {
                    d.timerBalance += 50.0f - (float)elapsed;
                } else {
                    int timerPing = d.getPing();
                    // Ping above 200 raises the limit by half the excess, at most 150 ms: ping 300
                    // allows 250 + 50 = 300 ms, and ping 500 or more allows 400 ms.
                    float timerPingBonus = timerPing > 200 ? Math.min((float)(timerPing - 200) * 0.5f, 150.0f) : 0.0f;
                    // balance grows by 50ms per move packet and shrinks by the real time elapsed
                    float timerBalance = d.timerBalance + 50.0f - (float)elapsed;
                    // The -600 ms floor stops a long pause from banking unlimited credit that a
                    // later burst of fast packets could spend.
                    if (timerBalance < -600.0f) {
                        timerBalance = -600.0f;
                    }
                    if (timerBalance > timerPingBonus + 250.0f) {
                        // Each packet over the limit adds 0.8, so a fresh score needs about 15 of
                        // them to reach 12.0; a flag sets the score to 4.0 and empties the
                        // balance.
                        d.addViolation("Timer", 0.8);
                        if (d.getViolation("Timer") >= 12.0) {
                            plugin.flag(player, "Timer", String.format("balance=%.0fms ping=%d", Float.valueOf(timerBalance), timerPing), event);
                            d.setViolation("Timer", 4.0);
                            timerBalance = 0.0f;
                        }
                    } else {
                        d.decayViolation("Timer", 0.1);
                    }
                    d.timerBalance = timerBalance;
                }
            }
        }

        // The whole fly block waits 20 ticks after any liquid or boat contact. It also skips
        // gliding, vehicles, swimming and the potion effects that change vertical motion, and players
        // the check filter excludes from Fly.
        if (!d.isExempt() && !player.isInsideVehicle() && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && !player.hasPotionEffect(PotionEffectType.LEVITATION) && !player.hasPotionEffect(PotionEffectType.SLOWNESS) && !player.isSwimming() && !isLiquidBlock(player.getLocation()) && !isTouchingLiquid(to) && !isTouchingLiquid(from) && d.getTick() - d.getLastLiquidTick() >= 20 && d.getTick() - d.getLastBoatTick() >= 20 && plugin.getCheckFilter().isChecked(player, "Fly")) {
            // A sim deviation above 0.1 adds 1.5. Once the score passes 5.0 the tracker decides
            // whether the flag is suppressed, its factor goes into the message, and the score
            // drops to 1.5 whether or not a flag was sent.
            if (simDelta > 0.1) {
                d.addViolation("Fly", 1.5);
                if (d.getViolation("Fly") > 5.0) {
                    BlockTracker.SimulationResult sr = this.simulationTracker.evaluate(player, "Fly", simDelta, String.format("sim (dev=%.4f)", simDelta));
                    if (!sr.suppressed) {
                        plugin.flag(player, "Fly", String.format("sim (dev=%.4f, fpf=%.2f)", simDelta, sr.factor), event);
                    }
                    d.setViolation("Fly", 1.5);
                }
            } else {
                d.decayViolation("Fly", 0.05);
                // A move within the sim limit clears the tracker's Fly state for this player.
                this.simulationTracker.reset(player, "Fly");
            }

            long ts = System.currentTimeMillis();
            // Bridging pose: a block placed within 500 ms while the pitch is above 70 degrees
            // (looking down) skips every remaining fly test for this move and eases the score
            // instead.
            boolean recentPlace = ts - d.getLastPlaceMillis() < 500L;
            boolean lookingDown = player.getLocation().getPitch() > 70.0f;

            if (recentPlace && lookingDown) {
                d.decayViolation("Fly", 0.1);
            } else {
                boolean clGround = player.isOnGround();
                // Server ground here is a solid block top within 0.3 under to or from, or an
                // irregular-shape block near a point 0.1 under to.
                boolean serverGround = hasGroundBelow(to) || hasGroundBelow(from) || hasSpecialBlockNearby(to.clone().add(0.0, -0.1, 0.0));
                boolean inWater = d.isInLiquid();
                double yV = velocity.getY();
                double horizV = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

                // A client ground claim with no server ground, not on a slippery block, not in
                // liquid and not descending adds 0.5; a flag needs the score above 5.0.
                if (clGround && !serverGround && !d.isOnSlipperyBlock() && !inWater && yV >= 0.0) {
                    d.addViolation("Fly", 0.5);
                    if (d.getViolation("Fly") > 5.0) {
                        plugin.flag(player, "Fly", "ground-spoof", event);
                        d.setViolation("Fly", 1.5);
                    }
                }

                // Rising next to a solid block within 0.45 horizontally eases the score by 0.05.
                if (isNextToWall(to) && yV > 0.0) {
                    d.decayViolation("Fly", 0.05);
                }

                // airTicks still holds the count from before this move, so 0 means the previous
                // move was grounded. The vertical model runs only in air, away from liquid and
                // climbables, and at least 3000 ms after gliding and 5000 ms after glide velocity.
                if (d.getAirTicks() <= 0) {
                    d.decayViolation("Fly", 0.05);
                } else if (!isLiquidBlock(to) && !isLiquidBlock(from) && !isClimbable(to) && !isTouchingLiquid(to) && !isTouchingLiquid(from) && !player.isGliding() && ts - d.getLastGlideMillis() >= 3000L && ts - d.getLastVelocityGlideMillis() >= 5000L) {
                    double prevY = d.getLastVelocity().getY();
                    // Expected vertical step from the previous velocity: prevY 0.3332 gives
                    // (0.3332 - 0.08) * 0.98 = 0.2481; results within 0.005 of zero are taken as
                    // 0.
                    double expectedY = (prevY - GRAVITY) * VERTICAL_DRAG;
                    if (Math.abs(expectedY) < 0.005) {
                        expectedY = 0.0;
                    }

                    double jumpVelocity = JUMP_VELOCITY;
                    if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                        jumpVelocity = JUMP_VELOCITY + (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1;
                    }
                    // Jump tick: on the first air tick a rise within 0.01 of the jump velocity
                    // (0.42, plus 0.1 per Jump Boost level) is always accepted.
                    boolean jumpTick = d.getAirTicks() <= 1 && Math.abs(yV - jumpVelocity) < 0.01;

                    // Irregular blocks nearby, at head height 1.8 up or just under the feet widen
                    // the tolerance by 0.06; bypass adds 0.08 and a placement within 500 ms adds
                    // 0.15, on a base of 0.08 (0.1 in liquid). A slab nearby alone gives 0.08 +
                    // 0.06 = 0.14.
                    boolean legitAdj = isNearIrregularBlock(to) || isNearIrregularBlock(from) || hasSpecialBlockNearby(to.clone().add(0.0, 1.8, 0.0)) || hasSpecialBlockNearby(to.clone().add(0.0, -0.1, 0.0));
                    double dynamicTol = inWater ? 0.1 : 0.08;
                    if (d.isBypassing()) {
                        dynamicTol += 0.08;
                    }
                    if (legitAdj) {
                        dynamicTol += 0.06;
                    }
                    if (recentPlace) {
                        dynamicTol += 0.15;
                    }

                    boolean yMatches = Math.abs(yV - expectedY) < dynamicTol;

                    if (jumpTick) {
                        yMatches = true;
                    }

                    // While airTicks is 2 or less the model only eases the score; scoring starts
                    // from the third air tick.
                    if (d.getAirTicks() <= 2) {
                        d.decayViolation("Fly", 0.1);
                    } else {
                        if (yMatches || inWater) {
                            // Hover: even a matching prediction scores 0.8 when the vertical step
                            // stays under 0.0008 in absolute value after more than 10 air ticks
                            // outside liquid.
                            if (Math.abs(yV) < 8.0E-4 && d.getAirTicks() > 10 && !inWater) {
                                d.addViolation("Fly", 0.8);
                                if (d.getViolation("Fly") > 6.0) {
                                    plugin.flag(player, "Fly", String.format("hover (y=%.5f air=%d)", yV, d.getAirTicks()), event);
                                    d.setViolation("Fly", 1.5);
                                }
                            } else {
                                d.decayViolation("Fly", 0.15);
                            }
                        } else {
                            // A mismatch adds weight * 0.8, which is 0.64 normally and 0.12 beside
                            // irregular blocks; rising without a jump tick adds another 0.2.
                            double weight = legitAdj ? 0.15 : 0.8;
                            if (d.getAirTicks() < 3) {
                                weight *= 0.5;
                            }
                            d.addViolation("Fly", weight * 0.8);

                            if (yV > 0.0 && !jumpTick && d.getAirTicks() > 1) {
                                d.addViolation("Fly", 0.2);
                            }
                            if (d.getViolation("Fly") > 5.0) {
                                plugin.flag(player, "Fly", String.format("vertical (y=%.4f exp=%.4f air=%d)", yV, expectedY, d.getAirTicks()), event);
                                d.setViolation("Fly", 2.0);
                            }
                        }

                        // Anti-knockback pattern: after more than 6 air ticks, a step just below
                        // zero (between -0.02 and 0) right after a step below -0.04 adds 1.2,
                        // because the fall almost stopped at once.
                        if (d.getAirTicks() > 6 && yV > -0.02 && yV < 0.0 && prevY < -0.04 && !inWater && !d.isBypassing()) {
                            d.addViolation("Fly", 1.2);
                            if (d.getViolation("Fly") > 6.0) {
                                plugin.flag(player, "Fly", String.format("anti-kb (y=%.4f last=%.4f air=%d)", yV, prevY, d.getAirTicks()), event);
                                d.setViolation("Fly", 1.5);
                            }
                        }

                        // Air horizontal limit after more than 8 air ticks: 0.42, or 0.52 when
                        // sprinting, plus 0.08 for every 0.1 of movement speed above 0.1, so speed
                        // 0.13 while sprinting gives 0.52 + 0.024 = 0.544. Only moves falling no
                        // faster than 0.1 are scored.
                        if (d.getAirTicks() > 8 && !inWater) {
                            double moveSpeed = getMovementSpeed(player);
                            double airLimit = (player.isSprinting() ? 0.52 : 0.42) + (moveSpeed - 0.1) / 0.1 * 0.08;
                            if (horizV > airLimit && yV > -0.1) {
                                d.addViolation("Fly", 0.8);
                                if (d.getViolation("Fly") > 6.0) {
                                    plugin.flag(player, "Fly", String.format("air-h (h=%.3f max=%.3f air=%d)", horizV, airLimit, d.getAirTicks()), event);
                                    d.setViolation("Fly", 2.0);
                                }
                            }
                        }
                    }
                } else {
                    d.decayViolation("Fly", 0.1);
                }
            }
        } else {
            // Any exemption in the big condition eases Fly by 0.1 instead.
            d.decayViolation("Fly", 0.1);
        }

        // Horizontal speed check, skipped while swimming, gliding or touching liquid, and within
        // 3000 ms of gliding or 5000 ms of glide velocity.
        if (!d.isExempt() && !player.isSwimming() && !player.isGliding() && System.currentTimeMillis() - d.getLastGlideMillis() >= 3000L && !isTouchingLiquid(to) && !isTouchingLiquid(from) && System.currentTimeMillis() - d.getLastVelocityGlideMillis() >= 5000L) {
            boolean inLiquid = d.isInLiquid();
            double baseSpeed = getMovementSpeed(player);
            boolean spri = player.isSprinting();
            // fr is the friction of the block one below from times 0.91. Ground acceleration is
            // baseSpeed * 0.16277136 / fr^3: on an ordinary block fr = 0.546 and fr^3 = 0.162771,
            // so ma equals baseSpeed, while on ice fr = 0.8918 and ma is about 0.23 * baseSpeed.
            double fr = getSlipperiness(from) * 0.91;
            double ma = baseSpeed * (0.16277136 / (fr * fr * fr));
            double movementSpeed = spri ? ma * 1.3 : ma;
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                // Slowness removes 15% per level; the max(0, ...) after it keeps level 7 and
                // higher from going negative.
                movementSpeed *= 1.0 - 0.15 * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1);
            }
            movementSpeed = Math.max(0.0, movementSpeed);
            // prevH is the previous move's horizontal speed, because horizontalSpeed is only
            // updated at the end of onMove.
            double prevH = d.getHorizontalSpeed();
            double speedFactor = (baseSpeed - 0.1) / 0.1;
            double maxHorizontal;
            // In air: 91% of the previous speed plus 0.02 (0.026 sprinting) plus 0.021 for every
            // 0.1 of movement speed above 0.1. Sprinting at base speed with prevH 0.30 gives 0.273
            // + 0.026 = 0.299; the first air tick of a sprint jump gets 0.2 more.
            if (d.getAirTicks() > 0) {
                maxHorizontal = prevH * 0.91 + (spri ? 0.026 : 0.02) + speedFactor * 0.021;
                if (d.getAirTicks() == 1 && spri && d.getLastVelocity().getY() > 0.0) {
                    maxHorizontal += 0.2;
                }
            } else {
                // On ground: previous speed times fr plus the ground acceleration, so prevH 0.3
                // sprinting at base speed 0.1 on an ordinary block gives 0.1638 + 0.13 = 0.2938.
                maxHorizontal = prevH * fr + movementSpeed;
            }

            // Hard cap after more than 5 grounded moves: baseSpeed * 9.333 + 0.01, which is 0.943
            // at base speed 0.1, with scoring starting 0.02 above it; nine such moves are needed
            // before a flag.
            if (nearGround && d.getAirTicks() == 0 && d.getGroundTicks() > 5) {
                double physicalMax = baseSpeed * 1.3 * 0.98 * 0.6593406593406593 / 0.08999999999999997 + 0.01;

                if (!isNearIrregularBlock(from) && !isNearIrregularBlock(to) && !inLiquid && hs > physicalMax + 0.02) {
                    d.addViolation("Speed", 1.0);
                    if (d.getViolation("Speed") > 9.0) {
                        plugin.flag(player, "Speed", String.format("limit (h=%.3f max=%.3f)", hs, physicalMax), event);
                        d.setViolation("Speed", 1.0);
                    }
                }
            }

            // Tolerance starts at 0.035 (0.08 in liquid), and each condition below adds to it:
            // irregular blocks nearby, bypass, a potion within 1000 ms, a placement within 400 ms,
            // landing or leaving ground, Speed with Jump Boost early in a jump, and Slowness.
            double tolerance = inLiquid ? 0.08 : 0.035;
            if (isNearIrregularBlock(to) || isNearIrregularBlock(from)) {
                tolerance += 0.055;
            }
            if (d.isBypassing()) {
                tolerance += 0.1;
            }
            long potionMs = d.getLastPotionMillis();
            if (System.currentTimeMillis() - potionMs < 1000L) {
                tolerance += 0.05;
            }
            if (System.currentTimeMillis() - d.getLastPlaceMillis() < 400L) {
                tolerance += 0.03;
            }
            if (d.getGroundTicks() <= 2 || d.getAirTicks() <= 1) {
                tolerance += 0.02;
            }
            if (d.getAirTicks() > 0 && d.getAirTicks() <= 6 && player.hasPotionEffect(PotionEffectType.SPEED) && player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int spd = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
                int jmp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                tolerance += spd * 0.02 + jmp * 0.01;
            }
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                tolerance += 0.12;
            }

            if (hs > maxHorizontal + tolerance) {
                double diff = hs - (maxHorizontal + tolerance);
                // The ternary binds more loosely than +, so outside liquid the weight is 3.0 + 15
                // * excess: an excess of 0.1 adds 4.5, and two such moves pass 6.0.
                d.addViolation("Speed", inLiquid ? 1.5 : 3.0 + diff * 15.0);

                // A running average of the excess, weight 0.08 on the new value, is kept under the
                // SpeedDev_EWMA key; while it is above 0.05 each over-limit move adds 2.0 more,
                // and clean moves shrink it by a factor of 0.92.
                double speedDevEwma = diff * 0.08 + d.getViolation("SpeedDev_EWMA") * 0.92;
                d.setViolation("SpeedDev_EWMA", speedDevEwma);

                if (speedDevEwma > 0.05) {
                    d.addViolation("Speed", 2.0);
                }

                if (d.getViolation("Speed") > 6.0) {
                    plugin.flag(player, "Speed", String.format("%.3f > %.3f (exp=%.3f ewma=%.4f)", hs, maxHorizontal + tolerance, maxHorizontal, speedDevEwma), event);
                    d.setViolation("Speed", 1.0);
                }
            } else {
                d.decayViolation("Speed", 0.05);
                d.setViolation("SpeedDev_EWMA", d.getViolation("SpeedDev_EWMA") * 0.92);
            }
        } else {
            d.decayViolation("Speed", 0.05);
        }

        // Ground-claim test with its own score. A client ground claim with no server ground scores
        // 2.0 when rising (flag at 4.0) or 1.5 for a flat step after more than 3 air ticks (flag
        // above 5.0); both report under Fly.
        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !d.isInLiquid() && !d.isBypassing() && !player.isGliding()) {
            boolean cGround = player.isOnGround();
            boolean sGround = hasGroundBelow(to) || hasSpecialBlockNearby(to.clone().add(0.0, -0.1, 0.0)) || d.isOnSlipperyBlock();

            if (!cGround) {
                d.decayViolation("GroundSpoof", 0.3);
            } else if (sGround) {
                d.decayViolation("GroundSpoof", 0.5);
            } else {
                double yV = velocity.getY();
                if (yV > 0.0 && !d.hasRecentVelocity()) {
                    d.addViolation("GroundSpoof", 2.0);
                    if (d.getViolation("GroundSpoof") >= 4.0) {
                        plugin.flag(player, "Fly", String.format("ground-spoof+ (y=%.3f)", yV), event);
                        d.setViolation("GroundSpoof", 2.0);
                    }
                } else if (Math.abs(yV) < 0.001 && d.getAirTicks() > 3) {
                    d.addViolation("GroundSpoof", 1.5);
                    if (d.getViolation("GroundSpoof") > 5.0) {
                        plugin.flag(player, "Fly", String.format("ground-spoof-static (air=%d)", d.getAirTicks()), event);
                        d.setViolation("GroundSpoof", 2.5);
                    }
                } else {
                    d.decayViolation("GroundSpoof", 0.2);
                }
            }
        }

        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !d.isBypassing() && !d.isInLiquid()) {
            // Moves longer than 3 blocks are left to other checks. A move of 0.1 or more scores
            // 1.5 when its halfway point is within 0.22 horizontally of an irregular-shape block
            // while its start is not near one; a short move between 0.001 and 0.1 scores 1.0 when
            // only its end is near one.
            double dist = from.distance(to);
            if (!(dist > 3.0)) {
                Location mid = from.clone().add(velocity.getX() * 0.5, velocity.getY() * 0.5, velocity.getZ() * 0.5);
                if (dist >= 0.1 && hasSpecialBlock(mid, 0.22) && !isClimbable(mid) && !isLiquidBlock(mid) && !hasSpecialBlockNearby(from)) {
                    d.addViolation("Phase", 1.5);
                    if (d.getViolation("Phase") >= 5.0) {
                        plugin.flag(player, "Phase", String.format("through-block (dist=%.2f)", dist), event);
                        d.setViolation("Phase", 4.0);
                    }
                } else if (dist > 0.001 && dist < 0.1 && hasSpecialBlockNearby(to) && !isClimbable(to) && !isLiquidBlock(to) && !hasSpecialBlockNearby(from)) {
                    d.addViolation("Phase", 1.0);
                    if (d.getViolation("Phase") > 6.0) {
                        plugin.flag(player, "Phase", String.format("incremental (dist=%.3f)", dist), event);
                        d.setViolation("Phase", 3.0);
                    }
                } else {
                    d.decayViolation("Phase", 0.3);
                }
            }
        }

        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !player.isGliding() && !player.isInsideVehicle() && !player.isSleeping()) {
            // distSq above 16 means more than 4 blocks in one move, and below 4000 means under
            // about 63.2 blocks. The weight grows with distance: 5 blocks gives 2.0 + 25 / 20 =
            // 3.25, which passes 2.5 and flags on the first such move.
            double distSq = from.distanceSquared(to);
            if (distSq > 16.0 && distSq < 4000.0) {
                d.addViolation("ClickTP", 2.0 + distSq / 20.0);
                if (d.getViolation("ClickTP") > 2.5) {
                    plugin.flag(player, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), event);
                    d.setViolation("ClickTP", 1.5);
                }
            } else {
                d.decayViolation("ClickTP", 0.05);
            }
        }

        // A rise of more than 0.6 in one move that started from ground (0.2 more per Jump Boost
        // level, so 1.0 at level 2) scores 2.5 unless irregular or slippery blocks explain it;
        // rises of 2.5 or more are not scored here.
        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !player.hasPotionEffect(PotionEffectType.LEVITATION) && !player.isGliding()) {
            double vY = velocity.getY();
            double stepMax = 0.6;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int jb = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                stepMax = 0.6 + 0.2 * jb;
            }
            if (vY > stepMax && vY < 2.5 && d.getGroundTicks() > 0) {
                boolean legitAdj = isNearIrregularBlock(to) || d.isOnSlipperyBlock();
                if (!legitAdj) {
                    d.addViolation("Step", 2.5);
                    if (d.getViolation("Step") >= 6.0) {
                        plugin.flag(player, "Step", String.format("%.3f (ground=%d)", vY, d.getGroundTicks()), event);
                        d.setViolation("Step", 4.0);
                    }
                } else {
                    d.decayViolation("Step", 0.4);
                }
            } else {
                d.decayViolation("Step", 0.4);
            }
        }

        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && !player.isSwimming() && !isTouchingLiquid(to) && !isTouchingLiquid(event.getFrom())) {
            float fallDistance = player.getFallDistance();
            // After more than 15 falling moves the fall distance should be at least 0.08 per move:
            // 20 moves need 1.6 blocks. Less than that, with no irregular block, liquid or
            // climbable at the landing point, adds 2.0.
            if (d.getFallDuration() > 15 && fallDistance < d.getFallDuration() * 0.08) {
                if (!hasSpecialBlockNearby(to.clone().add(0.0, -0.1, 0.0)) && !isLiquidBlock(to) && !isClimbable(to)) {
                    d.addViolation("NoFall", 2.0);
                    if (d.getViolation("NoFall") >= 5.0) {
                        plugin.flag(player, "NoFall", String.format("fall=%.1f ticks=%d", player.getFallDistance(), d.getFallDuration()), event);
                        d.setViolation("NoFall", 2.0);
                    }
                } else {
                    d.decayViolation("NoFall", 0.5);
                }
            }
            boolean cOnGroundNoFall = player.isOnGround();
            boolean verifyGroundNoFall = hasGroundBelow(to) || hasSpecialBlockNearby(to.clone().add(0.0, -0.1, 0.0));
            double vYNoFall = to.getY() - event.getFrom().getY();
            // A client ground claim while dropping more than 0.2 with no server ground adds 2.5
            // and flags above 3.0, so the second such move flags.
            if (cOnGroundNoFall && !verifyGroundNoFall && vYNoFall < -0.2 && !d.hasRecentVelocity() && !d.isInLiquid()) {
                d.addViolation("NoFall", 2.5);
                if (d.getViolation("NoFall") > 3.0) {
                    plugin.flag(player, "NoFall", String.format("ground-spoof (y=%.3f)", vYNoFall), event);
                    d.setViolation("NoFall", 2.0);
                }
            } else {
                d.decayViolation("NoFall", 0.3);
            }
        } else {
            d.decayViolation("NoFall", 0.5);
        }

        // The remaining checks run in this order, and each reads the airTicks, groundTicks and
        // horizontalSpeed values from before this move.
        checkFastClimb(player, d, to, velocity, event);
        checkJesus(player, d, to, from, velocity, event);
        checkBlatantMove(player, d, velocity, event);
        ElytraCheck.check(player, d, from, to, plugin);
        BoatCheck.check(player, d, from, to, plugin);
        checkElytra(player, d, velocity, event);

        if (!d.isTeleportExempt() && !d.hasRecentVelocity() && !player.hasPotionEffect(PotionEffectType.LEVITATION) && !d.isInLiquid() && !player.isGliding()) {
            // A rise above 0.2 after more than 12 air ticks counts as a jump in mid air and is
            // reported under Fly.
            if (d.getAirTicks() > 12 && velocity.getY() > 0.2) {
                d.addViolation("AirJump", 1.5);
                if (d.getViolation("AirJump") >= 5.0) {
                    plugin.flag(player, "Fly", String.format("air-jump (y=%.3f air=%d)", velocity.getY(), d.getAirTicks()), event);
                    d.setViolation("AirJump", 2.0);
                }
            } else {
                d.decayViolation("AirJump", 0.2);
            }
        }

        checkNoSlow(player, d, velocity, event);
        checkAntiVoid(player, d, to, velocity, event);
        checkGuiMove(player, d, velocity, event);
        checkScaffold(player, d, velocity, to, event);
        checkSpider(player, d, to, event);
        checkLongJump(player, d, velocity, event);
        checkHighJump(player, d, velocity, event);
        checkSneak(player, d, hs, event);
        checkBoatFly(player, d, velocity, event);
        checkEntitySpeed(player, d, velocity, event);
        checkParkour(player, d, from, event);
        checkSlippy(player, d, hs, from, event);
        checkAnchor(player, d, velocity, event);
        checkSafeWalk(player, d, velocity, to, event);
        checkStrafe(player, d, velocity, hs, event);
        checkBadPackets(player, d, to, from, event);
        checkBlink(player, d, from, to, event);
        checkAntiDisabler(player, d, now, event);
        checkVelocity(player, d, velocity, event);

        // The checks above read horizontalSpeed as the speed of the move before this one.
        d.horizontalSpeed = hs;
        // Positions, the previous ground flag and the sneak state are stored first; then the
        // counters advance, a grounded move adding to groundTicks and zeroing airTicks, an
        // airborne one doing the opposite.
        d.updatePositions(from, to);
        d.wasOnGround = nearGround;
        d.setSneaking(player.isSneaking());
        if (nearGround) {
            d.setGroundTicks(d.getGroundTicks() + 1);
            d.setAirTicks(0);
        } else {
            d.setAirTicks(d.getAirTicks() + 1);
            d.setGroundTicks(0);
        }
        // endTick is the final step and closes this move's bookkeeping in PlayerData.
        d.endTick();
    }

    /**
     * Timer balance as a method: 50 ms credited per move packet, real elapsed time subtracted, a
     * -600 ms floor, and a 250 ms limit raised by up to 150 ms for ping above 200. Packets under
     * 10 ms apart only add to the balance and return without scoring.
     */
    private void checkTimer(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "timer")) {
            return;
        }
        if (data.bypass || data.isTeleportExempt()) {
            return;
        }
        long lastMs = data.lastTimerMillis;
        if (lastMs == 0L) {
            data.lastTimerMillis = now;
            return;
        }
        long elapsed = now - lastMs;
        data.lastTimerMillis = now;
        if (elapsed < 10L) {
            data.timerBalance += 50.0f - (float)elapsed;
            return;
        }
        int timerPing = data.getPing();
        float timerPingBonus = timerPing > 200 ? Math.min((float)(timerPing - 200) * 0.5f, 150.0f) : 0.0f;
        float timerBalance = data.timerBalance + 50.0f - (float)elapsed;
        if (timerBalance < -600.0f) {
            timerBalance = -600.0f;
        }
        if (timerBalance > timerPingBonus + 250.0f) {
            data.addViolation("Timer", 0.8);
            if (data.getViolation("Timer") >= 12.0) {
                plugin.flag(player, "Timer", String.format("balance=%.0fms ping=%d", Float.valueOf(timerBalance), timerPing), event);
                data.setViolation("Timer", 4.0);
                timerBalance = 0.0f;
            }
        } else {
            data.decayViolation("Timer", 0.1);
        }
        data.timerBalance = timerBalance;
    }

    /**
     * Fly check as a method. After the same exemptions as the inline block it scores sim
     * deviation, client ground claims, and a vertical model comparing each airborne step with the
     * previous one under gravity and drag. Ground and wall samples are taken at from here, and the
     * method returns early on the bridging pose and during the first two air ticks.
     */
    private void checkFly(Player player, PlayerData data, Vector velocity, Location from, Location to, PlayerMoveEvent event, double simDelta) {
        if (!data.isExempt() && !player.isInsideVehicle() && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && !player.hasPotionEffect(PotionEffectType.LEVITATION) && !player.hasPotionEffect(PotionEffectType.SLOWNESS) && !player.isSwimming() && !isLiquidBlock(player.getLocation()) && !isTouchingLiquid(from) && !isTouchingLiquid(to) && data.tickCount - data.lastLiquidTick >= 20 && data.tickCount - data.lastBoatTick >= 20) {
            if (simDelta > 0.1) {
                data.addViolation("Fly", 1.5);
                if (data.getViolation("Fly") > 5.0) {
                    BlockTracker.SimulationResult sr = simulationTracker.evaluate(player, "Fly", simDelta, String.format("sim (dev=%.4f)", simDelta));
                    if (!sr.suppressed) {
                        plugin.flag(player, "Fly", String.format("sim (dev=%.4f, fpf=%.2f)", simDelta, sr.factor), event);
                    }
                    data.setViolation("Fly", 1.5);
                }
            } else {
                data.decayViolation("Fly", 0.05);
                simulationTracker.reset(player, "Fly");
            }

            long ts = System.currentTimeMillis();
            boolean recentPlace = ts - data.lastPlaceMillis < 500L;
            boolean lookingDown = player.getLocation().getPitch() > 70.0f;

            if (recentPlace && lookingDown) {
                data.decayViolation("Fly", 0.1);
                return;
            }

            boolean clGround = player.isOnGround();
            // True when there is server-side ground: a solid block top under from or to, or an
            // irregular-shape block near a point 0.1 under from.
            boolean groundSpoof = hasGroundBelow(from) || hasGroundBelow(to) || hasSpecialBlock(from.clone().add(0.0, -0.1, 0.0), 0.3);
            boolean inWater = data.isInLiquid();
            double yV = velocity.getY();
            double horizV = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

            if (clGround && !groundSpoof && !data.isOnSlipperyBlock() && !inWater && yV >= 0.0) {
                data.addViolation("Fly", 0.5);
                if (data.getViolation("Fly") > 5.0) {
                    plugin.flag(player, "Fly", "ground-spoof", event);
                    data.setViolation("Fly", 1.5);
                }
            }

            if (isNextToWall(from) && yV > 0.0) {
                data.decayViolation("Fly", 0.05);
            }

            if (data.airTicks <= 0) {
                data.decayViolation("Fly", 0.05);
            } else if (!isLiquidBlock(from) && !isLiquidBlock(to) && !isClimbable(from) && !isTouchingLiquid(from) && !isTouchingLiquid(to) && !player.isGliding() && ts - data.lastGlideMillis >= 3000L && ts - data.lastVelocityGlideMillis >= 5000L) {
                double prevY = data.lastVelocity.getY();
                double expectedY = (prevY - GRAVITY) * VERTICAL_DRAG;
                if (Math.abs(expectedY) < 0.005) {
                    expectedY = 0.0;
                }

                double jumpVelocity = JUMP_VELOCITY;
                if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                    jumpVelocity = JUMP_VELOCITY + (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1;
                }
                boolean jumpTick = data.airTicks <= 1 && Math.abs(yV - jumpVelocity) < 0.01;

                // atCeiling is true for any irregular-shape block near either position or 1.8
                // above or 0.1 below from, and widens the tolerance by 0.06.
                boolean atCeiling = isNearIrregularBlock(from) || isNearIrregularBlock(to) || hasSpecialBlock(from.clone().add(0.0, 1.8, 0.0), 0.3) || hasSpecialBlock(from.clone().add(0.0, -0.1, 0.0), 0.3);
                double dynamicTol = inWater ? 0.1 : 0.08;
                if (data.bypass) {
                    dynamicTol += 0.08;
                }
                if (atCeiling) {
                    dynamicTol += 0.06;
                }
                if (recentPlace) {
                    dynamicTol += 0.15;
                }

                boolean yMatches = Math.abs(yV - expectedY) < dynamicTol;

                if (jumpTick) {
                    yMatches = true;
                }

                // Returns before any scoring while airTicks is 2 or less.
                if (data.airTicks <= 2) {
                    data.decayViolation("Fly", 0.1);
                    return;
                }
                if (yMatches || inWater) {
                    if (Math.abs(yV) < 8.0E-4 && data.airTicks > 10 && !inWater) {
                        data.addViolation("Fly", 0.8);
                        if (data.getViolation("Fly") > 6.0) {
                            plugin.flag(player, "Fly", String.format("hover (y=%.5f air=%d)", yV, data.airTicks), event);
                            data.setViolation("Fly", 1.5);
                        }
                    } else {
                        data.decayViolation("Fly", 0.15);
                    }
                } else {
                    double weight = atCeiling ? 0.15 : 0.8;
                    if (data.airTicks < 3) {
                        weight *= 0.5;
                    }
                    data.addViolation("Fly", weight * 0.8);

                    if (yV > 0.0 && !jumpTick && data.airTicks > 1) {
                        data.addViolation("Fly", 0.2);
                    }
                    if (data.getViolation("Fly") > 5.0) {
                        plugin.flag(player, "Fly", String.format("vertical (y=%.4f exp=%.4f air=%d)", yV, expectedY, data.airTicks), event);
                        data.setViolation("Fly", 2.0);
                    }
                }

                // A near-stop of the fall (step between -0.02 and 0 after one below -0.04) after
                // more than 6 air ticks adds 1.2.
                if (data.airTicks > 6 && yV > -0.02 && yV < 0.0 && prevY < -0.04 && !inWater && !data.bypass) {
                    data.addViolation("Fly", 1.2);
                    if (data.getViolation("Fly") > 6.0) {
                        plugin.flag(player, "Fly", String.format("anti-kb (y=%.4f last=%.4f air=%d)", yV, prevY, data.airTicks), event);
                        data.setViolation("Fly", 1.5);
                    }
                }

                if (data.airTicks > 8 && !inWater) {
                    double moveSpeed = getMovementSpeed(player);
                    double airLimit = (player.isSprinting() ? 0.52 : 0.42) + (moveSpeed - 0.1) / 0.1 * 0.08;
                    if (horizV > airLimit && yV > -0.1) {
                        data.addViolation("Fly", 0.8);
                        if (data.getViolation("Fly") > 6.0) {
                            plugin.flag(player, "Fly", String.format("air-h (h=%.3f max=%.3f air=%d)", horizV, airLimit, data.airTicks), event);
                            data.setViolation("Fly", 2.0);
                        }
                    }
                }
            } else {
                data.decayViolation("Fly", 0.1);
            }
        } else {
            data.decayViolation("Fly", 0.1);
        }
    }

    /**
     * Horizontal speed check as a method: predicts the largest reachable speed from the previous
     * speed, the friction under from, sprint and potion effects, adds a tolerance built from
     * context, and scores the excess. nearGround enables the extra hard cap after more than 5
     * grounded moves.
     */
    private void checkSpeed(Player player, PlayerData data, double hs, Location from, Location to, boolean nearGround, PlayerMoveEvent event) {
        if (!data.isExempt() && !player.isSwimming() && !player.isGliding() && System.currentTimeMillis() - data.lastGlideMillis >= 3000L && !isTouchingLiquid(to) && !isTouchingLiquid(from) && System.currentTimeMillis() - data.lastVelocityGlideMillis >= 5000L) {
            boolean inLiquid = data.isInLiquid();
            double baseSpeed = getMovementSpeed(player);
            boolean spri = player.isSprinting();
            double fr = getSlipperiness(from) * 0.91;
            double ma = baseSpeed * (0.16277136 / (fr * fr * fr));
            double movementSpeed = spri ? ma * 1.3 : ma;
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                movementSpeed *= 1.0 - 0.15 * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1);
            }
            movementSpeed = Math.max(0.0, movementSpeed);
            double prevH = data.horizontalSpeed;
            double speedFactor = (baseSpeed - 0.1) / 0.1;
            double maxHorizontal;
            if (data.airTicks > 0) {
                maxHorizontal = prevH * 0.91 + (spri ? 0.026 : 0.02) + speedFactor * 0.021;
                if (data.airTicks == 1 && spri && data.lastVelocity.getY() > 0.0) {
                    maxHorizontal += 0.2;
                }
            } else {
                maxHorizontal = prevH * fr + movementSpeed;
            }

            if (nearGround && data.airTicks == 0 && data.groundTicks > 5) {
                double physicalMax = baseSpeed * 1.3 * 0.98 * 0.6593406593406593 / 0.08999999999999997 + 0.01;

                if (!isNearIrregularBlock(from) && !isNearIrregularBlock(to) && !inLiquid && hs > physicalMax + 0.02) {
                    data.addViolation("Speed", 1.0);
                    if (data.getViolation("Speed") > 9.0) {
                        plugin.flag(player, "Speed", String.format("limit (h=%.3f max=%.3f)", hs, physicalMax), event);
                        data.setViolation("Speed", 1.0);
                    }
                }
            }

            double tolerance = inLiquid ? 0.08 : 0.035;
            if (isNearIrregularBlock(to) || isNearIrregularBlock(from)) {
                tolerance += 0.055;
            }
            if (data.bypass) {
                tolerance += 0.1;
            }
            long potionMs = data.lastPotionMillis;
            if (System.currentTimeMillis() - potionMs < 1000L) {
                tolerance += 0.05;
            }
            if (System.currentTimeMillis() - data.lastPlaceMillis < 400L) {
                tolerance += 0.03;
            }
            if (data.groundTicks <= 2 || data.airTicks <= 1) {
                tolerance += 0.02;
            }
            if (data.airTicks > 0 && data.airTicks <= 6 && player.hasPotionEffect(PotionEffectType.SPEED) && player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int spd = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
                int jmp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                tolerance += spd * 0.02 + jmp * 0.01;
            }
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                tolerance += 0.12;
            }

            // Outside liquid the added weight is 3.0 + 15 * excess, because the ternary binds more
            // loosely than the addition.
            if (hs > maxHorizontal + tolerance) {
                double diff = hs - (maxHorizontal + tolerance);
                data.addViolation("Speed", inLiquid ? 1.5 : 3.0 + diff * 15.0);

                double speedDevEwma = diff * 0.08 + data.getViolation("SpeedDev_EWMA") * 0.92;
                data.setViolation("SpeedDev_EWMA", speedDevEwma);

                if (speedDevEwma > 0.05) {
                    data.addViolation("Speed", 2.0);
                }

                if (data.getViolation("Speed") > 6.0) {
                    plugin.flag(player, "Speed", String.format("%.3f > %.3f (exp=%.3f ewma=%.4f)", hs, maxHorizontal + tolerance, maxHorizontal, speedDevEwma), event);
                    data.setViolation("Speed", 1.0);
                }
            } else {
                data.decayViolation("Speed", 0.05);
                data.setViolation("SpeedDev_EWMA", data.getViolation("SpeedDev_EWMA") * 0.92);
            }
        } else {
            data.decayViolation("Speed", 0.05);
        }
    }

    /**
     * Scores client ground claims without server ground, sampled at from: rising adds 2.0, a flat
     * step after more than 3 air ticks adds 1.5, anything else eases the score. A move without a
     * ground claim, or with real ground, eases the score and returns.
     */
    private void checkGroundSpoof(Player player, PlayerData data, Location from, Vector velocity, PlayerMoveEvent event) {
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && !data.isInLiquid() && !data.bypass && !player.isGliding()) {
            boolean cGround = player.isOnGround();
            boolean sGround = hasGroundBelow(from) || hasSpecialBlock(from.clone().add(0.0, -0.1, 0.0), 0.3) || data.isOnSlipperyBlock();

            if (!cGround) {
                data.decayViolation("GroundSpoof", 0.3);
                return;
            }
            if (sGround) {
                data.decayViolation("GroundSpoof", 0.5);
                return;
            }

            double yV = velocity.getY();
            if (yV > 0.0 && !data.hasRecentVelocity()) {
                data.addViolation("GroundSpoof", 2.0);
                if (data.getViolation("GroundSpoof") >= 4.0) {
                    plugin.flag(player, "Fly", String.format("ground-spoof+ (y=%.3f)", yV), event);
                    data.setViolation("GroundSpoof", 2.0);
                }
            } else if (Math.abs(yV) < 0.001 && data.airTicks > 3) {
                data.addViolation("GroundSpoof", 1.5);
                if (data.getViolation("GroundSpoof") > 5.0) {
                    plugin.flag(player, "Fly", String.format("ground-spoof-static (air=%d)", data.airTicks), event);
                    data.setViolation("GroundSpoof", 2.5);
                }
            } else {
                data.decayViolation("GroundSpoof", 0.2);
            }
        }
    }

    /**
     * Phase check as a method: long moves score when their halfway point is near an
     * irregular-shape block, short moves when only their end is, and moves over 3 blocks are not
     * tested.
     */
    private void checkPhase(Player player, PlayerData data, Location from, Location to, Vector velocity, PlayerMoveEvent event) {
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && !data.bypass && !data.isInLiquid()) {
            double dist = from.distance(to);
            if (dist > 3.0) {
                return;
            }

            Location mid;
            // mid is assigned inside the condition only after dist is at least 0.1, and is read
            // only after that assignment.
            if (dist >= 0.1 && hasSpecialBlock(mid = from.clone().add(velocity.getX() * 0.5, velocity.getY() * 0.5, velocity.getZ() * 0.5), 0.22) && !isClimbable(mid) && !isLiquidBlock(mid) && !hasSpecialBlock(from, 0.3)) {
                data.addViolation("Phase", 1.5);
                if (data.getViolation("Phase") >= 5.0) {
                    plugin.flag(player, "Phase", String.format("through-block (dist=%.2f)", dist), event);
                    data.setViolation("Phase", 4.0);
                }
                return;
            }

            if (dist > 0.001 && dist < 0.1 && hasSpecialBlock(to, 0.3) && !isClimbable(to) && !isLiquidBlock(to) && !hasSpecialBlock(from, 0.3)) {
                data.addViolation("Phase", 1.0);
                if (data.getViolation("Phase") > 6.0) {
                    plugin.flag(player, "Phase", String.format("incremental (dist=%.3f)", dist), event);
                    data.setViolation("Phase", 3.0);
                }
                return;
            }

            data.decayViolation("Phase", 0.3);
        }
    }

    /**
     * Scores fast movement at a large angle to the facing direction, but only when the Speed score
     * is already above 1.0. Moves slower than 0.05 and moves after more than 3 air ticks return
     * unscored.
     */
    private void checkStrafe(Player player, PlayerData data, Vector velocity, double hs, PlayerMoveEvent event) {
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && !data.isInLiquid() && !data.bypass && !player.isGliding()) {
            if (hs < 0.05) {
                return;
            }

            if (data.airTicks > 3) {
                return;
            }

            // Movement yaw from atan2(-x, z) in the game's convention, where yaw 0 faces +Z, minus
            // the facing yaw, then wrapped into -180..180. Moving along +X (yaw -90) while facing
            // yaw 90 gives -180, an absolute 180, which is moving backwards.
            double diff = Math.toDegrees(Math.atan2(-velocity.getX(), velocity.getZ())) - player.getLocation().getYaw();
            while (diff > 180.0) diff -= 360.0;
            while (diff < -180.0) diff += 360.0;
            double absDiff = Math.abs(diff);

            // Needs more than 100 degrees between facing and movement and more than 0.4113 per
            // move; each hit adds 2.0, so three reach 6.0 and report under Speed.
            if (absDiff > 100.0 && absDiff < 260.0 && hs > 0.4113 && data.getViolation("Speed") > 1.0) {
                data.addViolation("Strafe", 2.0);
                if (data.getViolation("Strafe") >= 6.0) {
                    plugin.flag(player, "Speed", String.format("strafe (diff=%.1fdeg h=%.3f)", absDiff, hs), event);
                    data.setViolation("Strafe", 2.5);
                }
            } else {
                data.decayViolation("Strafe", 0.15);
            }
        }
    }

    /**
     * Step check as a method: a rise above 0.6 (0.2 more per Jump Boost level) from a grounded
     * state scores 2.5 unless irregular or slippery blocks explain it.
     */
    private void checkStep(Player player, PlayerData data, Vector velocity, Location to, PlayerMoveEvent event) {
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && !player.hasPotionEffect(PotionEffectType.LEVITATION) && !player.isGliding()) {
            double vY = velocity.getY();
            double stepMax = 0.6;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int jb = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                stepMax = 0.6 + 0.2 * jb;
            }
            if (vY > stepMax && vY < 2.5 && data.groundTicks > 0) {
                boolean legitAdj = isNearIrregularBlock(to) || data.isOnSlipperyBlock();
                if (!legitAdj) {
                    data.addViolation("Step", 2.5);
                    if (data.getViolation("Step") >= 6.0) {
                        plugin.flag(player, "Step", String.format("%.3f (ground=%d)", vY, data.groundTicks), event);
                        data.setViolation("Step", 4.0);
                    }
                } else {
                    data.decayViolation("Step", 0.4);
                }
            } else {
                data.decayViolation("Step", 0.4);
            }
        }
    }

    /**
     * No-fall check as a method: compares fall distance with fallTicks, then scores client ground
     * claims while dropping more than 0.2 without server ground under to.
     */
    private void checkNoFall(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && !player.isSwimming() && !isTouchingLiquid(to) && !isTouchingLiquid(event.getFrom())) {
            float fallDistance = player.getFallDistance();
            if (data.fallTicks > 15 && fallDistance < data.fallTicks * 0.08) {
                if (!hasSpecialBlock(to.clone().add(0.0, -0.1, 0.0), 0.3) && !isLiquidBlock(to) && !isClimbable(to)) {
                    data.addViolation("NoFall", 2.0);
                    if (data.getViolation("NoFall") >= 5.0) {
                        plugin.flag(player, "NoFall", String.format("fall=%.1f ticks=%d", player.getFallDistance(), data.fallTicks), event);
                        data.setViolation("NoFall", 2.0);
                    }
                } else {
                    data.decayViolation("NoFall", 0.5);
                }
            }
            boolean clientOnGround = player.isOnGround();
            boolean groundBelow = hasGroundBelow(to) || hasSpecialBlock(to.clone().add(0.0, -0.1, 0.0), 0.3);
            double vY = to.getY() - event.getFrom().getY();
            if (clientOnGround && !groundBelow && vY < -0.2 && !data.hasRecentVelocity() && !data.isInLiquid()) {
                data.addViolation("NoFall", 2.5);
                if (data.getViolation("NoFall") > 3.0) {
                    plugin.flag(player, "NoFall", String.format("ground-spoof (y=%.3f)", vY), event);
                    data.setViolation("NoFall", 2.0);
                }
            } else {
                data.decayViolation("NoFall", 0.3);
            }
        } else {
            data.decayViolation("NoFall", 0.5);
        }
    }

    /**
     * Runs only while the block at to is climbable by name. Climbing faster than 0.1176 (0.1976 in
     * liquid, plus 0.02 per Speed level) or descending faster than -0.15 (-0.25 in liquid) scores
     * once the step passes the limit by a further 0.05. A climb of 0.2 against 0.1676 adds 2.5,
     * and the second one flags.
     */
    private void checkFastClimb(Player player, PlayerData data, Location to, Vector velocity, PlayerMoveEvent event) {
        if (!isClimbable(to)) {
            data.decayViolation("FastClimb", 0.5);
            return;
        }
        double yV = velocity.getY();
        BlockCache.getInstance().getMaterial(to).name().contains("SCAFFOLD");

        double climbMax = 0.11760000288486482;
        double descMax = -0.15;
        if (data.isInLiquid()) {
            climbMax = 0.19760000288486482;
            descMax = -0.25;
        }
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            climbMax += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.02;
        }

        boolean ok = true;
        String reason = "";
        if (yV > climbMax + 0.05) {
            ok = false;
            reason = String.format("climb %.3f > %.3f", yV, climbMax);
        } else if (yV < descMax - 0.05) {
            ok = false;
            reason = String.format("descend %.3f < %.3f", yV, descMax);
        }
        if (!ok && !data.hasRecentVelocity()) {
            data.addViolation("FastClimb", 2.5);
            if (data.getViolation("FastClimb") >= 5.0) {
                plugin.flag(player, "FastClimb", reason, event);
                data.setViolation("FastClimb", 2.0);
            }
        } else {
            data.decayViolation("FastClimb", 0.6);
        }
    }

    /**
     * Water-walking check. It needs the check enabled, no grace, velocity or bypass, no swimming,
     * gliding, Dolphin's Grace, flying or riding, and at least 5 ticks since boat contact and 3
     * since liquid contact. It then looks for liquid at the feet of to or from, or 0.1 below them.
     */
    private void checkJesus(Player player, PlayerData data, Location to, Location from, Vector velocity, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "jesus")) {
            return;
        }
        if (data.isTeleportExempt() || data.hasRecentVelocity() || data.bypass) {
            return;
        }

        boolean swimming = false;
        try {
            // Any Error thrown while reading these states is swallowed, leaving swimming false.
            swimming = player.isSwimming() || player.isGliding() || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (Error e) {
        }

        if (swimming || player.isFlying() || player.isInsideVehicle()) {
            data.decayViolation("Jesus", 0.5);
            return;
        }
        if (data.getTick() - data.lastBoatTick < 5) {
            data.decayViolation("Jesus", 0.5);
            return;
        }
        if (data.getTick() - data.lastLiquidTick < 3) {
            data.decayViolation("Jesus", 0.5);
            return;
        }

        boolean fHasWater = isLiquidBlock(to) || isLiquidBlock(from);
        boolean fYHasWater = isLiquidBlock(to.clone().add(0, -0.1, 0)) || isLiquidBlock(from.clone().add(0, -0.1, 0));
        if (!fHasWater && !fYHasWater) {
            data.decayViolation("Jesus", 0.3);
            return;
        }

        double hDist = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double yDiff = Math.abs(velocity.getY());

        // Liquid just under the feet but not at them, with no irregular-shape block there, means
        // standing on the surface. A client ground claim adds 1.2, and a flat step (under 0.0001)
        // faster than 0.12 adds another 1.2.
        if (fYHasWater && !fHasWater && !hasSpecialBlock(to.clone().add(0, -0.1, 0), 0.3)) {
            if (player.isOnGround()) {
                data.addViolation("Jesus", 1.2);
                if (data.getViolation("Jesus") >= 5.0) {
                    plugin.flag(player, "Jesus", "ground-spoof on water", event);
                    data.setViolation("Jesus", 1.0);
                }
            } else {
                data.decayViolation("Jesus", 0.05);
            }

            if (yDiff < 1.0E-4 && hDist > 0.12) {
                data.addViolation("Jesus", 1.2);
                if (data.getViolation("Jesus") > 6.0) {
                    plugin.flag(player, "Jesus", String.format("surface-walk spd=%.2f", hDist), event);
                    data.setViolation("Jesus", 1.2);
                }
            } else {
                data.decayViolation("Jesus", 0.05);
            }
        }

        if (fHasWater) {
            // Largest horizontal step in water: 0.35, or 0.65 when PlayerData marks the player in
            // liquid, plus 1.5 with Dolphin's Grace, 0.25 per Depth Strider level and 0.15 per
            // Speed level. Depth Strider 3 outside marked liquid gives 0.35 + 0.75 = 1.10.
            double waterMaxH = 0.35 + (data.isInLiquid() ? 0.3 : 0.0);

            try {
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                    waterMaxH += 1.5;
                }
            } catch (Error ignored) {
            }

            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta() && boots.containsEnchantment(Enchantment.DEPTH_STRIDER)) {
                waterMaxH += 0.25 * boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
            }
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int lvl = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
                waterMaxH += 0.15 * lvl;
            }

            if (hDist > waterMaxH && !player.isSwimming() && !player.isGliding() && !player.isFlying()) {
                data.addViolation("Jesus", 1.0);
                if (data.getViolation("Jesus") > 9.0) {
                    plugin.flag(player, "Jesus", String.format("fast-water spd=%.2f max=%.2f", hDist, waterMaxH), event);
                    data.setViolation("Jesus", 5.0);
                }
            } else {
                data.decayViolation("Jesus", 0.1);
            }
        }
    }

    /**
     * Coarse cap of 5.5 times the movement speed per move (0.55 at speed 0.1), 0.2 more in liquid,
     * and 2.2 times the base (1.21) after more than 10 air ticks. Riding skips it, and a move
     * within the cap eases both Speed and Fly.
     */
    private void checkBlatantMove(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (player.isInsideVehicle() || player.getVehicle() != null) {
            return;
        }
        double hs = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double baseMax = getMovementSpeed(player) * 5.5;
        double maxH = data.isInLiquid() ? baseMax + 0.2 : baseMax;
        if (data.airTicks > 10) {
            maxH = baseMax * 2.2;
        }
        if (hs > maxH && !data.hasRecentVelocity() && !player.isGliding()) {
            // wasOnGround still holds the previous move's value here, so a move just off the
            // ground is scored as Speed and any later one as Fly.
            String key = (data.airTicks <= 1 && data.wasOnGround) ? "Speed" : "Fly";
            data.addViolation(key, 1.0);
            if (data.getViolation(key) >= 6.0) {
                plugin.flag(player, key, String.format("blatant-move (%.3f)", hs), event);
                data.setViolation(key, 5.0);
            }
        } else {
            data.decayViolation("Speed", 0.2);
            data.decayViolation("Fly", 0.1);
        }
    }

    /**
     * Gliding caps: more than 3.5 per move adds 2.0 and flags at 6.0; climbing 0.08 or more while
     * faster than 0.5 adds 1.0 and flags at 9.0. Both are skipped for 3000 ms after velocity
     * applied while gliding, and the climb test waits 4000 ms.
     */
    private void checkElytra(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!player.isGliding()) {
            data.decayViolation("Elytra", 0.1);
            return;
        }

        long sinceVelGlide = System.currentTimeMillis() - data.lastVelocityGlideMillis;
        if (sinceVelGlide < 3000L) {
            data.decayViolation("Elytra", 0.2);
            return;
        }

        double hs = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double yV = velocity.getY();

        if (hs > 3.5) {
            data.addViolation("Elytra", 2.0);
            if (data.getViolation("Elytra") >= 6.0) {
                plugin.flag(player, "Elytra", String.format("speed=%.3f (no-boost)", hs), event);
                data.setViolation("Elytra", 6.0);
            }
        } else if (yV >= 0.08 && hs > 0.5 && sinceVelGlide > 4000L) {
            data.addViolation("Elytra", 1.0);
            if (data.getViolation("Elytra") >= 9.0) {
                plugin.flag(player, "Elytra", String.format("altitude-gain (y=%.3f spd=%.2f)", yV, hs), event);
                data.setViolation("Elytra", 6.0);
            }
        } else {
            data.decayViolation("Elytra", 0.3);
        }
    }

    /**
     * Mid-air jump check as a method: a rise above 0.2 after more than 12 air ticks adds 1.5 and
     * reports under Fly at 5.0.
     */
    private void checkAirJump(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.hasRecentVelocity() || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.isInLiquid()) {
            return;
        }
        if (player.isGliding()) {
            return;
        }

        if (data.airTicks > 12 && velocity.getY() > 0.2) {
            data.addViolation("AirJump", 1.5);
            if (data.getViolation("AirJump") >= 5.0) {
                plugin.flag(player, "Fly", String.format("air-jump (y=%.3f air=%d)", velocity.getY(), data.airTicks), event);
                data.setViolation("AirJump", 2.0);
            }
        } else {
            data.decayViolation("AirJump", 0.2);
        }
    }

    /**
     * Slowdown check for item use, blocking, sneaking and cobwebs: predicts the grounded speed
     * from a reduced acceleration and scores speed above it.
     */
    private void checkNoSlow(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "noslow")) {
            return;
        }

        boolean usingItem = data.usingItem;
        boolean blocking = player.isBlocking();
        boolean sneaking = player.isSneaking();

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        // Item use counts only while something is held: empty hands clear it, items that are
        // neither food nor have BOW or TRIDENT in their name ignore it for this move, and food
        // whose use began more than 2500 ms ago clears it.
        if (usingItem) {
            boolean holdingSomething = (mainHand != null && mainHand.getType() != Material.AIR) || (offHand != null && offHand.getType() != Material.AIR);
            if (!holdingSomething) {
                usingItem = false;
                data.setItemUsing(false);
            } else if (!blocking) {
                boolean mainEdible = mainHand != null && mainHand.getType().isEdible();
                boolean offEdible = offHand != null && offHand.getType().isEdible();
                boolean isBow = (mainHand != null && mainHand.getType().name().contains("BOW")) || (offHand != null && offHand.getType().name().contains("BOW"));
                boolean isTrident = (mainHand != null && mainHand.getType().name().contains("TRIDENT")) || (offHand != null && offHand.getType().name().contains("TRIDENT"));

                if (!mainEdible && !offEdible && !isBow && !isTrident) {
                    usingItem = false;
                } else if ((mainEdible || offEdible) && System.currentTimeMillis() - data.lastUseMillis > 2500L) {
                    usingItem = false;
                    data.setItemUsing(false);
                }
            }
        }

        Location loc = player.getLocation();
        // Cobweb at the feet or one block above.
        boolean isInCobweb = BlockCache.getInstance().getMaterial(loc) == Material.COBWEB
                || BlockCache.getInstance().getMaterial(loc.clone().add(0.0, 1.0, 0.0)) == Material.COBWEB;

        if (!blocking && !sneaking && !usingItem && !isInCobweb) {
            data.decayViolation("NoSlow", 0.25);
            return;
        }

        // Skipped with recent velocity, riding, flying, in liquid, within 2000 ms of gliding, or
        // when the recent motion sum is above 40.
        if (!data.hasRecentVelocity() && !player.isInsideVehicle() && !player.isFlying() && !data.isInLiquid() && System.currentTimeMillis() - data.lastGlideMillis >= 2000L && !(data.getRecentMotionSum() > 40.0)) {
            double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
            double baseSpeed = getMovementSpeed(player);
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                baseSpeed *= 1.0 + 0.2 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
            }
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                baseSpeed *= 1.0 - 0.15 * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1);
            }
            baseSpeed = Math.max(0.0, baseSpeed);

            double maxAllowed;
            // Acceleration scale: 15% in cobweb, 30% when only sneaking, 20% for item use or
            // blocking. At speed 0.1 using an item the scale gives 0.02, so a grounded move after
            // a 0.1 move on an ordinary block predicts 0.1 * 0.546 + 0.02 = 0.0746, plus 0.03
            // tolerance.
            if (isInCobweb) {
                maxAllowed = baseSpeed * 0.15;
            } else if (sneaking && !usingItem && !blocking) {
                maxAllowed = baseSpeed * 0.3;
            } else {
                maxAllowed = baseSpeed * 0.2;
            }

            double fr = getSlipperiness(event.getTo()) * 0.91;
            double acceleration;
            // In air the prediction is always 91% carry plus 0.02, whatever the slowdown.
            if (data.airTicks > 0) {
                acceleration = 0.02;
                fr = 0.91;
            } else {
                acceleration = maxAllowed * (0.16277136 / (fr * fr * fr));
            }
            double predH = data.horizontalSpeed * fr + acceleration;

            double tolerance = data.bypass ? 0.08 : 0.03;
            if (isNearIrregularBlock(event.getTo()) || isNearIrregularBlock(event.getFrom())) {
                tolerance += 0.04;
            }

            double dynamicMaxH = predH + tolerance;

            if (horizontal > dynamicMaxH) {
                // Weight grows with the excess, 1 + 5 * excess, doubled in cobweb; the flag needs
                // the score above 20 (above 10 in cobweb) and then sets it to 6.0.
                data.addViolation("NoSlow", (isInCobweb ? 2.0 : 1.0) * (1.0 + (horizontal - dynamicMaxH) * 5.0));
                double violationThreshold = isInCobweb ? 10.0 : 20.0;
                if (data.getViolation("NoSlow") > violationThreshold) {
                    plugin.flag(player, "NoSlow", String.format("speed=%.3f max=%.3f item=%s block=%b sneak=%b web=%b",
                            horizontal, dynamicMaxH, usingItem, blocking, sneaking, isInCobweb), event);
                    data.setViolation("NoSlow", 6.0);
                }
            } else {
                data.decayViolation("NoSlow", 0.4);
            }
            return;
        }
        data.decayViolation("NoSlow", 0.5);
    }

    private void checkAntiVoid(Player player, PlayerData data, Location to, Vector velocity, PlayerMoveEvent event) {
        // Rising while within 5 blocks of the world's minimum height adds 4.0, so two such moves
        // reach 8.0 and flag.
        if (to.getY() < to.getWorld().getMinHeight() + 5 && velocity.getY() > 0.0) {
            data.addViolation("AntiVoid", 4.0);
            if (data.getViolation("AntiVoid") >= 8.0) {
                plugin.flag(player, "AntiVoid", String.format("y=%.1f", to.getY()), event);
                data.setViolation("AntiVoid", 4.0);
            }
        } else {
            data.decayViolation("AntiVoid", 0.5);
        }
    }

    /**
     * Skips the first 25 inventory ticks, then needs at least 10 grounded moves and no air or
     * liquid. A move faster than 0.22 (plus 0.05 per Speed level, plus 0.15 on ice or slime) that
     * kept its speed scores 2.0, so three such moves flag.
     */
    private void checkGuiMove(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "guimove")) {
            return;
        }
        boolean invOpen = data.inventoryOpen;

        if (!invOpen) {
            data.decayViolation("GuiMove", 0.3);
            return;
        }

        int invAge = data.getInventoryTicks();
        if (invAge <= 25) {
            return;
        }

        if (data.airTicks > 0 || data.groundTicks < 10 || data.isInLiquid()) {
            data.decayViolation("GuiMove", 0.5);
            return;
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        // deltaH compares this move's horizontal length with that of the stored lastVelocity; a
        // drop of 0.05 or more counts as slowing down and is not scored.
        double deltaH = horizontal - Math.sqrt(data.lastVelocity.getX() * data.lastVelocity.getX() + data.lastVelocity.getZ() * data.lastVelocity.getZ());

        double maxH = 0.22;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            maxH = 0.22 + 0.05 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }

        Location loc = player.getLocation();
        String blockAtFeet = BlockCache.getInstance().getMaterial(loc).toString();
        String blockUnder = BlockCache.getInstance().getMaterial(loc.clone().subtract(0, 1, 0)).toString();
        boolean onSlippery = blockAtFeet.contains("ICE") || blockUnder.contains("ICE") || blockAtFeet.contains("SLIME") || blockUnder.contains("SLIME");

        if (onSlippery) {
            maxH += 0.15;
        }

        boolean keptSpeed = deltaH > -0.05;

        if (horizontal > maxH && keptSpeed && !data.hasRecentVelocity()) {
            data.addViolation("GuiMove", 2.0);
            if (data.getViolation("GuiMove") >= 5.0) {
                plugin.flag(player, "GuiMove", String.format("k-diff=%.3f s=%.3f", deltaH, horizontal), event);
                data.setViolation("GuiMove", 6.0);
            }
        } else {
            data.decayViolation("GuiMove", 0.5);
        }
    }

    /**
     * Gate for the scaffold sub-checks. Ping over 300, Levitation or bypass, irregular blocks
     * nearby, no placement within 500 ms, ground below, fewer than 3 air ticks, a solid block
     * under the last placement, or a last placement no more than 0.5 below the feet each ease the
     * score and return. Otherwise the rotation, timing and motion sub-checks run in that order.
     */
    private void checkScaffold(Player player, PlayerData data, Vector velocity, Location to, PlayerMoveEvent event) {
        if (data.getPing() > 300 || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.bypass) {
            data.decayViolation("Scaffold", 0.05);
            return;
        }

        if (isNearIrregularBlock(to) || isNearIrregularBlock(player.getLocation())) {
            data.decayViolation("Scaffold", 1.5);
            return;
        }

        long now = System.currentTimeMillis();
        long lastPlaceTime = data.lastPlaceMillis;
        // Only moves within 500 ms of the last placement are inspected, and consecutiveTicks counts
        // them in a row. A lastPlaceMillis of 0 means no placement has been recorded.
        if (lastPlaceTime == 0L || now - lastPlaceTime > 500L) {
            data.consecutiveTicks = 0;
            data.decayViolation("Scaffold", 0.5);
            return;
        }
        data.consecutiveTicks++;

        long delta = now - lastPlaceTime;
        float pitch = player.getLocation().getPitch();
        float yaw = player.getLocation().getYaw();
        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        int consTicks = data.consecutiveTicks;
        boolean inLiquid = data.isInLiquid();
        boolean sprint = player.isSprinting();
        // Ground here means a solid block top within 0.3 under the current location, or an
        // irregular-shape block near a point 0.2 below it.
        boolean onGround = hasGroundBelow(player.getLocation()) || hasSpecialBlock(player.getLocation().clone().add(0.0, -0.2, 0.0), 0.3);
        Location last = data.lastPlacedLocation;
        boolean solidBelow = last != null && BlockCache.getInstance().getMaterial(last.clone().subtract(0.0, 1.0, 0.0)).isSolid();
        boolean highPitch = pitch > 48.0f;

        if (onGround) {
            data.decayViolation("Scaffold", 1.5);
            return;
        }
        if (data.airTicks < 3) {
            data.decayViolation("Scaffold", 1.0);
            return;
        }
        if (solidBelow) {
            data.decayViolation("Scaffold", 1.5);
            return;
        }
        if (last != null && last.getY() >= player.getLocation().getY() - 0.5) {
            data.decayViolation("Scaffold", 1.2);
            return;
        }

        checkScaffoldRotation(player, data, velocity, pitch, yaw, horizontal, delta, consTicks, highPitch, onGround, inLiquid, sprint, data.getPitchSamples(), data.getYawSamples(), event);
        checkScaffoldTiming(player, data, horizontal, consTicks, onGround, event);
        checkScaffoldMotion(player, data, velocity, pitch, horizontal, consTicks, onGround, inLiquid, data.yawDeltas, event);
        // sneakingLast is stored after the sub-checks, so they compare the current sneak state
        // with the one from the previous scaffold move.
        data.sneakingLast = player.isSneaking();
        data.decayViolation("Scaffold", 0.1);
    }

    /**
     * Rotation tests on airborne moves within 500 ms of a placement; each adds its own weight to
     * the shared Scaffold score and flags at its own threshold.
     */
    private void checkScaffoldRotation(Player player, PlayerData data, Vector velocity, float pitch, float yaw, double horizontal, long delta, int consTicks, boolean highPitch, boolean onGround, boolean inLiquid, boolean isSprinting, List<Float> pitchSamples, List<Float> yawSamples, PlayerMoveEvent event) {
        Location last = data.lastPlacedLocation;
        // A sneak change within 150 ms of a placement while moving faster than 0.15 eases the
        // score.
        if (player.isSneaking() != data.sneakingLast && delta < 150L && horizontal > 0.15) {
            data.decayViolation("Scaffold", 0.5);
        }
        // Looking down past 48 degrees eases the score, and at slow, non-sprinting speed ends this
        // method before the remaining tests.
        if (highPitch) {
            data.decayViolation("Scaffold", 0.8);
            if (horizontal < 0.45 && !isSprinting) {
                data.decayViolation("Scaffold", 0.5);
                return;
            }
        }

        if (last != null && !inLiquid && !onGround) {
            // Distance from the eyes to the last placed block above 4.5 while moving faster than
            // 0.22 adds 1.5.
            double dist = last.distance(player.getEyeLocation());
            if (dist > 4.5 && horizontal > 0.22) {
                data.addViolation("Scaffold", 1.5);
                if (data.getViolation("Scaffold") >= 10.0) {
                    plugin.flag(player, "Scaffold", String.format("expand (dist=%.2f spd=%.2f)", dist, horizontal), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
        }

        // A pitch below -55 degrees is looking up; bridging that way for more than 3 placement
        // moves adds 2.0.
        if (pitch < -55.0f && consTicks > 3 && horizontal > 0.15 && !onGround) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolation("Scaffold") >= 9.0) {
                plugin.flag(player, "Scaffold", String.format("downward-pitch (p=%.1f spd=%.3f)", pitch, horizontal), event);
                data.setViolation("Scaffold", 5.0);
            }
        }

        // Counts how many of samples 1 to 7 match sample 0 within 0.00001; six or more, with a
        // placement under 300 ms ago, adds 2.5.
        if (pitchSamples.size() >= 8) {
            float first = pitchSamples.get(0).floatValue();
            int identicalCount = 0;
            for (int i = 1; i < Math.min(8, pitchSamples.size()); ++i) {
                if (Math.abs(first - pitchSamples.get(i).floatValue()) < 1.0E-5f) {
                    ++identicalCount;
                }
            }
            if (identicalCount >= 6 && delta < 300L && horizontal > 0.12 && !highPitch && !onGround) {
                data.addViolation("Scaffold", 2.5);
                if (data.getViolation("Scaffold") >= 6.0) {
                    plugin.flag(player, "Scaffold", String.format("equal-pitch (p=%.4f count=%d)", Float.valueOf(first), identicalCount), event);
                    data.setViolation("Scaffold", 3.0);
                }
            }
        }

        // Stricter variant: samples 1 to 5 all within 0.0001 of sample 0, with a placement under
        // 150 ms ago.
        if (pitchSamples.size() >= 6 && delta < 150L && horizontal > 0.1) {
            float firstSample = pitchSamples.get(0).floatValue();
            boolean allSame = true;
            for (int i = 1; i < 6; ++i) {
                if (Math.abs(firstSample - pitchSamples.get(i).floatValue()) > 1.0E-4f) {
                    allSame = false;
                    break;
                }
            }
            if (allSame && !highPitch && !onGround) {
                data.addViolation("Scaffold", 2.0);
                if (data.getViolation("Scaffold") >= 7.0) {
                    plugin.flag(player, "Scaffold", "static-aim (pitch)", event);
                    data.setViolation("Scaffold", 3.0);
                }
            }
        }

        // A jump of more than 50 degrees between pitch samples 1 and 0 while bridging adds 3.5;
        // the message prints them as 1 then 0.
        if (pitchSamples.size() >= 3 && consTicks > 3 && delta < 150L && !onGround
                && Math.abs(pitchSamples.get(0).floatValue() - pitchSamples.get(1).floatValue()) > 50.0f && horizontal > 0.12) {
            data.addViolation("Scaffold", 3.5);
            if (data.getViolation("Scaffold") >= 6.0) {
                plugin.flag(player, "Scaffold", String.format("pitch-snap (%.1f->%.1f)", pitchSamples.get(1), pitchSamples.get(0)), event);
                data.setViolation("Scaffold", 3.0);
            }
        }

        // Same idea for yaw over ten samples: eight or more matches with sample 0 add 2.0, and the
        // flag needs 12.0.
        if (yawSamples.size() >= 10) {
            float firstYaw = yawSamples.get(0).floatValue();
            int equalYawCount = 0;
            for (int i = 1; i < Math.min(10, yawSamples.size()); ++i) {
                if (Math.abs(firstYaw - yawSamples.get(i).floatValue()) < 1.0E-5f) {
                    ++equalYawCount;
                }
            }
            if (equalYawCount >= 8 && delta < 300L && horizontal > 0.15 && !onGround) {
                data.addViolation("Scaffold", 2.0);
                if (data.getViolation("Scaffold") >= 12.0) {
                    plugin.flag(player, "Scaffold", String.format("equal-yaw (y=%.4f count=%d)", Float.valueOf(firstYaw), equalYawCount), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
        }

        if (isSprinting && horizontal > 0.18 && consTicks > 4 && !inLiquid) {
            // angle between facing and movement direction, normalized to [0, 180]
            float delt = Math.abs((yaw - (float) Math.toDegrees(Math.atan2(-velocity.getX(), velocity.getZ())) + 180.0f + 360.0f) % 360.0f - 180.0f);
            // A difference above 165 degrees means moving almost opposite to facing; doing so
            // while sprinting and not looking down past 75 degrees adds 3.0.
            if (delt > 165.0f && pitch < 75.0f && !onGround) {
                data.addViolation("Scaffold", 3.0);
                if (data.getViolation("Scaffold") >= 5.0) {
                    plugin.flag(player, "Scaffold", String.format("sprinting-backward (diff=%.1f)", Float.valueOf(delt)), event);
                    data.setViolation("Scaffold", 2.5);
                }
            }
        }
    }

    /**
     * Timing tests on the stored click intervals and motion samples.
     */
    private void checkScaffoldTiming(Player player, PlayerData data, double horizontal, int consTicks, boolean onGround, PlayerMoveEvent event) {
        List<Long> intervals;
        // Horizontal speed equal to the previous move's within 0.00001 while above 0.2 adds 0.5.
        if (consTicks > 4 && horizontal > 0.1 && !onGround && Math.abs(horizontal - data.horizontalSpeed) < 1.0E-5 && horizontal > 0.2) {
            data.addViolation("Scaffold", 0.5);
            if (data.getViolation("Scaffold") >= 6.0) {
                plugin.flag(player, "Scaffold", "constant-velocity", event);
                data.setViolation("Scaffold", 3.5);
            }
        }

        // Averages the intervals and counts those within 2 ms of the first, the first included.
        // Intervals 100, 101, 99, 100 give an average of 100 and four matches, which passes the
        // click-automation test (4 >= 4 - 1 and average under 350); an average under 95 also
        // scores frequency.
        if ((intervals = data.clickIntervals).size() >= 4 && !onGround) {
            long sum = 0L;
            long first = intervals.get(0);
            int identicalCount = 0;
            for (long v : intervals) {
                sum += v;
                if (!(Math.abs(v - first) <= 2L)) continue;
                ++identicalCount;
            }
            double avg = (double) sum / (double) intervals.size();
            if (avg < 95.0 && consTicks > 4) {
                data.addViolation("Scaffold", 3.5);
                if (data.getViolation("Scaffold") >= 5.0) {
                    plugin.flag(player, "Scaffold", String.format("frequency (%.0fms avg)", avg), event);
                    data.setViolation("Scaffold", 2.0);
                }
            }

            if (identicalCount >= intervals.size() - 1 && avg < 350.0 && consTicks > 3) {
                data.addViolation("Scaffold", 4.0);
                if (data.getViolation("Scaffold") >= 4.0) {
                    plugin.flag(player, "Scaffold", String.format("click-automation (avg=%.0fms ident=%d)", avg, identicalCount), event);
                    data.setViolation("Scaffold", 2.0);
                }
            }

            // The range is the largest minus the smallest interval; under 8 ms over at least six
            // intervals averaging under 250 ms adds 3.0.
            double range = (double)(intervals.stream().mapToLong(Long::longValue).max().orElse(0L) - intervals.stream().mapToLong(Long::longValue).min().orElse(0L));
            if (range < 8.0 && avg < 250.0 && intervals.size() >= 6 && consTicks > 4) {
                data.addViolation("Scaffold", 3.0);
                if (data.getViolation("Scaffold") >= 4.5) {
                    plugin.flag(player, "Scaffold", String.format("interval-lock (range=%.0f avg=%.0fms)", range, avg), event);
                    data.setViolation("Scaffold", 2.0);
                }
            }
        }

        List<Double> samples;
        // Counts motion samples within 0.002 of the first, the first included; four or more while
        // moving faster than 0.1 adds 3.0.
        if ((samples = data.motionSamples).size() >= 4 && !onGround) {
            double firstSample = samples.get(0);
            int sim = 0;
            for (double d : samples) {
                if (!(Math.abs(d - firstSample) < 0.002)) continue;
                ++sim;
            }
            if (sim >= 4 && horizontal > 0.1) {
                data.addViolation("Scaffold", 3.0);
                if (data.getViolation("Scaffold") >= 4.0) {
                    plugin.flag(player, "Scaffold", String.format("locked-motion (v=%.4f)", firstSample), event);
                    data.setViolation("Scaffold", 2.0);
                }
            }
        }
    }

    /**
     * Motion tests while bridging: repeated upward steps, uniform yaw changes, speed above a
     * grounded prediction, long air time while looking down, and frequent sneak changes.
     */
    private void checkScaffoldMotion(Player player, PlayerData data, Vector velocity, float pitch, double horizontal, int consTicks, boolean onGround, boolean inLiquid, List<Float> yawSamples, PlayerMoveEvent event) {
        // Tower: rising faster than 0.35 with the same vertical step as lastVelocity, within
        // 0.001, after more than 3 placement moves adds 2.5.
        if (velocity.getY() > 0.35 && Math.abs(velocity.getY() - data.lastVelocity.getY()) < 0.001 && consTicks > 3) {
            data.addViolation("Scaffold", 2.5);
            if (data.getViolation("Scaffold") >= 8.0) {
                plugin.flag(player, "Scaffold", String.format("tower (y=%.3f)", velocity.getY()), event);
                data.setViolation("Scaffold", 4.0);
            }
        }

        // Mean and population standard deviation over the list passed in as yawSamples, which
        // onMove fills from data.yawDeltas; a spread under 0.25 with a mean over 0.8 adds 1.5.
        if (yawSamples.size() >= 10 && consTicks > 4) {
            double avgYaw = 0.0;
            for (float y : yawSamples) {
                avgYaw += y;
            }
            avgYaw /= yawSamples.size();

            double variance = 0.0;
            for (float y : yawSamples) {
                variance += Math.pow(y - avgYaw, 2.0);
            }
            double stdDev = Math.sqrt(variance / yawSamples.size());

            if (stdDev < 0.25 && avgYaw > 0.8) {
                data.addViolation("Scaffold", 1.5);
                if (data.getViolation("Scaffold") >= 12.0) {
                    plugin.flag(player, "Scaffold", String.format("yaw-automation (var=%.3f mean=%.3f)", stdDev, avgYaw), event);
                    data.setViolation("Scaffold", 6.0);
                }
            }
        }

        if (horizontal > 0.1) {
            double baseSpeed = getMovementSpeed(player);
            double fr = getSlipperiness(event.getFrom()) * 0.91;
            double ma = baseSpeed * (player.isSneaking() ? 0.3 : 1.0);
            if (player.isSprinting()) {
                ma *= 1.3;
            }
            // Grounded prediction plus 0.04: previous speed times fr plus movement speed (x0.3
            // sneaking, x1.3 sprinting) times 0.16277136 / fr^3. On an ordinary block at speed
            // 0.1, sprinting, after a 0.3 move: 0.1638 + 0.13 + 0.04 = 0.3338.
            double predicted = data.horizontalSpeed * fr + ma * (0.16277136 / (fr * fr * fr)) + 0.04;

            if (horizontal > predicted && consTicks > 3 && !onGround) {
                data.addViolation("Scaffold", 1.0);
                if (data.getViolation("Scaffold") >= 14.0) {
                    plugin.flag(player, "Scaffold", String.format("motion-prediction (h=%.3f max=%.3f)", horizontal, predicted), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }
        }

        // More than 8 air ticks while looking down past 68 degrees and moving faster than 0.12
        // adds 2.0.
        if (data.airTicks > 8 && consTicks > 4 && !onGround && horizontal > 0.12 && pitch > 68.0f && !inLiquid) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolation("Scaffold") >= 8.0) {
                plugin.flag(player, "Scaffold", String.format("air-place (air=%d pitch=%.1f)", data.airTicks, pitch), event);
                data.setViolation("Scaffold", 4.0);
            }
        }

        // Sneak changes while bridging are counted through incrementSneakToggles; once more than 6
        // have built up each one adds 2.5, and a flag clears the count.
        if (!inLiquid && consTicks > 6 && horizontal > 0.15 && data.sneakingLast != player.isSneaking()) {
            data.incrementSneakToggles();
            if (data.sneakToggles > 6) {
                data.addViolation("Scaffold", 2.5);
                if (data.getViolation("Scaffold") >= 8.0) {
                    plugin.flag(player, "Scaffold", String.format("sneak-toggle (n=%d spd=%.3f)", data.sneakToggles, horizontal), event);
                    data.setViolation("Scaffold", 4.0);
                    data.sneakToggles = 0;
                }
            }
        }
    }

    /**
     * Wall-climb check, skipped near liquid or climbables, above slime, within 1000 ms of a
     * placement, or when not against a wall or still ground-supported. A rise of more than 0.05
     * after more than one air tick adds 1.8, so two such moves reach 3.0 and flag.
     */
    private void checkSpider(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "spider")) {
            return;
        }
        if (data.isExempt()) {
            return;
        }
        if (player.isGliding() || player.isSwimming()) {
            data.decayViolation("Spider", 0.1);
            return;
        }
        if (isLiquidBlock(to) || isTouchingLiquid(to) || isClimbable(to)) {
            data.decayViolation("Spider", 0.1);
            return;
        }
        Location below = to.clone().subtract(0, 1, 0);
        String belowType = BlockCache.getInstance().getMaterial(below).toString();
        if (belowType.contains("SLIME")) {
            data.decayViolation("Spider", 0.5);
            return;
        }
        if (System.currentTimeMillis() - data.lastPlaceMillis < 1000L) {
            data.decayViolation("Spider", 0.4);
            return;
        }
        boolean againstWall = isNextToWall(to) && !data.isGroundSupported() && !isClimbable(to);
        if (!againstWall) {
            data.decayViolation("Spider", 0.4);
            return;
        }
        double vert = to.getY() - event.getFrom().getY();
        if (vert > 0.05 && data.airTicks > 1) {
            double minV = player.isSprinting() ? 0.0001 : 0.001;
            if (vert > minV) {
                data.addViolation("Spider", 1.8);
                if (data.getViolation("Spider") >= 3.0) {
                    plugin.flag(player, "Spider", String.format("y=%.3f air=%d", vert, data.airTicks), event);
                    data.setViolation("Spider", 1.5);
                }
            } else {
                data.decayViolation("Spider", 0.1);
            }
        } else {
            data.decayViolation("Spider", 0.2);
        }
    }

    /**
     * Runs only just after leaving ground: groundTicks at most 2 and airTicks above 0. The limit
     * is 0.42 plus 0.2 per 0.1 of movement speed plus 0.03 per Jump Boost level, 0.62 at speed
     * 0.1, and a faster rising move adds 2.0.
     */
    private void checkLongJump(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.hasRecentVelocity() || player.isGliding()) {
            return;
        }
        if (System.currentTimeMillis() - data.lastGlideMillis < 3000L) {
            return;
        }
        if (System.currentTimeMillis() - data.lastVelocityGlideMillis < 5000L) {
            return;
        }
        if (data.groundTicks > 2 || data.airTicks <= 0) {
            return;
        }
        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double maxLimit = 0.42 + getMovementSpeed(player) / 0.1 * 0.2 + getJumpBoostBonus(player) * 0.3;
        if (horizontal > maxLimit && velocity.getY() > 0.0) {
            data.addViolation("LongJump", 2.0);
            if (data.getViolation("LongJump") >= 6.0) {
                plugin.flag(player, "LongJump", String.format("%.3f > %.3f", horizontal, maxLimit), event);
                data.setViolation("LongJump", 2.0);
            }
        } else {
            data.decayViolation("LongJump", 0.5);
        }
    }

    /**
     * Rises above 0.2 are compared with 0.47 plus 0.1 per Jump Boost level, or with 0.65 when
     * there is server ground under to. Recent knockback, a bounce within 40 ticks or a wind charge
     * within 60 ticks eases the score and returns.
     */
    private void checkHighJump(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || player.isGliding() || player.isInsideVehicle() || data.isInLiquid()) {
            return;
        }
        // The > 0 tests treat a stored tick of 0 as no event recorded.
        if (data.hasRecentVelocity()
                || (data.lastBounceTick > 0 && Math.abs(data.tickCount - data.lastBounceTick) < 40)
                || (data.lastWindChargeTick > 0 && Math.abs(data.tickCount - data.lastWindChargeTick) < 60)) {
            data.decayViolation("HighJump", 0.5);
            return;
        }
        double vY = velocity.getY();
        if (vY <= 0.2) {
            data.decayViolation("HighJump", 0.1);
            return;
        }
        double baseJump = 0.46999998688697814 + getJumpBoostBonus(player);
        boolean serverGround = hasGroundBelow(event.getTo()) || hasSpecialBlock(event.getTo().clone().add(0.0, -0.1, 0.0), 0.3);
        double limit = serverGround ? 0.65 : baseJump;
        if (vY > limit) {
            data.addViolation("HighJump", 1.5);
            if (data.getViolation("HighJump") >= 5.0) {
                plugin.flag(player, "HighJump", String.format("%.3f > %.3f (serverGround=%b)", vY, limit, serverGround), event);
                data.setViolation("HighJump", 1.5);
            }
        } else {
            data.decayViolation("HighJump", 0.4);
        }
    }

    /**
     * Scores each placement for speed, reach and aim while the scaffold check is enabled; flags
     * from here pass null as the event.
     */
    @EventHandler
    public final void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.checksEnabled || !plugin.isCheckEnabled("movement", "scaffold")) {
            return;
        }
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) {
            return;
        }

        // horizontalSpeed is the last move's speed, so placing while moving faster than 0.22
        // without recent velocity adds 1.2.
        double h = data.horizontalSpeed;
        if (h > 0.22 && !data.hasRecentVelocity()) {
            data.addViolation("Scaffold", 1.2);
            if (data.getViolation("Scaffold") >= 10.0) {
                plugin.flag(player, "Scaffold", String.format("fast-bridge (h=%.2f)", h), null);
                data.setViolation("Scaffold", 5.0);
            }
        }

        Location blockLoc = event.getBlockPlaced().getLocation();

        // Reach from the eyes to the block centre above 5.2 adds 1.2, so about five such
        // placements reach 6.0 and flag; the placement is then cancelled when plugin.cancelEvents
        // is set.
        double dist = player.getEyeLocation().distance(blockLoc.clone().add(0.5, 0.5, 0.5));
        if (dist > 5.2 && !data.bypass) {
            data.addViolation("BlockReach", 1.2);
            if (data.getViolation("BlockReach") >= 6.0) {
                plugin.flag(player, "BlockReach", String.format("%.2f > %.1f", dist, 5.2), null);

                if (plugin.cancelEvents) {
                    event.setCancelled(true);
                }

                data.setViolation("BlockReach", 0.5);
            }
        } else {
            data.decayViolation("BlockReach", 0.1);
        }

        // Cosine of the angle between the view direction and the direction to the block centre;
        // below 0.15 means the block is more than about 81 degrees off the view, which adds 1.8.
        Vector target = blockLoc.toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(player.getEyeLocation().toVector()).normalize();
        double dot = player.getLocation().getDirection().dot(target);

        if (dot < 0.15 && !data.bypass) {
            data.addViolation("Scaffold", 1.8);
            if (data.getViolation("Scaffold") >= 12.0) {
                plugin.flag(player, "Scaffold", "invalid-rotation (" + String.format("%.2f", dot) + ")", null);
                data.setViolation("Scaffold", 5.0);
            }
        }
    }

    /**
     * Grounded sneak speed: previous speed times fr, plus 30% of movement speed times 0.16277136 /
     * fr^3, plus 0.045 (0.08 with bypass). On an ordinary block at speed 0.1 after a 0.1 move:
     * 0.0546 + 0.03 + 0.045 = 0.1296. The excess adds 2 + 5 * excess.
     */
    private void checkSneak(Player player, PlayerData data, double hs, PlayerMoveEvent event) {
        if (!player.isSneaking() || data.hasRecentVelocity() || data.airTicks > 0) {
            data.decayViolation("Sneak", 0.15);
            return;
        }
        double speed = getMovementSpeed(player);
        double fr = getSlipperiness(event.getFrom()) * 0.91;
        double pred = data.horizontalSpeed * fr + speed * 0.3 * (0.16277136 / (fr * fr * fr)) + (data.bypass ? 0.08 : 0.045);

        if (hs > pred) {
            data.addViolation("Sneak", 2.0 + (hs - pred) * 5.0);
            if (data.getViolation("Sneak") > 12.0) {
                plugin.flag(player, "Sneak", String.format("%.3f > %.3f", hs, pred), event);
                data.setViolation("Sneak", 6.0);
            }
        } else {
            data.decayViolation("Sneak", 0.35);
        }
    }

    /**
     * Click-teleport check as a method: a jump of more than 4 and under about 63.2 blocks in one
     * move adds 2.0 + distSq / 20 and flags above 2.5.
     */
    private void checkClickTeleport(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.hasRecentVelocity() || player.isGliding() || player.isInsideVehicle() || player.isSleeping()) {
            return;
        }

        double distSq = from.distanceSquared(to);

        if (distSq > 16.0 && distSq < 4000.0) {
            data.addViolation("ClickTP", 2.0 + distSq / 20.0);
            if (data.getViolation("ClickTP") > 2.5) {
                plugin.flag(player, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), event);
                data.setViolation("ClickTP", 1.5);
            }
        } else {
            data.decayViolation("ClickTP", 0.05);
        }
    }

    /**
     * boatTicks counts consecutive moves inside a vehicle and resets on leaving it; the first four
     * are skipped, then rising 0.05 to 2.0 per move after more than 5 air ticks adds 1.5.
     */
    private void checkBoatFly(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!player.isInsideVehicle()) {
            data.boatTicks = 0;
            return;
        }
        data.boatTicks++;
        if (data.boatTicks < 5) return;

        double yV = velocity.getY();
        if (yV > 0.05 && yV < 2.0 && data.airTicks > 5) {
            data.addViolation("BoatFly", 1.5);
            if (data.getViolation("BoatFly") > 5.0) {
                plugin.flag(player, "BoatFly", String.format("y=%.2f", yV), event);
                data.setViolation("BoatFly", 5.0);
            }
        } else {
            data.decayViolation("BoatFly", 0.1);
        }
    }

    /**
     * While riding, a horizontal step above 0.55 without recent velocity adds 2.0 and flags above
     * 6.0.
     */
    private void checkEntitySpeed(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!player.isInsideVehicle()) return;
        double h = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        if (h > 0.55 && !data.hasRecentVelocity()) {
            data.addViolation("EntitySpeed", 2.0);
            if (data.getViolation("EntitySpeed") > 6.0) {
                plugin.flag(player, "EntitySpeed", String.format("%.3f", h), event);
                data.setViolation("EntitySpeed", 6.0);
            }
        } else {
            data.decayViolation("EntitySpeed", 0.2);
        }
    }

    private void checkParkour(Player player, PlayerData data, Location from, PlayerMoveEvent event) {
        // At an edge when from has ground below but the point 0.4 ahead in the flattened facing
        // direction does not. Rising on the first air tick from such an edge adds 1.5, and a flag
        // sets the score back to 4.5.
        boolean atEdge = hasGroundBelow(from) && !hasGroundBelow(from.clone().add(from.getDirection().setY(0).normalize().multiply(0.4)));
        if (atEdge && data.airTicks == 1 && player.getLocation().getY() > from.getY()) {
            data.addViolation("Parkour", 1.5);
            if (data.getViolation("Parkour") > 4.5) {
                plugin.flag(player, "Parkour", "Perfect jump edge", event);
                data.setViolation("Parkour", 4.5);
            }
        } else {
            data.decayViolation("Parkour", 0.05);
        }
    }

    /**
     * Runs only over ground that getSlipperiness reports as 0.6, so ice and slime return at once.
     * A grounded move faster than 0.2 and more than 0.1 above 91% of the previous speed adds 1.5:
     * after a 0.2 move the expected speed is 0.182, so 0.29 scores.
     */
    private void checkSlippy(Player player, PlayerData data, double hs, Location from, PlayerMoveEvent event) {
        float slip = getSlipperiness(from);
        if (slip > 0.6f) return;
        double expected = data.horizontalSpeed * 0.91;
        if (hs > expected + 0.1 && data.airTicks == 0 && hs > 0.2) {
            data.addViolation("Slippy", 1.5);
            if (data.getViolation("Slippy") > 6.0) {
                plugin.flag(player, "Slippy", String.format("h=%.3f exp=%.3f", hs, expected), event);
                data.setViolation("Slippy", 6.0);
            }
        } else {
            data.decayViolation("Slippy", 0.1);
        }
    }

    private void checkAnchor(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "anchor")) {
            return;
        }
        if (data.isTeleportExempt() || data.bypass || data.isInLiquid()) return;

        // With velocity applied, a near-zero move after more than 5 grounded moves adds 1.0, since
        // the push was not followed.
        if (data.hasRecentVelocity() && velocity.length() < 0.001 && data.groundTicks > 5) {
            data.addViolation("Anchor", 1.0);
            if (data.getViolation("Anchor") > 10.0) {
                plugin.flag(player, "Anchor", "Velocity ignored", event);
                data.setViolation("Anchor", 10.0);
            }
        } else {
            data.decayViolation("Anchor", 0.5);
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        if (horizontal < 0.001 && !player.isSneaking() && !data.bypass && data.groundTicks > 3) {
            // Java % keeps the sign, so negative coordinates get 1.0 added: x = -3.5 gives -0.5
            // and then 0.5. Standing still exactly on a block centre, to within 1e-9, adds 1.0.
            double x = event.getTo().getX() % 1.0;
            double z = event.getTo().getZ() % 1.0;
            x = Math.abs(x < 0 ? x + 1.0 : x);
            z = Math.abs(z < 0 ? z + 1.0 : z);
            if (Math.abs(x - 0.5) < 1.0E-9 && Math.abs(z - 0.5) < 1.0E-9) {
                data.addViolation("Anchor", 1.0);
                if (data.getViolation("Anchor") > 12.0) {
                    plugin.flag(player, "Anchor", "Center-snap detected", event);
                    data.setViolation("Anchor", 6.0);
                }
            } else {
                data.decayViolation("Anchor", 0.2);
            }
        } else {
            data.decayViolation("Anchor", 0.1);
        }

        // Stopping dead from a speed above 0.2 with no ground 0.4 ahead in the facing direction,
        // and no irregular block nearby, adds 0.8.
        if (data.horizontalSpeed > 0.2 && horizontal < 0.0001 && !player.isSneaking() && !data.bypass && data.groundTicks > 5) {
            Vector facing = player.getLocation().getDirection().setY(0);
            if (facing.lengthSquared() > 0.01) {
                facing.normalize();
                boolean cliffAhead = !hasGroundBelow(event.getTo().clone().add(facing.multiply(0.4)));
                boolean onEdge = isNearIrregularBlock(event.getTo());
                if (cliffAhead && !onEdge) {
                    data.addViolation("Anchor", 0.8);
                    if (data.getViolation("Anchor") > 9.0) {
                        plugin.flag(player, "Anchor", "Instant stop at edge", event);
                        data.setViolation("Anchor", 5.0);
                    }
                } else {
                    data.decayViolation("Anchor", 0.3);
                }
            }
        }
    }

    /**
     * Walking onto an edge without sneaking: ground under to but none 0.35 ahead in the facing
     * direction. A step above 1.5 times movement speed plus 0.04 (0.19 at speed 0.1) adds 1.5.
     */
    private void checkSafeWalk(Player player, PlayerData data, Vector velocity, Location to, PlayerMoveEvent event) {
        if (player.isSneaking() || data.airTicks > 0 || data.hasRecentVelocity() || data.isTeleportExempt() || data.bypass || data.isInLiquid()) return;
        double h = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        if (h < 0.08) {
            data.decayViolation("SafeWalk", 0.2);
            return;
        }

        boolean cliffAhead = !hasGroundBelow(to.clone().add(player.getLocation().getDirection().setY(0).normalize().multiply(0.35)));
        boolean onEdge = hasGroundBelow(to);
        if (!(cliffAhead && onEdge)) {
            data.decayViolation("SafeWalk", 0.1);
            return;
        }

        double maxSneakEdge = getMovementSpeed(player) * 1.5 + 0.04;
        if (h > maxSneakEdge) {
            data.addViolation("SafeWalk", 1.5);
            if (data.getViolation("SafeWalk") > 6.0) {
                plugin.flag(player, "SafeWalk", String.format("edge-speed (h=%.3f max=%.3f)", h, maxSneakEdge), event);
                data.setViolation("SafeWalk", 3.0);
            }
        } else {
            data.decayViolation("SafeWalk", 0.2);
        }
    }

    /**
     * Tests in order and stops at the first hit: pitch outside -90.1..90.1 or not finite adds
     * 10.0, non-finite coordinates add 10.0, non-finite yaw adds 5.0, and a jump over 10 blocks
     * (distSq above 100) adds 5.0. Flags need the score above 10.0, so even a pitch hit flags only
     * when the score was already above zero.
     */
    private void checkBadPackets(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) {
            return;
        }
        float pitch = to.getPitch();
        float yaw = to.getYaw();
        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1f || pitch < -90.1f) {
            data.addViolation("BadPackets", 10.0);
            if (data.getViolation("BadPackets") > 10.0) {
                plugin.flag(player, "BadPackets", String.format("invalid-pitch (%.2f)", Float.valueOf(pitch)), event);
                data.setViolation("BadPackets", 5.0);
            }
            return;
        }
        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ()) || Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            data.addViolation("BadPackets", 10.0);
            if (data.getViolation("BadPackets") > 10.0) {
                plugin.flag(player, "BadPackets", "nan-position", event);
                data.setViolation("BadPackets", 5.0);
            }
            return;
        }
        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            data.addViolation("BadPackets", 5.0);
            if (data.getViolation("BadPackets") > 10.0) {
                plugin.flag(player, "BadPackets", "nan-rotation", event);
                data.setViolation("BadPackets", 5.0);
            }
            return;
        }
        double distSq;
        if (!data.isTeleportExempt() && !data.hasRecentVelocity() && (distSq = from.distanceSquared(to)) > 100.0) {
            data.addViolation("BadPackets", 5.0);
            if (data.getViolation("BadPackets") > 10.0) {
                plugin.flag(player, "BadPackets", String.format("large-disp (%.1f blocks)", Math.sqrt(distSq)), event);
                data.setViolation("BadPackets", 5.0);
            }
            return;
        }
        data.decayViolation("BadPackets", 0.5);
    }

    /**
     * Reads the last entry of blinkSamples as a gap in ms; a gap over 3000 ms with a move longer
     * than 2.5 blocks adds 5.0 and flags once the score passes 5.0. Fewer than two samples return.
     */
    private void checkBlink(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "blink")) {
            return;
        }
        if (data.isTeleportExempt() || data.hasRecentVelocity() || data.isInLiquid()) {
            return;
        }
        List<Long> samples = data.blinkSamples;
        if (samples.size() < 2) {
            return;
        }
        long lastDelta = samples.get(samples.size() - 1);
        if (lastDelta > 3000L) {
            double dist = from.distance(to);
            if (dist > 2.5) {
                data.addViolation("Blink", 5.0);
                if (data.getViolation("Blink") > 5.0) {
                    plugin.flag(player, "Blink", String.format("gap=%dms dist=%.1f", lastDelta, dist), event);
                    data.setViolation("Blink", 3.0);
                }
            }
        } else {
            data.decayViolation("Blink", 0.5);
        }
    }

    /**
     * Counts entries in packetTimes newer than one second; more than 45 adds 3.0, so three such
     * moves pass 8.0.
     */
    private void checkAntiDisabler(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "antidisabler")) {
            return;
        }
        if (data.isInLiquid() || data.bypass) {
            return;
        }
        Queue<Long> packets = data.packetTimes;
        long cutoff = now - 1000L;
        long count = packets.stream().filter(t -> t > cutoff).count();
        if (count > 45L) {
            data.addViolation("AntiDisabler", 3.0);
            if (data.getViolation("AntiDisabler") > 8.0) {
                plugin.flag(player, "AntiDisabler", String.format("rate=%d/s", count), event);
                data.setViolation("AntiDisabler", 4.0);
            }
        } else {
            data.decayViolation("AntiDisabler", 0.5);
        }
    }

    /**
     * Current value of the movement speed attribute, modifiers included, or 0.1 when the attribute
     * cannot be resolved.
     */
    private static double getMovementSpeed(Player player) {
        Attribute attr;
        AttributeInstance instance;
        if ((attr = getMovementAttribute()) != null && (instance = player.getAttribute(attr)) != null) {
            return instance.getValue();
        }
        return 0.1;
    }

    /**
     * Looks the attribute up by name, trying MOVEMENT_SPEED and then GENERIC_MOVEMENT_SPEED, and
     * returns null if neither lookup succeeds.
     */
    private static Attribute getMovementAttribute() {
        try {
            return Attribute.valueOf("MOVEMENT_SPEED");
        } catch (Throwable ignored) {
            try {
                return Attribute.valueOf("GENERIC_MOVEMENT_SPEED");
            } catch (Throwable throwable) {
                return null;
            }
        }
    }

    /**
     * 0.1 per Jump Boost level (amplifier + 1), or 0 without the effect.
     */
    private static double getJumpBoostBonus(Player player) {
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            return (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1;
        }
        return 0.0;
    }

    /**
     * A null location counts as not solid.
     */
    private static boolean isSolid(Location loc) {
        if (loc == null) {
            return false;
        }
        Material type = BlockCache.getInstance().getMaterial(loc);
        return type.isSolid();
    }

    /**
     * Liquid by the material at the exact location: water, seagrass, tall seagrass, kelp, bubble
     * columns, or any material name containing WATER or LAVA.
     */
    public static boolean isLiquidBlock(Location loc) {
        if (loc == null) {
            return false;
        }
        Material type = BlockCache.getInstance().getMaterial(loc);
        return type == Material.WATER || type == Material.SEAGRASS || type == Material.TALL_SEAGRASS || type == Material.KELP || type == Material.BUBBLE_COLUMN || type.name().contains("WATER") || type.name().contains("LAVA");
    }

    /**
     * True when any block overlapping the player-sized box is liquid, a bubble column, or has
     * WATER or LAVA in its material name; blocks are read from the world directly rather than
     * through BlockCache.
     */
    private static boolean isTouchingLiquid(Location loc) {
        if (loc == null) {
            return false;
        }
        // BoundingBox.of takes half extents: centred 0.9 above the feet with half sizes 0.45, 1.0
        // and 0.45, the box spans from 0.1 below the feet to 1.9 above and 0.9 across, and every
        // block cell it overlaps is tested.
        BoundingBox box = BoundingBox.of(loc.toVector().add(new Vector(0.0, 0.9, 0.0)), 0.45, 1.0, 0.45);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.floor(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());
        int x = minX;
        while (x <= maxX) {
            int y = minY;
            while (y <= maxY) {
                int z = minZ;
                while (z <= maxZ) {
                    Block block = loc.getWorld().getBlockAt(x, y, z);
                    Material t = block.getType();
                    if (block.isLiquid() || t == Material.BUBBLE_COLUMN || t.name().contains("WATER") || t.name().contains("LAVA")) {
                        return true;
                    }
                    ++z;
                }
                ++y;
            }
            ++x;
        }
        return false;
    }

    /**
     * Climbable by material name: ladders, vines, scaffolding, weeping and twisting vines, and any
     * name containing MANGROVE.
     */
    public static boolean isClimbable(Location loc) {
        if (loc == null) {
            return false;
        }
        Material type = BlockCache.getInstance().getMaterial(loc);
        String name = type.name();
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD") || name.contains("WEEPING") || name.contains("TWISTING") || name.contains("MANGROVE");
    }

    private static boolean hasSpecialBlockNearby(Location loc) {
        return hasSpecialBlock(loc, 0.3);
    }

    /**
     * Probes the eight points 0.45 out around the position at heights 0 to 2.0 in steps of 0.5, 40
     * probes in all, for any solid block, then falls back to the irregular-shape test with a half
     * width of 0.45.
     */
    private static boolean isNextToWall(Location loc) {
        double[] sides = {-0.45, 0.0, 0.45};
        for (double dx : sides) {
            for (double dz : sides) {
                if (dx == 0.0 && dz == 0.0) continue;
                for (double dy = 0.0; dy <= 2.0; dy += 0.5) {
                    Block block = loc.clone().add(dx, dy, dz).getBlock();
                    if (!block.getType().isSolid()) continue;
                    return true;
                }
            }
        }
        return hasSpecialBlock(loc, 0.45);
    }

    /**
     * Scans the same 24 neighbouring blocks as isNearIrregularBlock, matching climbables and
     * partial blocks such as trapdoors, slabs, stairs, leaves, amethyst and powder snow by name.
     */
    private static boolean isNearClimbableOrPartial(Location loc) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    Location p = loc.clone().add(dx, dy, dz);
                    String n = BlockCache.getInstance().getMaterial(p).name();
                    if (n.contains("LADDER") || n.contains("VINE") || n.contains("SCAFFOLD") || n.contains("AMETHYST") || n.contains("POWDER_SNOW") || n.contains("TRAPDOOR") || n.contains("SLAB") || n.contains("STAIRS") || n.contains("LEAVES")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the eight whole-block neighbours of the feet column at the feet, one above and two
     * above (dy 0 to 2), 24 blocks in all, and matches material names for stairs, slabs, ice,
     * walls, fences, doors, gates, carpets and campfires.
     */
    private static boolean isNearIrregularBlock(Location loc) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    Location p = loc.clone().add(dx, dy, dz);
                    String n = BlockCache.getInstance().getMaterial(p).name();
                    if (n.contains("STAIR") || n.contains("SLAB") || n.contains("ICE") || n.contains("WALL") || n.contains("FENCE") || n.contains("DOOR") || n.contains("GATE") || n.contains("CARPET") || n.contains("CAMPFIRE")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Box of half width w horizontally and 0.9 vertically around loc: with w 0.3 it is 0.6 across
     * and runs from 0.9 below to 0.9 above, and every block cell it touches goes to the name test.
     */
    private static boolean hasSpecialBlock(Location loc, double w) {
        BoundingBox box = BoundingBox.of(loc.toVector(), w, 0.9, w);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.floor(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());
        return hasSpecialBlockInRange(loc, minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Matches stairs, slabs, ice, walls and fences by material name, reading blocks from the world
     * directly rather than through BlockCache.
     */
    private static boolean hasSpecialBlockInRange(Location loc, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        int x = minX;
        while (x <= maxX) {
            int y = minY;
            while (y <= maxY) {
                int z = minZ;
                while (z <= maxZ) {
                    String n = loc.getWorld().getBlockAt(x, y, z).getType().name();
                    if (n.contains("STAIR") || n.contains("SLAB") || n.contains("ICE") || n.contains("WALL") || n.contains("FENCE")) {
                        return true;
                    }
                    ++z;
                }
                ++y;
            }
            ++x;
        }
        return false;
    }

    /**
     * Friction by the block one below: blue ice 0.989, packed and ordinary ice 0.98, slime 0.8,
     * anything else 0.6.
     */
    private static float getSlipperiness(Location loc) {
        Material below = BlockCache.getInstance().getMaterial(loc.clone().add(0.0, -1.0, 0.0));
        if (below == Material.BLUE_ICE) {
            return 0.989f;
        }
        if (below == Material.PACKED_ICE) {
            return 0.98f;
        }
        if (below == Material.ICE) {
            return 0.98f;
        }
        if (below == Material.SLIME_BLOCK) {
            return 0.8f;
        }
        return 0.6f;
    }

    /**
     * Steps down one block at a time from startLoc, at most 64 steps and not below the world's
     * minimum height, and returns the first spot with a solid block below and two non-solid blocks
     * above it. The result is one block above that ground, keeps the start's x and z and its yaw
     * and pitch, and is null when nothing fits or the input has no world.
     */
    public static Location findSafeLocation(Location startLoc) {
        Material blockAbove;
        Material blockAtHead;
        if (startLoc == null || startLoc.getWorld() == null) {
            return null;
        }
        Location checkLoc = startLoc.clone();
        int minY = startLoc.getWorld().getMinHeight();
        for (int i = 0; i < 64 && (checkLoc = checkLoc.clone().subtract(0.0, 1.0, 0.0)).getBlockY() >= minY; ++i) {
            Material groundBlock = BlockCache.getInstance().getMaterial(checkLoc);
            blockAbove = BlockCache.getInstance().getMaterial(checkLoc.clone().add(0.0, 1.0, 0.0));
            blockAtHead = BlockCache.getInstance().getMaterial(checkLoc.clone().add(0.0, 2.0, 0.0));
            if (!groundBlock.isSolid()) continue;
            if (blockAbove.isSolid() || blockAtHead.isSolid()) continue;
            Location safePos = checkLoc.clone().add(0.0, 1.0, 0.0);
            safePos.setYaw(startLoc.getYaw());
            safePos.setPitch(startLoc.getPitch());
            return safePos;
        }
        return null;
    }

    /**
     * Samples a 3 by 3 grid, 0.3 apart around the feet and 0.1 below them. A sample counts when
     * its block is solid, not a barrier or structure void, and its collision top lies within 0.3
     * of the feet: feet at y 64.0 over a bottom slab topped at 63.5 are 0.5 away and do not count.
     */
    public static boolean hasGroundBelow(Location loc) {
        if (loc == null) {
            return false;
        }
        double[] samples = {-0.3, 0.0, 0.3};
        for (double dx : samples) {
            for (double dz : samples) {
                Block block = loc.clone().add(dx, -0.1, dz).getBlock();
                Material type = block.getType();
                if (!type.isSolid() || type == Material.BARRIER || type.name().equals("STRUCTURE_VOID") || !isTopNear(block, loc.getY())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Collision boxes less than 0.01 high never count; otherwise the top of the box in world
     * coordinates must be within 0.3 of the feet.
     */
    private static boolean isTopNear(Block block, double feetY) {
        BoundingBox box = block.getBoundingBox();
        if (box.getHeight() < 0.01) {
            return false;
        }
        double topY = box.getMaxY();
        return Math.abs(feetY - topY) < 0.3;
    }

    /**
     * Knockback compliance in the first three ticks after a knockback, skipped during teleport
     * grace, while riding or gliding, and in or beside liquid.
     */
    private void checkVelocity(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || player.isInsideVehicle() || player.isGliding() || isLiquidBlock(player.getLocation()) || isTouchingLiquid(event.getTo())) {
            data.decayViolation("Velocity", 0.05);
            return;
        }
        int ticks = data.getKnockbackTicks();
        if (ticks <= 0 || ticks > 3) {
            data.decayViolation("Velocity", 0.01);
            return;
        }
        Vector knockback = data.knockbackVector;
        if (knockback == null) {
            return;
        }

        double kHorizontal = Math.sqrt(knockback.getX() * knockback.getX() + knockback.getZ() * knockback.getZ());
        double moveHorizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        boolean ceiling = isSolid(player.getEyeLocation().add(0, 0.5, 0));
        // Upward knockback above 0.08 answered with no rise while in air and with no solid block
        // 0.5 above the eyes adds 3.0; horizontal knockback above 0.15 answered with less than 40%
        // of its horizontal length adds 1.5.
        if (knockback.getY() > 0.08 && velocity.getY() < 0.001 && data.airTicks > 0 && !ceiling) {
            data.addViolation("Velocity", 3.0);
        } else if (kHorizontal > 0.15 && moveHorizontal < kHorizontal * 0.4) {
            data.addViolation("Velocity", 1.5);
        } else {
            data.decayViolation("Velocity", 0.4);
        }

        Location kbOrigin = data.knockbackOrigin;
        // Within 500 ms of the knockback, moving back toward its origin adds 2.5; a dot below -0.7
        // means the move points more than about 134 degrees away from the direction of the push.
        if (kbOrigin != null && System.currentTimeMillis() - data.lastKnockbackMillis < 500L) {
            double dx = player.getLocation().getX() - kbOrigin.getX();
            double dz = player.getLocation().getZ() - kbOrigin.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.1 && moveHorizontal > 0.05) {
                // moving back toward the knockback source
                double dot = (dx / dist) * (velocity.getX() / moveHorizontal) + (dz / dist) * (velocity.getZ() / moveHorizontal);
                if (dot < -0.7) {
                    data.addViolation("Velocity", 2.5);
                }
            }
        }

        // Scores above 12.0 flag with both the horizontal and the vertical movement set against
        // the knockback, and the score is set to 6.0.
        if (data.getViolation("Velocity") > 12.0) {
            plugin.flag(player, "Velocity", String.format("Anti-KB (H: %.2f/%.2f V: %.2f/%.2f)", moveHorizontal, kHorizontal, velocity.getY(), knockback.getY()), event);
            data.setViolation("Velocity", 6.0);
        }
    }
}
