// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an entity turned (fields: entityId, yaw, pitch, onGround), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    public WrapperPlayServerEntityRotation(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntityRotation(int entityId, float yaw, float pitch, boolean onGround) { super(PacketType.Play.Server.ENTITY_ROTATION, entityId, yaw, pitch, onGround); }

    public int getEntityId() { return (int) fields[0]; }
    public float getYaw() { return (float) fields[1]; }
    public float getPitch() { return (float) fields[2]; }
}
