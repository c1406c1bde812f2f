// Stand-in for the Bukkit server API (org.bukkit): a 16x16 column of a World listing the entities inside it, for building and running the plug-in without a Minecraft server.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> {
            Location l = e.getLocation();
            return l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z;
        }).toArray(Entity[]::new);
    }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
