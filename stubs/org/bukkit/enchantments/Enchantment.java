// Stand-in for the Bukkit server API (org.bukkit.enchantments): the enchantments the plug-in reads, for building and running the plug-in without a Minecraft server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("DEPTH_STRIDER");
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER");

    private final String name;

    private Enchantment(String name) { this.name = name; BY_NAME.put(name, this); }
    public String getName() { return name; }
    public static Enchantment[] values() { return BY_NAME.values().toArray(new Enchantment[0]); }
    @Override public String toString() { return "Enchantment[" + name + "]"; }
}
