// Stand-in for the Bukkit server API (org.bukkit.entity): a dropped item, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Item extends Entity {
    public Item(EntityType type, Location location) { super(type, location); }
}
