// Stand-in for the Bukkit server API (org.bukkit): a projectile being launched, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    public ProjectileLaunchEvent(Entity what) { super(what); }

    @Override
    public Projectile getEntity() { return (Projectile) entity; }
}
