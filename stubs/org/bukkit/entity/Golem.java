// Stand-in for the Bukkit server API (org.bukkit.entity): the base of golems, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Golem extends Creature {
    public Golem(EntityType type, Location location) { super(type, location); }
}
