// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an entity moved by a small delta and turned (fields: entityId, deltaX, deltaY, deltaZ, yaw, pitch, onGround), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityRelativeMoveAndRotation extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    public WrapperPlayServerEntityRelativeMoveAndRotation(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ, float yaw, float pitch, boolean onGround) { super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION, entityId, deltaX, deltaY, deltaZ, yaw, pitch, onGround); }

    public int getEntityId() { return (int) fields[0]; }
    public double getDeltaX() { return (double) fields[1]; }
    public double getDeltaY() { return (double) fields[2]; }
    public double getDeltaZ() { return (double) fields[3]; }
    public float getYaw() { return (float) fields[4]; }
    public float getPitch() { return (float) fields[5]; }
}
