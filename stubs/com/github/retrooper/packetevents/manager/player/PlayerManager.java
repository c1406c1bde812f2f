// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): per-player users and sending packets to players, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public class PlayerManager {
    private final Map<Object, User> users = new ConcurrentHashMap<>();

    public User getUser(Object player) { return users.computeIfAbsent(player, p -> new User(ClientVersion.V_1_21)); }

    // passes through the send listeners; unless they cancel it, the stand-in client reacts (a ping is answered with a pong)
    public void sendPacket(Object player, PacketWrapper<?> wrapper) { PacketEvents.send((Player) player, wrapper); }

    public void clear() { users.clear(); }
}
