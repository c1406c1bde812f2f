// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a packet the server is sending to a client, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(Object player, User user, PacketWrapper<?> packet) { super(player, user, packet); } // host hook (tests may build one)
}
