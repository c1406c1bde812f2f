// Stand-in for the Bukkit server API (org.bukkit.entity): a mob that can be a baby or an adult, for building and running the plug-in without a Minecraft server.
package org.bukkit.entity;

public interface Ageable {
    boolean isAdult();
}
