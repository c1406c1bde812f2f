/*
 * Static wrappers around PacketEvents' load, init and terminate steps. Load and init return early
 * when already done, and every exception is caught so the plugin keeps running. Only a load
 * failure is logged.
 */
package unnamed;

import com.github.retrooper.packetevents.PacketEvents;

import org.bukkit.plugin.java.JavaPlugin;

public final class PacketEventsLifecycle {

    public static void loadPacketEvents(final JavaPlugin plugin) {
        try {
            if (PacketEvents.getAPI().isLoaded()) return;
            PacketEvents.getAPI().load();
        } catch (Exception e) {
            plugin.getLogger().warning("[AlphaAC] Failed to early-load PacketEvents: " + e.getMessage());
        }
    }

    public static void initPacketEvents() {
        try {
            if (PacketEvents.getAPI().isInitialized()) return;
            PacketEvents.getAPI().init();
        } catch (Exception e) {
        }
    }

    public static void terminatePacketEvents() {
        try {
            PacketEvents.getAPI().terminate();
        } catch (Exception e) {
        }
    }
}
