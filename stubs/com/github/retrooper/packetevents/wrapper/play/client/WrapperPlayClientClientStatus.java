// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a client status action (fields: action), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {
    public WrapperPlayClientClientStatus(PacketReceiveEvent event) { super(event); }

    public Action getAction() { return (Action) fields[0]; }

    public enum Action { PERFORM_RESPAWN, REQUEST_STATS, OPEN_INVENTORY_ACHIEVEMENT }
}
