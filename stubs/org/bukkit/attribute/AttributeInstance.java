// Stand-in for the Bukkit server API (org.bukkit.attribute): an entity's value of one attribute (base value plus the held item's modifier), for building and running the plug-in without a Minecraft server.
package org.bukkit.attribute;

public class AttributeInstance {
    private final double baseValue;
    /** host: what the items held add to the base value. */
    public java.util.function.DoubleSupplier modifiers = () -> 0;

    public AttributeInstance(double baseValue) { this.baseValue = baseValue; }
    public double getValue() { return baseValue + modifiers.getAsDouble(); }
}
