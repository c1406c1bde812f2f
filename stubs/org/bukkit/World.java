// Stand-in for the Bukkit server API (org.bukkit): a named world holding blocks in a map (AIR where unset, optional flat stone floor), its chunks and entities, for building and running the plug-in without a Minecraft server.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> inventories = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    /** host: y level of an endless STONE floor (blocks set in the map override it); Integer.MIN_VALUE for none. */
    public int floorY = Integer.MIN_VALUE;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    public Material getType(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        return m != null ? m : y == floorY ? Material.STONE : Material.AIR;
    }
    /** Sets the block; a block that changes loses the items it held. */
    public void setType(int x, int y, int z, Material type) { if (blocks.put(key(x, y, z), type) != type) inventories.remove(key(x, y, z)); }
    /** host: the inventory a container block keeps (empty at first) for its Container state. */
    public Inventory getInventory(Block b) {
        InventoryType t = InventoryType.valueOf(b.getType().name());
        return inventories.computeIfAbsent(key(b.getX(), b.getY(), b.getZ()), k -> new Inventory(new Container(b), t, t.getDefaultSize(), t.getDefaultTitle()));
    }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Chunk getChunkAt(int cx, int cz) { return chunks.computeIfAbsent(((long) cx << 32) | (cz & 0xFFFFFFFFL), k -> new Chunk(this, cx, cz)); }
    public Location getSpawnLocation() { return new Location(this, 0.5, floorY == Integer.MIN_VALUE ? 64 : floorY + 1, 0.5); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }
    /** host: puts an entity into this world's entity list (spawn, join, teleport). */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    /** Creates an entity of the type's class at the location; fires EntitySpawnEvent, and a cancelled spawn leaves it removed. */
    public Entity spawnEntity(Location loc, EntityType type) {
        Class<? extends Entity> cls = type.getEntityClass();
        if (cls == null || Player.class.isAssignableFrom(cls)) throw new IllegalArgumentException("Cannot spawn " + type);
        Entity e;
        try {
            e = cls.getConstructor(EntityType.class, Location.class).newInstance(type, loc.clone());
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        addEntity(e);
        if (Bukkit.getServer() != null) {
            EntitySpawnEvent ev = new EntitySpawnEvent(e);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) e.remove();
        }
        return e;
    }

    /** Walks the blocks along the ray and returns the first hit on a block's collision box. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize(), from = start.toVector();
        double step = 0.05;
        Block last = null;
        for (double t = 0; t <= maxDistance + step; t += step) {
            Vector p = from.clone().add(dir.clone().multiply(Math.min(t, maxDistance)));
            Block b = getBlockAt(p.getBlockX(), p.getBlockY(), p.getBlockZ());
            if (b.equals(last)) continue;
            last = b;
            if (b.isPassable()) continue;
            RayTraceResult hit = b.getBoundingBox().rayTrace(from, dir, maxDistance);
            if (hit != null) return new RayTraceResult(hit.getHitPosition(), b, hit.getHitBlockFace());
        }
        return null;
    }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
