// Stand-in for the Bukkit server API (org.bukkit.block): a view of one block position in a World, reading and writing the world's block map, for building and running the plug-in without a Minecraft server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

import java.util.List;
import java.util.Objects;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public BlockState getState() { return switch (getType()) { case CHEST, BARREL, SHULKER_BOX, HOPPER -> new Container(this); default -> new BlockState(this); }; }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }
    public boolean isPassable() { return getCollisionShape().getBoundingBoxes().isEmpty(); }

    /** Block-relative collision boxes: full cube for solid blocks, lower shapes for slabs, carpets, beds, snow layers; tall for fences and walls. */
    public VoxelShape getCollisionShape() {
        Material m = getType();
        if (!m.isSolid()) return new VoxelShape(List.of());
        String n = m.name();
        double h = n.endsWith("_SLAB") ? 0.5 : n.endsWith("_CARPET") ? 0.0625 : n.endsWith("_BED") ? 0.5625 : m == Material.SNOW ? 0.125
                : n.endsWith("_FENCE") || n.endsWith("_WALL") || n.endsWith("_FENCE_GATE") ? 1.5 : m == Material.SOUL_SAND ? 0.875 : 1.0;
        return new VoxelShape(List.of(new BoundingBox(0, 0, 0, 1, h, 1)));
    }
    public BoundingBox getBoundingBox() {
        BoundingBox box = new BoundingBox(x, y, z, x, y, z);
        for (BoundingBox b : getCollisionShape().getBoundingBoxes())
            box = new BoundingBox(b.getMinX() + x, b.getMinY() + y, b.getMinZ() + z, b.getMaxX() + x, b.getMaxY() + y, b.getMaxZ() + z);
        return box;
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
