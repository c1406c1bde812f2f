package unnamed;

import com.alpha.alphaac.Main;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * Crash / lag entity prevention ("anti-crash").
 *
 * <p>Watches four high-risk lag vectors:
 *
 * <ol>
 *   <li><b>Redstone spam</b> — per-world counter; once it exceeds the limit,
 *       the new redstone current is set to 0.</li>
 *   <li><b>Entity cap per chunk</b> — prevents entity-farm lag.  Does NOT
 *       affect players.</li>
 *   <li><b>Explosion chunk cap</b> — explosions beyond the per-chunk limit
 *       are cancelled.</li>
 *   <li><b>Hopper chain</b> — hopper item-move events throttled per chunk.</li>
 * </ol>
 *
 * <p>Counters are reset every second; limits adapt to the measured TPS.
 */
public final class EntityLimiter implements Listener {

    private final Main plugin;

    // ── Config fields ─────────────────────────────────────────────────────────

    public boolean redstoneEnabled     = true;
    public boolean spawnEnabled        = true;
    public boolean explodeEnabled      = true;
    public boolean adaptiveLimits      = true;
    public boolean clearExplosionChunk = true;   // remove dropped items/TNT in flagged chunk
    public boolean hopperEnabled       = true;

    public int redstoneLimit = 120;   // events/second per world
    public int spawnLimit    = 50;    // entities per chunk
    /**
     * Estimates TPS from wall time between runs of a 20-tick timer. For example, 1000 ms elapsed
     * gives 20.0 and 2000 ms gives 10.0, and faster runs are clamped to 20.
     */
    private void scheduleTpsTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private long lastMillis = System.currentTimeMillis();
            @Override public void run() {
                long now = System.currentTimeMillis();
                long elapsed = now - lastMillis;
                // The elapsed > 0 guard avoids dividing by zero when two runs share a millisecond.
                if (elapsed > 0) tps = Math.min(20.0, 20000.0 / elapsed);
                lastMillis = now;
                // With adaptive limits on, redstoneLimit and explodeLimit are overwritten every
                // second, replacing any value assigned to those fields. Spawn and hopper limits
                // are untouched.
                if (adaptiveLimits) adjustLimits();
            }
        }, 20L, 20L);
    }

    /**
     * TPS below 10 gives 40 redstone events and 3 explosions. Below 15 it gives 80 and 6, and
     * otherwise 120 and 10.
     */
    private void adjustLimits() {
        if (tps < 10) {
            redstoneLimit = 40;
            explodeLimit  = 3;
        } else if (tps < 15) {
            redstoneLimit = 80;
            explodeLimit  = 6;
        } else {
            redstoneLimit = 120;
            explodeLimit  = 10;
        }
    }

    // 1-second rolling reset for all counters
    private void scheduleResetTask() {
        // Same 20-tick period as the TPS task. A window spans about one second of events, longer
        // while the server lags.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            redstoneCounts.clear();
            explodeCounts.clear();
            hopperCounts.clear();
        }, 20L, 20L);
    }

    /**
     * Removes primed TNT, falling blocks and dropped items in the chunk; every other entity stays.
     */
    private static void removeChunkHazards(Chunk chunk) {
        for (Entity e : chunk.getEntities()) {
            if (e instanceof TNTPrimed || e instanceof FallingBlock) {
                e.remove();
            } else if (e instanceof Item) {
                e.remove();
            }
        }
    }

    private double getTps() {
        return tps;
    }

    private boolean isRedstoneEnabled() {
        return redstoneEnabled;
    }

    private void setRedstoneEnabled(boolean enabled) {
        this.redstoneEnabled = enabled;
    }

    private boolean isSpawnEnabled() {
        return spawnEnabled;
    }

    private void setSpawnEnabled(boolean enabled) {
        this.spawnEnabled = enabled;
    }

    private boolean isExplodeEnabled() {
        return explodeEnabled;
    }

    private void setExplodeEnabled(boolean enabled) {
        this.explodeEnabled = enabled;
    }

    private boolean isAdaptiveLimits() {
        return adaptiveLimits;
    }

    private void setAdaptiveLimits(boolean enabled) {
        this.adaptiveLimits = enabled;
    }

    private boolean isClearExplosionChunk() {
        return clearExplosionChunk;
    }

    private void setClearExplosionChunk(boolean enabled) {
        this.clearExplosionChunk = enabled;
    }

    private boolean isHopperEnabled() {
        return hopperEnabled;
    }

    private void setHopperEnabled(boolean enabled) {
        this.hopperEnabled = enabled;
    }

    private int getRedstoneLimit() {
        return redstoneLimit;
    }

    private int getSpawnLimit() {
        return spawnLimit;
    }

    private int getHopperLimit() {
        return hopperLimit;
    }

    private int getExplodeLimit() {
        return explodeLimit;
    }
    public int hopperLimit   = 20;    // moves per chunk per second
    public int explodeLimit  = 10;    // max explosions per chunk per second
    public double tps = 20.0;

    // ── Counters ──────────────────────────────────────────────────────────────

    // UUID of world → redstone event count this tick-second
    private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
    // Chunk → explosion count this tick-second
    private final Map<Chunk, Integer> explodeCounts = new HashMap<>();
    // Chunk → hopper move count this tick-second
    private final Map<Chunk, Integer> hopperCounts = new HashMap<>();

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public EntityLimiter(Main plugin) {
        this.plugin = plugin;

        scheduleTpsTask();
        scheduleResetTask();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Manual cleanup — removes laggy entities worldwide and sends alert. */
    public void clearLaggyEntities() {
        // Scans every loaded world. The reported count covers only dropped items, primed TNT and
        // falling blocks, and a message is sent even when it is zero.
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e instanceof Item || e instanceof TNTPrimed || e instanceof FallingBlock) {
                    e.remove();
                    removed++;
                }
            }
        }
        final String msg = Main.getPrefix() + " \u00a78\u00bb \u00a77Removed \u00a7e" + removed + " \u00a77lag-causing entities.";
        // Broadcast to staff
        for (Player op : Bukkit.getOnlinePlayers()) {
            // Operators receive the message even without the alerts permission.
            if (op.isOp() || op.hasPermission("alphaac.alerts"))
                op.sendMessage(msg);
        }
    }

    // ── Events ────────────────────────────────────────────────────────────────

    /** Zero the redstone current once the per-world counter exceeds redstoneLimit. */
    @EventHandler
    public void onRedstone(BlockRedstoneEvent ev) {
        if (!redstoneEnabled) return;
        UUID wId = ev.getBlock().getWorld().getUID();
        // The first redstoneLimit changes per world in a window pass unchanged. Later ones still
        // fire, but with their new current forced to 0.
        int count = redstoneCounts.getOrDefault(wId, 0) + 1;
        redstoneCounts.put(wId, count);
        if (count > redstoneLimit) {
            ev.setNewCurrent(0);
        }
    }

    /** Cancel explosions in chunks that exceed the explode limit. */
    @EventHandler
    public void onExplode(EntityExplodeEvent ev) {
        if (!explodeEnabled) return;
        Chunk chunk = ev.getLocation().getChunk();
        int count = explodeCounts.getOrDefault(chunk, 0) + 1;
        explodeCounts.put(chunk, count);
        // The explosion that pushes the count past the limit is the first one cancelled; with
        // limit 10 that is the 11th in a window.
        if (count > explodeLimit) {
            ev.setCancelled(true);
            // Clearing removes every dropped item in that chunk as well, not only explosion
            // debris.
            if (clearExplosionChunk) {
                // Purge all TNT/block/item entities in that chunk
                for (Entity e : chunk.getEntities()) {
                    if (e instanceof TNTPrimed || e instanceof FallingBlock || e instanceof Item) {
                        e.remove();
                    }
                }
            }
        }
    }

    /** Cancel non-player entity spawns in chunks that exceed the spawn limit. */
    @EventHandler
    public void onSpawn(EntitySpawnEvent ev) {
        if (!spawnEnabled) return;
        // Never block players
        if (ev.getEntity() instanceof Player) return;
        // This counts entities currently in the chunk, players included, rather than events, and
        // nothing resets it. With limit 50, a chunk holding 51 entities rejects every new
        // non-player spawn.
        int count = ev.getLocation().getChunk().getEntities().length;
        if (count > spawnLimit) {
            ev.setCancelled(true);
        }
    }

    /**
     * Hopper throttle — uses InventoryMoveItemEvent (fires on every move).
     *
     * <p>Cancels moves from hoppers once more than hopperLimit moves per second
     * originate from the same chunk.
     */
    @EventHandler
    public void onHopper(InventoryMoveItemEvent ev) {
        if (!hopperEnabled) return;
        // Only moves whose source inventory is a hopper count. Sources without a location are
        // ignored.
        if (ev.getSource().getType() != InventoryType.HOPPER) return;
        Location hLoc = ev.getSource().getLocation();
        if (hLoc == null) return;
        Chunk c = hLoc.getChunk();
        int count = hopperCounts.getOrDefault(c, 0) + 1;
        hopperCounts.put(c, count);
        // With the default limit of 20, the 21st hopper move from one chunk in the same window, and
        // every later one, is cancelled.
        if (count > hopperLimit) {
            ev.setCancelled(true);
        }
    }
}
