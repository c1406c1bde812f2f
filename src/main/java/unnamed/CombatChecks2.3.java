/*
 * Runs Bukkit combat checks that score FastBow and CrystalAura violations in each player's
 * PlayerData and raise alerts through the plugin once a score passes a threshold. A right-click
 * with a bow stores a draw timestamp that the bow-shoot handler later turns into a pull duration.
 * Right-clicking with an end crystal keeps a paired history of the last ten placement times and
 * locations, used to detect crystals packed around nearby players. Arrow launch speed feeds the
 * same FastBow score. After an alert, the score is cut down so that alerts repeat only after
 * further suspicious events.
 */
package unnamed;

import com.alpha.alphaac.Main;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public final class CombatChecks2 implements Listener {

    private static final double ANGLE_THRESHOLD = 0.18;

    private static final double AIM_ML_FLOOR = 0.12;

    private final Main plugin;

    private final CheckRegistry2 checkRegistry;

    /**
     * The constructor stores response and speed values in fields named min/max, and the
     * pitch-change count in count.
     */
    static final class Sample {
        final double minX, minY, maxX, maxY;
        final int count;
        Sample(double respX, double respY, double speedX, double speedY, int pitchChanges) {
            this.minX = respX;
            this.minY = respY;
            this.maxX = speedX;
            this.maxY = speedY;
            this.count = pitchChanges;
        }
    }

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
                plugin.alert(player, "FastBow", String.format("full-force %dms < %dms", pullDuration, strictMinMs), null);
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
                plugin.alert(player, "FastBow", String.format("near-full %dms force=%.2f", pullDuration, force), null);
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
                                long sinceLastAlert = now - data.lastCrystalAuraAlertMs;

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
                                        // since the last alert. Updating lastCrystalAuraAlertMs
                                        // then stops further targets in the same loop from
                                        // alerting again.
                                        if (data.getViolation("CrystalAura") > 8.0 && sinceLastAlert > 2000L) {
                                            plugin.alert(player, "CrystalAura",
                                                    String.format("surround (%d crystals near %s)", nearby, target.getName()), null);
                                            data.reduceViolation("CrystalAura", 4.0);
                                            data.lastCrystalAuraAlertMs = now;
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
                plugin.alert(player, "FastBow", String.format("v=%.2f", speed), event);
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
}
