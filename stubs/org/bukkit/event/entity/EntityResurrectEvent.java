// Stand-in for the Bukkit server API (org.bukkit): a living entity about to be saved from death by a totem, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity what) { super(what); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
