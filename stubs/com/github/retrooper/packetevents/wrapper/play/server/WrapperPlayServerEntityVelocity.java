// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an entity given a velocity (fields: entityId, velocity), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    public WrapperPlayServerEntityVelocity(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) { super(PacketType.Play.Server.ENTITY_VELOCITY, entityId, velocity); }

    public int getEntityId() { return (int) fields[0]; }
    public Vector3d getVelocity() { return (Vector3d) fields[1]; }
}
