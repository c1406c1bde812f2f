// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a client attacking or using an entity (fields: entityId, action), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) { super(event); }

    public int getEntityId() { return (int) fields[0]; }
    public InteractAction getAction() { return (InteractAction) fields[1]; }

    public enum InteractAction { INTERACT, ATTACK, INTERACT_AT }
}
