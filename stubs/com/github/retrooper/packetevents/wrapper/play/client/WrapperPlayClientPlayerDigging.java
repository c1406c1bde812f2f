// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a client digging, dropping or releasing an item (fields: action, blockPosition), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) { super(event); }

    public DiggingAction getAction() { return (DiggingAction) fields[0]; }
    public Vector3i getBlockPosition() { return (Vector3i) fields[1]; }
}
