// Stand-in for the Bukkit server API (org.bukkit.entity): a spider, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Spider extends Monster {
    public Spider(EntityType type, Location location) { super(type, location); }
}
