// Stand-in for the Bukkit server API (org.bukkit): a living entity shooting a bow, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final float force;

    public EntityShootBowEvent(LivingEntity shooter, float force) {
        super(shooter);
        this.force = force;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public float getForce() { return force; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
