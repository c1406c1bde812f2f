// Stand-in for the Bukkit server API (org.bukkit.entity): the base of animals, which age, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends Creature implements Ageable {
    private boolean adult = true;

    public Animals(EntityType type, Location location) { super(type, location); }
    @Override public boolean isAdult() { return adult; }
}
