// Stand-in for the Bukkit server API (org.bukkit.entity): a parrot, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Parrot extends Animals {
    public Parrot(EntityType type, Location location) { super(type, location); }
}
