// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): listener order, LOWEST first and MONITOR last, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
