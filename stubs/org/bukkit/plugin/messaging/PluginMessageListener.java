// Stand-in for the Bukkit server API (org.bukkit.plugin.messaging): receives plug-in channel messages from clients, for building and running the plug-in without a Minecraft server.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
