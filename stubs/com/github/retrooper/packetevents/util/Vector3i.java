// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an immutable vector of three ints (a block position), for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.util;

public class Vector3i {
    private final int x, y, z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
