// Stand-in for the Bukkit server API (org.bukkit): an entity exploding, with the blocks it destroys, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final Location location;

    public EntityExplodeEvent(Entity what, Location location) {
        super(what);
        this.location = location;
    }

    public Location getLocation() { return location; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
