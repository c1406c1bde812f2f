// Stand-in for the Bukkit server API (org.bukkit.entity): a zombie, which can be a baby, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Monster implements Ageable {
    private boolean adult = true;

    public Zombie(EntityType type, Location location) { super(type, location); }
    @Override public boolean isAdult() { return adult; }
}
