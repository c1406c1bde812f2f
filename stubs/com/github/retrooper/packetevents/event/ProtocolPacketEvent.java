// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a packet on its way, with its player, user, type and cancel flag, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {
    private final Object player;
    private final User user;
    private final PacketWrapper<?> packet;
    private volatile boolean cancelled;

    protected ProtocolPacketEvent(Object player, User user, PacketWrapper<?> packet) {
        this.player = player;
        this.user = user;
        this.packet = packet;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }
    public User getUser() { return user; }
    public PacketTypeCommon getPacketType() { return packet.getPacketType(); }
    // the packet itself; wrappers built from this event read and write its fields
    public PacketWrapper<?> getLastUsedWrapper() { return packet; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
