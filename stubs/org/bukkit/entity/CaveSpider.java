// Stand-in for the Bukkit server API (org.bukkit.entity): a cave spider, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class CaveSpider extends Spider {
    public CaveSpider(EntityType type, Location location) { super(type, location); }
}
