// Stand-in for the Bukkit server API (org.bukkit.entity): a creeper, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Monster {
    public Creeper(EntityType type, Location location) { super(type, location); }
}
