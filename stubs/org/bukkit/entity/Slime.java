// Stand-in for the Bukkit server API (org.bukkit.entity): a slime whose box grows with its size, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Slime extends LivingEntity {
    private int size = 1;

    public Slime(EntityType type, Location location) { super(type, location); }
    public int getSize() { return size; }
    @Override public double getWidth() { return super.getWidth() * size; }
    @Override public double getHeight() { return super.getHeight() * size; }
}
