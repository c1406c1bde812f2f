// Stand-in for the Bukkit server API (org.bukkit.entity): an enderman, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Enderman extends Monster {
    public Enderman(EntityType type, Location location) { super(type, location); }
}
