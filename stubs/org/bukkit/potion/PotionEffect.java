// Stand-in for the Bukkit server API (org.bukkit.potion): an effect of a type with duration (ticks) and amplifier, for building and running the plug-in without a Minecraft server.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.duration = duration; this.amplifier = amplifier; }
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    @Override public boolean equals(Object o) { return o instanceof PotionEffect p && p.type == type && p.duration == duration && p.amplifier == amplifier; }
    @Override public int hashCode() { return java.util.Objects.hash(type, duration, amplifier); }
    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
