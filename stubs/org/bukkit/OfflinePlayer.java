// Stand-in for the Bukkit server API (org.bukkit): a player known by UUID who may be offline, for building and running the plug-in without a Minecraft server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
