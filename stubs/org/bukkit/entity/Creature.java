// Stand-in for the Bukkit server API (org.bukkit.entity): the base of mobs that walk and attack, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creature extends LivingEntity {
    public Creature(EntityType type, Location location) { super(type, location); }
}
