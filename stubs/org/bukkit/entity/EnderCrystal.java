// Stand-in for the Bukkit server API (org.bukkit.entity): an end crystal, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderCrystal extends Entity {
    public EnderCrystal(EntityType type, Location location) { super(type, location); }
}
