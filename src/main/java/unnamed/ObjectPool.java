/*
 * Keeps two static queues of spare Vector and Location objects. Polling hands back a pooled object
 * set to new values, or a new one when the queue is empty, and recycling returns an object to its
 * queue. Each queue holds up to 1000 objects, and returns beyond that are left for garbage
 * collection.
 */
package unnamed;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public final class ObjectPool {
    private static final java.util.concurrent.ConcurrentLinkedQueue<Vector> vectorPool = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static final java.util.concurrent.ConcurrentLinkedQueue<Location> locationPool = new java.util.concurrent.ConcurrentLinkedQueue<>();

    private static Vector pollVector() {
        Vector v = vectorPool.poll();
        if (v == null) return new Vector();
        // A pooled vector still holds its previous coordinates, so it is zeroed before reuse.
        return v.setX(0).setY(0).setZ(0);
    }

    private static void recycleVector(final Vector v) {
        if (v != null && vectorPool.size() < 1000) {
            vectorPool.add(v);
        }
    }

    private static Location obtainLocation(final World world, final double x, final double y, final double z, final float yaw, final float pitch) {
        Location loc = locationPool.poll();
        // A reused location gets every field overwritten, including the world, so nothing from its
        // last use survives.
        if (loc == null) return new Location(world, x, y, z, yaw, pitch);
        loc.setWorld(world);
        loc.setX(x);
        loc.setY(y);
        loc.setZ(z);
        loc.setYaw(yaw);
        loc.setPitch(pitch);
        return loc;
    }

    private static void recycleLocation(final Location loc) {
        if (loc != null && locationPool.size() < 1000) {
            locationPool.add(loc);
        }
    }
}
