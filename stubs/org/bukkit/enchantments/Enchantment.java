// Stand-in for the Bukkit server API (org.bukkit.enchantments): the enchantments the plug-in reads, for building and running the plug-in without a Minecraft server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY", 5);
    public static final Enchantment DEPTH_STRIDER = new Enchantment("DEPTH_STRIDER", 3);
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER", 2);

    private final String name;
    private final int maxLevel;

    private Enchantment(String name, int maxLevel) { this.name = name; this.maxLevel = maxLevel; BY_NAME.put(name, this); }
    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(java.util.Locale.ROOT)); }
    public static Enchantment[] values() { return BY_NAME.values().toArray(new Enchantment[0]); }
    @Override public String toString() { return "Enchantment[" + name + "]"; }
}
