// Stand-in for the Bukkit server API (org.bukkit.entity): the base of ambient mobs, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Ambient extends LivingEntity {
    public Ambient(EntityType type, Location location) { super(type, location); }
}
