// Stand-in for the Bukkit server API (org.bukkit.entity): a boat, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Entity {
    public Boat(EntityType type, Location location) { super(type, location); }
}
