// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a client confirming a window transaction (fields: windowId, actionId, accepted), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientWindowConfirmation extends PacketWrapper<WrapperPlayClientWindowConfirmation> {
    public WrapperPlayClientWindowConfirmation(PacketReceiveEvent event) { super(event); }

    public short getActionId() { return (short) fields[1]; }
}
