// Stand-in for the Bukkit server API (org.bukkit.entity): an arrow, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends Projectile {
    public Arrow(EntityType type, Location location) { super(type, location); }
}
