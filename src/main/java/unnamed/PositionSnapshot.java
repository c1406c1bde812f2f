/*
 * Holds one position and rotation with the millisecond time it was recorded, and turns it into a
 * Bukkit Location for a world the caller supplies. The coordinates and timestamp are public and
 * writable directly, while yaw and pitch are package-private. Among the setters, only setPosition
 * and setPositionAndRotation refresh the timestamp; the single-field setters leave it unchanged,
 * so the time can trail the values.
 */
package unnamed;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A recorded position and rotation, with the time it was last updated.
 */
public final class PositionSnapshot {

    private final int index;
    public double posX;
    public double posY;
    public double posZ;
    float yaw;
    float pitch;
    public long timestamp;

    public PositionSnapshot(int index, double posX, double posY, double posZ, float yaw, float pitch) {
        this.index = index;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.pitch = pitch;
        // Stamps wall-clock time at creation, so a new snapshot counts as recorded now.
        this.timestamp = System.currentTimeMillis();
    }

    private int getIndex() {
        return index;
    }

    private double getPosX() {
        return posX;
    }

    private void setPosX(double posX) {
        this.posX = posX;
    }

    private double getPosY() {
        return posY;
    }

    private void setPosY(double posY) {
        this.posY = posY;
    }

    private double getPosZ() {
        return posZ;
    }

    private void setPosZ(double posZ) {
        this.posZ = posZ;
    }

    private float getYaw() {
        return yaw;
    }

    private void setYaw(float yaw) {
        this.yaw = yaw;
    }

    private float getPitch() {
        return pitch;
    }

    private void setPitch(float pitch) {
        this.pitch = pitch;
    }

    private long getTimestamp() {
        return timestamp;
    }

    public final Location toLocation(World world) {
        // No world is stored, so the caller must pass one; yaw and pitch go into the Location
        // unchanged.
        return new Location(world, posX, posY, posZ, yaw, pitch);
    }

    /**
     * Updates the position and refreshes the timestamp.
     */
    private void setPosition(double x, double y, double z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.timestamp = System.currentTimeMillis();
    }

    private void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    public final PositionSnapshot copy() {
        PositionSnapshot snapshot = new PositionSnapshot(index, posX, posY, posZ, yaw, pitch);
        // The constructor stamps the current time, so the source's timestamp is copied back;
        // without this a copy would look newer than the snapshot it came from.
        snapshot.timestamp = this.timestamp;
        return snapshot;
    }
}
