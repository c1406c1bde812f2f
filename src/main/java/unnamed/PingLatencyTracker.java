/*
 * Measures each player's round-trip time. About once a second, an async timer sends a ping packet
 * with a random id to each online player who has PlayerData, remembering that id and the send
 * time. handlePong accepts a pong only if its id equals the pending one; it then stores the
 * elapsed milliseconds in PlayerData.latency and clears both entries. Only one ping per player is
 * pending at a time, so a new ping overwrites the old id and a late reply to an older ping is
 * ignored.
 */
package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PingLatencyTracker {

    public final Main plugin;
    // Stores ping IDs and send times to calculate RTT (Round Trip Time)
    public final ConcurrentHashMap<Player, Integer> pendingPings = new ConcurrentHashMap<>();
    /**
     * Wall-clock send time in milliseconds, paired with the id in pendingPings.
     */
    public final ConcurrentHashMap<Player, Long> pingSentTimes = new ConcurrentHashMap<>();

    public PingLatencyTracker(Main plugin) {
        this.plugin = plugin;

        // Task to send pings every second
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Runs off the main thread with a 20-tick delay and period, which is why both maps are
            // concurrent.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getPlayerData(player) == null)
                    continue;

                // Id in the range from 0 up to, but not including, Integer.MAX_VALUE, so it is
                // never negative.
                int id = (int) (Math.random() * Integer.MAX_VALUE);
                pendingPings.put(player, id);
                pingSentTimes.put(player, System.currentTimeMillis());

                WrapperPlayServerPing pingPacket = new WrapperPlayServerPing(id);
                PacketEvents.getAPI().getPlayerManager().sendPacket(player, pingPacket);
            }
        }, 20L, 20L);
    }

    /**
     * Same steps as the timer body, for one player.
     */
    private void sendPing(Player player) {
        if (plugin.getPlayerData(player) == null)
            return;

        int id = (int) (Math.random() * Integer.MAX_VALUE);
        pendingPings.put(player, id);
        pingSentTimes.put(player, System.currentTimeMillis());

        WrapperPlayServerPing pingPacket = new WrapperPlayServerPing(id);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, pingPacket);
    }

    private void handlePong(Player player, PacketReceiveEvent event) {
        if (event.getPacketType() == PacketType.Play.Client.PONG) {
            WrapperPlayClientPong packet = new WrapperPlayClientPong(event);
            int id = packet.getId();

            Integer expectedId = pendingPings.get(player);
            // The null check must come first, because comparing the boxed Integer with an int
            // unboxes it. A mismatched id is ignored, and the pending entries stay in place.
            if (expectedId != null && expectedId == id) {
                long sent = pingSentTimes.getOrDefault(player, 0L);
                long latency = System.currentTimeMillis() - sent;

                // Update PlayerData latency
                PlayerData data = plugin.getPlayerData(player);
                if (data != null) {
                    // Elapsed milliseconds narrowed to int; a pong for a player with no PlayerData
                    // still clears the pending entries below.
                    data.latency = (int) latency;
                }

                pendingPings.remove(player);
                pingSentTimes.remove(player);
            }
        }
    }
}
