// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): what a PLAYER_DIGGING packet reports, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction { START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM_STACK, DROP_ITEM, RELEASE_USE_ITEM }
