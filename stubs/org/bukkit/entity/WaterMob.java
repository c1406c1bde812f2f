// Stand-in for the Bukkit server API (org.bukkit.entity): the base of water mobs, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class WaterMob extends Creature {
    public WaterMob(EntityType type, Location location) { super(type, location); }
}
