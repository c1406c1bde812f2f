// Stand-in for the Bukkit server API (org.bukkit): a living entity dying, for building and running the plug-in without a Minecraft server.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityDeathEvent extends EntityEvent {
    public EntityDeathEvent(LivingEntity entity) { super(entity); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
