// Stand-in for the Bukkit server API (org.bukkit.entity): the wither, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wither extends Monster {
    public Wither(EntityType type, Location location) { super(type, location); }
}
