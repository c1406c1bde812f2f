// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a server ping a client answers with a pong (fields: id), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    public WrapperPlayServerPing(int id) { super(PacketType.Play.Server.PING, id); }

    public int getId() { return (int) fields[0]; }
}
