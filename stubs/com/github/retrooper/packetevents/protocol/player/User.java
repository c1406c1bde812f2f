// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): the connection of one player, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.protocol.player;

public class User {
    private final ClientVersion clientVersion;

    public User(ClientVersion clientVersion) { this.clientVersion = clientVersion; }

    public ClientVersion getClientVersion() { return clientVersion; }
}
