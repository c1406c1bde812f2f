// Stand-in for the Bukkit server API (org.bukkit.entity): a skeleton, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Skeleton extends Monster {
    public Skeleton(EntityType type, Location location) { super(type, location); }
}
