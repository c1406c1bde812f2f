// Stand-in for the Bukkit server API (org.bukkit): an event a handler can cancel, for building and running the plug-in without a Minecraft server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
