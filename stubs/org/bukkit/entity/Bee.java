// Stand-in for the Bukkit server API (org.bukkit.entity): a bee, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Bee extends Animals {
    public Bee(EntityType type, Location location) { super(type, location); }
}
