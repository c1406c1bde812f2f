// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): receiver of incoming and outgoing packets, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
