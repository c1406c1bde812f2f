// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): any of the client movement packets (fields: onGround), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) { super(event); }

    public boolean isOnGround() { return (boolean) fields[0]; }
}
