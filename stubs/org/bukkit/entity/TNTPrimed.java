// Stand-in for the Bukkit server API (org.bukkit.entity): primed TNT, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    public TNTPrimed(EntityType type, Location location) { super(type, location); }
}
