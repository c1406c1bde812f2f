// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a window transaction the client must confirm (fields: windowId, actionId, accepted), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerWindowConfirmation extends PacketWrapper<WrapperPlayServerWindowConfirmation> {
    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) { super(event); }

    public WrapperPlayServerWindowConfirmation(int windowId, short actionId, boolean accepted) { super(PacketType.Play.Server.WINDOW_CONFIRMATION, windowId, actionId, accepted); }

    public int getWindowId() { return (int) fields[0]; }
    public short getActionId() { return (short) fields[1]; }
}
