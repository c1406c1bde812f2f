// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a plugin channel message to the client (fields: channelName, data), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPluginMessage extends PacketWrapper<WrapperPlayServerPluginMessage> {
    public WrapperPlayServerPluginMessage(PacketSendEvent event) { super(event); }

    public WrapperPlayServerPluginMessage(String channelName, byte[] data) { super(PacketType.Play.Server.PLUGIN_MESSAGE, channelName, data); }

    public String getChannelName() { return (String) fields[0]; }
    public byte[] getData() { return (byte[]) fields[1]; }
    public void setData(byte[] data) { fields[1] = data; }
}
