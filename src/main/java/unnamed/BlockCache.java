package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Thread-safe block material cache backed by a single {@code ConcurrentHashMap}.
 *
 * <p>Entries are timestamped with {@code System.currentTimeMillis()}.
 * {@link #SOFT_TTL_MS} (5 s) and {@link #HARD_TTL_MS} (10 s) mark entry age;
 * {@link #getMaterial(Location)} reads the world only on a miss or once an
 * entry is older than the hard TTL.
 */
public final class BlockCache {

    /** Soft TTL in milliseconds. */
    private static final long SOFT_TTL_MS  = 5_000L;
    /** Hard TTL — force a fresh world read after this many milliseconds. */
    private static final long HARD_TTL_MS  = 10_000L;

    private static BlockCache instance;
    public static BlockCache getInstance() {
        if (instance == null) {
            instance = new BlockCache();
        }
        return instance;
    }

    /** Single unified map: key → entry. */
    private final Map<Location, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Returns the cached material, reading the world on a miss or hard expiry.
     * @param loc The location of the block.
     * @return Cached or freshly read material.
     */
    public Material getMaterial(Location loc) {
        Location key = key(loc);
        Entry e = entries.get(key);
        // Both branches return the cached material, so any entry up to 10 s old is served. Only a
        // miss or an entry past the hard TTL calls getType().
        if (e != null && !e.isSoftExpired()) {
            return e.material;
        }
        if (e != null && !e.isHardExpired()) {
            return e.material;
        }
        // fresh read on miss or hard expire
        Material fresh = loc.getBlock().getType();
        // Replacing the entry resets its age, so the next world read for this block is at least 10
        // s away.
        entries.put(key, new Entry(fresh));
        return fresh;
    }

    /**
     * Peek the cached block material at a location without triggering a world read.
     * Returns {@code fallback} on a cache miss.
     * Use when you can tolerate expired data but want to avoid world reads.
     */
    private Material peekMaterial(Location loc, Material fallback) {
        Location key = key(loc);
        Entry e = entries.get(key);
        // All three branches return the cached value, so an entry of any age wins. The fallback is
        // used only when no entry exists.
        if (e != null && !e.isSoftExpired()) return e.material;
        if (e != null && !e.isHardExpired()) return e.material;
        // Return stale data rather than triggering a getType()
        if (e != null) return e.material;
        return fallback;
    }

    /** Is the block AT this location solid (by cache)? Reads world on miss. */
    private boolean isSolidAt(Location loc) {
        return getMaterial(loc).isSolid();
    }

    /** Put a fresh material without a world read (caller already has it). */
    private void cacheMaterial(Location loc, Material material) {
        Location key = key(loc);
        entries.put(key, new Entry(material));
    }

    // ── Key ──────────────────────────────────────────────────────────────────
    // The block's world and whole coordinates, so no two blocks share a key.
    private static Location key(Location loc) {
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public void evictExpired() {
        // Eviction uses the soft TTL. Entries older than 5 s are dropped even though getMaterial
        // would still serve them until 10 s.
        long now = System.currentTimeMillis();
        entries.entrySet().removeIf(entry ->
                now - entry.getValue().timestampMillis > SOFT_TTL_MS);
    }

    // ── Inner entry class ─────────────────────────────────────────────────────

    static final class Entry {
        final Material material;
        final long     timestampMillis;

        Entry(Material material) {
            this.material        = material;
            // Age counts from when the entry was stored, not from when the block last changed.
            this.timestampMillis = System.currentTimeMillis();
        }

        boolean isSoftExpired() {
            return System.currentTimeMillis() - timestampMillis > SOFT_TTL_MS;
        }

        boolean isHardExpired() {
            return System.currentTimeMillis() - timestampMillis > HARD_TTL_MS;
        }
    }
}
