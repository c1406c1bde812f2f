// Stand-in for the Bukkit server API (org.bukkit.entity): the ender dragon, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity {
    public EnderDragon(EntityType type, Location location) { super(type, location); }
}
