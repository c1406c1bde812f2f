// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): an immutable vector of three doubles, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.util;

public class Vector3d {
    private final double x, y, z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
