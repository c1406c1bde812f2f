// Stand-in for the Bukkit server API (org.bukkit.entity): a bat, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Bat extends Ambient {
    public Bat(EntityType type, Location location) { super(type, location); }
}
