// Stand-in for the Bukkit server API (org.bukkit.attribute): an entity's value of one attribute (base value, no modifiers), for building and running the plug-in without a Minecraft server.
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) { this.attribute = attribute; this.baseValue = baseValue; }
    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    public double getValue() { return baseValue; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
}
