// Stand-in for the Bukkit server API (org.bukkit.entity): a living entity with health, potion effects, attributes, damage ticks and movement-state flags, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private int noDamageTicks, maximumNoDamageTicks = 20;
    private boolean gliding, swimming, riptiding;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public double getMaxHealth() { return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }
    /** Lowers health by the amount and starts the no-damage ticks. */
    public void damage(double amount) { setHealth(health - amount); noDamageTicks = maximumNoDamageTicks; }
    @Override public boolean isDead() { return super.isDead() || health <= 0; }
    @Override public boolean isValid() { return super.isValid() && health > 0; }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public AttributeInstance getAttribute(Attribute a) {
        synchronized (attributes) { return attributes.computeIfAbsent(a, k -> new AttributeInstance(k.getDefaultValue())); }
    }

    public int getNoDamageTicks() { return noDamageTicks; }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean b) { gliding = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    /** host: climbing is being in a ladder, vine or scaffolding block. */
    public boolean isClimbing() { String n = getLocation().getBlock().getType().name(); return n.equals("LADDER") || n.contains("VINE") || n.equals("SCAFFOLDING"); }
    public boolean isRiptiding() { return riptiding; }

    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { Location l = getLocation(); l.setY(l.getY() + getEyeHeight()); return l; }

    /** host: one server tick: effects count down and expire, no-damage ticks run out, the motion slows down. */
    public void tick() {
        slowDown();
        for (PotionEffect e : effects.values()) {
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier()));
        }
        if (noDamageTicks > 0) noDamageTicks--;
    }
}
