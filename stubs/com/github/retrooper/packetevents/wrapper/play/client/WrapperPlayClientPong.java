// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a client answering a server ping (fields: id), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    public WrapperPlayClientPong(PacketReceiveEvent event) { super(event); }

    public int getId() { return (int) fields[0]; }
}
