// Stand-in for the Bukkit server API (org.bukkit.entity): an elder guardian, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class ElderGuardian extends Monster {
    public ElderGuardian(EntityType type, Location location) { super(type, location); }
}
