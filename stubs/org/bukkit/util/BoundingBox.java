// Stand-in for the Bukkit server API (org.bukkit.util): an axis-aligned box with overlap and ray tests, for building and running the plug-in without a Minecraft server.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() { }
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    public static BoundingBox of(Vector center, double dx, double dy, double dz) {
        return new BoundingBox(center.getX() - dx, center.getY() - dy, center.getZ() - dz, center.getX() + dx, center.getY() + dy, center.getZ() + dz);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    public BoundingBox shift(Vector v) { return resize(minX + v.getX(), minY + v.getY(), minZ + v.getZ(), maxX + v.getX(), maxY + v.getY(), maxZ + v.getZ()); }
    public BoundingBox expand(double d) { return expand(d, d, d); }
    public BoundingBox expand(double x, double y, double z) { return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Slab test: the first point where the ray enters this box within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector dir = direction.clone();
        // A zero direction gives null here, where Bukkit throws IllegalArgumentException.
        if (dir.lengthSquared() == 0) return null;
        dir.normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        int axis = -1; boolean negative = false;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            boolean enterLow = t1 < t2;
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tMin) { tMin = near; axis = i; negative = enterLow; }
            if (far < tMax) tMax = far;
        }
        if (tMax < tMin || tMax < 0) return null;
        // A start inside the box yields the start point and no face, where Bukkit reports the
        // point and face at which the ray leaves the box.
        double t = Math.max(tMin, 0);
        if (t > maxDistance) return null;
        BlockFace face = axis < 0 || tMin < 0 ? null : switch (axis) {
            case 0 -> negative ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> negative ? BlockFace.DOWN : BlockFace.UP;
            default -> negative ? BlockFace.NORTH : BlockFace.SOUTH;
        };
        return new RayTraceResult(start.clone().add(dir.multiply(t)), null, face);
    }

    @Override public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
