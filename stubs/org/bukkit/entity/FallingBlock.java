// Stand-in for the Bukkit server API (org.bukkit.entity): a falling block, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class FallingBlock extends Entity {
    public FallingBlock(EntityType type, Location location) { super(type, location); }
}
