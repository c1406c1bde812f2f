// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): the protocol version a client speaks (the stand-in client speaks one), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion { V_1_21 }
