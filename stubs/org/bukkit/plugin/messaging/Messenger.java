// Stand-in for the Bukkit server API (org.bukkit.plugin.messaging): the plug-in channel registry that hands client channel messages to their listeners, for building and running the plug-in without a Minecraft server.
package org.bukkit.plugin.messaging;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) { }

    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }
    public Set<String> getIncomingChannels() {
        Set<String> channels = new LinkedHashSet<>();
        for (Registration r : incoming) channels.add(r.channel);
        return channels;
    }
    /** Hands a message a client sent on a channel to the listeners registered for it; a listener's exception is logged. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming)
            if (r.channel.equals(channel)) {
                try { r.listener.onPluginMessageReceived(channel, source, message); }
                catch (Throwable e) { Bukkit.getServer().logError("Could not pass incoming plugin message to " + r.plugin.getName(), e); }
            }
    }
}
