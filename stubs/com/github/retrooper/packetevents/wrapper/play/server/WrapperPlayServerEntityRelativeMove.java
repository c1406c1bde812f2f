// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an entity moved by a small delta (fields: entityId, deltaX, deltaY, deltaZ, onGround), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ, boolean onGround) { super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE, entityId, deltaX, deltaY, deltaZ, onGround); }

    public int getEntityId() { return (int) fields[0]; }
    public double getDeltaX() { return (double) fields[1]; }
    public double getDeltaY() { return (double) fields[2]; }
    public double getDeltaZ() { return (double) fields[3]; }
}
