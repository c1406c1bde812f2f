// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an entity moved to an absolute position (fields: entityId, position, yaw, pitch, onGround), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    public WrapperPlayServerEntityTeleport(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) { super(PacketType.Play.Server.ENTITY_TELEPORT, entityId, position, yaw, pitch, onGround); }

    public int getEntityId() { return (int) fields[0]; }
    public Vector3d getPosition() { return (Vector3d) fields[1]; }
    public float getYaw() { return (float) fields[2]; }
    public float getPitch() { return (float) fields[3]; }
}
