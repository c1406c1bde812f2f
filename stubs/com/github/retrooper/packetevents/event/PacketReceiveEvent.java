// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a packet the server received from a client, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(Object player, User user, PacketWrapper<?> packet) { super(player, user, packet); } // host hook (tests may build one)
}
