// Stand-in for the Bukkit server API (org.bukkit.attribute): the entity attributes read by the plug-in, with their default base values, for building and running the plug-in without a Minecraft server.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_ATTACK_SPEED(4.0);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }
    public double getDefaultValue() { return defaultValue; }
}
