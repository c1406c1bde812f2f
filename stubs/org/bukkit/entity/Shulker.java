// Stand-in for the Bukkit server API (org.bukkit.entity): a shulker, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Shulker extends Golem {
    public Shulker(EntityType type, Location location) { super(type, location); }
}
