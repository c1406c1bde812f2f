// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a packet: its type and its fields, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;
    // the fields in the order each wrapper class documents; a wrapper read from an event shares them with the
    // event's packet, so its setters rewrite the packet that goes on
    protected final Object[] fields;

    public PacketWrapper(PacketTypeCommon packetType, Object... fields) {
        this.packetType = packetType;
        this.fields = fields;
    }

    public PacketWrapper(ProtocolPacketEvent event) { this(event.getPacketType(), event.getLastUsedWrapper().fields); }

    public PacketTypeCommon getPacketType() { return packetType; }
}
