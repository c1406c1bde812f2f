// Stand-in for the Bukkit server API (org.bukkit.entity): a magma cube, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class MagmaCube extends Slime {
    public MagmaCube(EntityType type, Location location) { super(type, location); }
}
