// Stand-in for the Bukkit server API (org.bukkit.entity): an entity with id, UUID, type-sized box, location, velocity, ground/fall state, vehicle, tags and metadata, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int entityId = NEXT_ID.getAndIncrement();
    private final EntityType type;
    protected UUID uniqueId = UUID.randomUUID();
    protected Location location;
    private Vector velocity = new Vector();
    private boolean onGround, gravity = true, removed;
    private float fallDistance;
    private Entity vehicle;
    private final Set<String> scoreboardTags = new HashSet<>();
    /** host: metadata keys and values (tests mark NPCs here); read through hasMetadata. */
    public final Map<String, Object> metadata = new ConcurrentHashMap<>();

    public Entity(EntityType type, Location location) { this.type = type; this.location = location.clone(); }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public String getName() { return type.name(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    /** host: moves the entity without events (the server's own movement). */
    public void setLocation(Location to) {
        if (to.getWorld() != location.getWorld()) {
            if (location.getWorld() != null) location.getWorld().removeEntity(this);
            if (to.getWorld() != null && !removed) to.getWorld().addEntity(this);
        }
        location = to.clone();
    }
    public boolean teleport(Location to) { setLocation(to); return true; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    /** host: one tick of the motion dying away: on the ground friction (0.6 * 0.91 a tick) and no vertical motion, in the air drag (0.91, vertically 0.98). */
    protected void slowDown() { velocity = onGround ? new Vector(velocity.getX() * 0.546, 0, velocity.getZ() * 0.546) : new Vector(velocity.getX() * 0.91, velocity.getY() * 0.98, velocity.getZ() * 0.91); }
    public boolean isOnGround() { return onGround; }
    /** host: the ground flag the server derives from moves. */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    public boolean hasGravity() { return gravity; }
    public boolean isInWater() { Material m = location.getBlock().getType(); return m == Material.WATER || m == Material.BUBBLE_COLUMN; }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    /** Sits this entity on the given one (real: vehicle.addPassenger(this)). */
    public boolean addPassenger(Entity passenger) { passenger.vehicle = this; return true; }

    public double getWidth() { return type.getWidth(); }
    public double getHeight() { return type.getHeight(); }
    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w, location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox box = getBoundingBox().expand(x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) if (e != this && e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    public Set<String> getScoreboardTags() { return scoreboardTags; }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    public void remove() { removed = true; if (getWorld() != null) getWorld().removeEntity(this); }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed; }

    @Override public String toString() { return getClass().getSimpleName() + "{id=" + entityId + ",type=" + type + "}"; }
}
