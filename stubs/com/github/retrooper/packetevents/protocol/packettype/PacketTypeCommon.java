// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): common type of every packet type constant, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
