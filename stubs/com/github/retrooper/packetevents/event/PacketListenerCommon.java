// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): a registered listener with its priority, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    PacketListenerPriority priority = PacketListenerPriority.NORMAL;
    PacketListener listener;

    public PacketListenerPriority getPriority() { return priority; }
}
