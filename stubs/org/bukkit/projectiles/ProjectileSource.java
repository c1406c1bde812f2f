// Stand-in for the Bukkit server API (org.bukkit.projectiles): whatever can shoot a projectile, for building and running the plug-in without a Minecraft server.
package org.bukkit.projectiles;

public interface ProjectileSource { }
