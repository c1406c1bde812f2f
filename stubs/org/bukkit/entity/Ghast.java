// Stand-in for the Bukkit server API (org.bukkit.entity): a ghast, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Ghast extends Flying {
    public Ghast(EntityType type, Location location) { super(type, location); }
}
