// Stand-in for the Bukkit server API (org.bukkit.entity): a vex, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Vex extends Monster {
    public Vex(EntityType type, Location location) { super(type, location); }
}
