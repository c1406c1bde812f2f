// Stand-in for the Bukkit server API (org.bukkit.entity): primed TNT, whose fuse burns down each server tick until it explodes, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityExplodeEvent;

public class TNTPrimed extends Entity {
    private int fuseTicks = 80;

    public TNTPrimed(EntityType type, Location location) { super(type, location); }

    /** host: one tick of the fuse; when it runs out the TNT is gone and explodes (EntityExplodeEvent), printed as exploded or cancelled. */
    public void tick() {
        if (--fuseTicks > 0) return;
        remove();
        EntityExplodeEvent ev = new EntityExplodeEvent(this, getLocation());
        Bukkit.getPluginManager().callEvent(ev);
        Bukkit.getServer().print("TNT " + getEntityId() + (ev.isCancelled() ? " explosion cancelled" : " exploded"));
    }
}
