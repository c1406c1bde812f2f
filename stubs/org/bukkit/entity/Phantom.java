// Stand-in for the Bukkit server API (org.bukkit.entity): a phantom, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Phantom extends Flying {
    public Phantom(EntityType type, Location location) { super(type, location); }
}
