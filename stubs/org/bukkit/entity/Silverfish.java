// Stand-in for the Bukkit server API (org.bukkit.entity): a silverfish, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Silverfish extends Monster {
    public Silverfish(EntityType type, Location location) { super(type, location); }
}
