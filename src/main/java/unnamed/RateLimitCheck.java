/*
 * Throttles survival players' interactions, block breaks and block placements. Each of the three
 * handlers keeps the time of the player's previous action of that kind. Only when an action
 * arrives inside its cooldown is its time added to a capped burst history and a rate computed. A
 * rate above five per second adds to the shared PlayerData buffer "RateLimit". When that buffer
 * exceeds 5, the handler flags the player, lowers the buffer and cancels the event. Only
 * interactions decay the buffer when outside their cooldown.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Rate limiting for interactions, block breaks and block placements
 * with burst detection.
 */
public final class RateLimitCheck implements Check, Listener {

    private final Main plugin;

    // Last action times
    private final Map<UUID, Long> lastInteract = new HashMap<>();
    /**
     * Previous break time per UUID; like the other two maps, it is overwritten on every action
     * that passes the gates.
     */
    private final Map<UUID, Long> lastBreak = new HashMap<>();
    private final Map<UUID, Long> lastPlace = new HashMap<>();

    // Burst tracking
    private final Map<UUID, Deque<Long>> interactTimes = new HashMap<>();
    /**
     * Burst histories hold only actions that arrived inside the cooldown, so the rate measures how
     * dense the fast actions are.
     */
    private final Map<UUID, Deque<Long>> breakTimes = new HashMap<>();
    private final Map<UUID, Deque<Long>> placeTimes = new HashMap<>();

    /**
     * Minimum gap in milliseconds between interactions; a shorter gap counts as a fast action.
     */
    private static final long INTERACT_COOLDOWN_MS = 50;
    private static final long BREAK_COOLDOWN_MS = 100;
    private static final long PLACE_COOLDOWN_MS = 100;
    /**
     * Only the newest 20 fast-action times are kept per player and action type.
     */
    private static final int MAX_BURST_SAMPLES = 20;
    /**
     * Rates strictly above this value add to the buffer.
     */
    private static final double BURST_RATE_THRESHOLD = 5.0; // actions per second

    public RateLimitCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "AdvancedRateLimit";
    }

    @Override
    public String getCategory() {
        return "misc";
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.checksEnabled)
            return;
        if (!plugin.isCheckEnabled(getCategory(), "ratelimit"))
            return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // A player with no entry gets 0, so their first action is always outside the cooldown.
        long last = lastInteract.getOrDefault(uuid, 0L);

        // Example: two clicks 30 ms apart fall under 50 ms, so the second one is recorded in the
        // history.
        if (now - last < INTERACT_COOLDOWN_MS) {
            Deque<Long> history = interactTimes.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);
            while (history.size() > MAX_BURST_SAMPLES)
                history.removeFirst();

            // Returns 0 until at least three fast actions are stored, so short runs never reach
            // the buffer.
            double rate = calculateRate(history);
            if (rate > BURST_RATE_THRESHOLD) {
                PlayerData pd = plugin.getPlayerData(player);
                if (pd != null) {
                    // Starting from 0 with no decay in between, the third over-rate event reaches
                    // 6 and flags. After the reset to 2, two more events reach 6 again.
                    pd.addBuffer("RateLimit", 2.0);
                    if (pd.getBuffer("RateLimit") > 5.0) {
                        plugin.flag(player, "RateLimit",
                                String.format("interact-burst (rate=%.2f)", rate), event);
                        pd.setBuffer("RateLimit", 2.0);
                        // Only the event that triggers the flag is cancelled; earlier over-rate
                        // events go through.
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            PlayerData pd = plugin.getPlayerData(player);
            if (pd != null)
                pd.decreaseBuffer("RateLimit", 0.1);
        }
        // Recorded even when the event was cancelled, so the next gap is measured from this
        // attempt.
        lastInteract.put(uuid, now);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.checksEnabled)
            return;
        if (!plugin.isCheckEnabled(getCategory(), "ratelimit"))
            return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastBreak.getOrDefault(uuid, 0L);

        // Same flow as interactions, but a slow break does not decay the buffer.
        if (now - last < BREAK_COOLDOWN_MS) {
            Deque<Long> history = breakTimes.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);
            while (history.size() > MAX_BURST_SAMPLES)
                history.removeFirst();

            double rate = calculateRate(history);
            if (rate > BURST_RATE_THRESHOLD) {
                PlayerData pd = plugin.getPlayerData(player);
                if (pd != null) {
                    pd.addBuffer("RateLimit", 2.0);
                    if (pd.getBuffer("RateLimit") > 5.0) {
                        plugin.flag(player, "RateLimit",
                                String.format("break-burst (rate=%.2f)", rate), event);
                        pd.setBuffer("RateLimit", 2.0);
                        event.setCancelled(true);
                    }
                }
            }
        }
        // Updated on every break that passes the gates.
        lastBreak.put(uuid, now);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.checksEnabled)
            return;
        if (!plugin.isCheckEnabled(getCategory(), "ratelimit"))
            return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastPlace.getOrDefault(uuid, 0L);

        // Same flow as breaks, with its own history and the 100 ms cooldown.
        if (now - last < PLACE_COOLDOWN_MS) {
            Deque<Long> history = placeTimes.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);
            while (history.size() > MAX_BURST_SAMPLES)
                history.removeFirst();

            double rate = calculateRate(history);
            if (rate > BURST_RATE_THRESHOLD) {
                PlayerData pd = plugin.getPlayerData(player);
                if (pd != null) {
                    pd.addBuffer("RateLimit", 2.0);
                    if (pd.getBuffer("RateLimit") > 5.0) {
                        plugin.flag(player, "RateLimit",
                                String.format("place-burst (rate=%.2f)", rate), event);
                        pd.setBuffer("RateLimit", 2.0);
                        event.setCancelled(true);
                    }
                }
            }
        }
        // Updated on every placement that passes the gates.
        lastPlace.put(uuid, now);
    }

    /**
     * Divides the number of stored times by the span from oldest to newest, in seconds. Example:
     * three times at 0, 40 and 80 ms give 3 / 0.08 = 37.5.
     */
    private static double calculateRate(Deque<Long> history) {
        if (history.size() < 3)
            return 0.0;

        List<Long> times = new ArrayList<>(history);
        long duration = times.get(times.size() - 1) - times.get(0);
        // All stored times in the same millisecond would otherwise divide by zero.
        if (duration == 0)
            return 0.0;

        return (double) times.size() / (duration / 1000.0); // actions per second
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        // Event-based
    }

    /**
     * Clears all six per-UUID maps for this player.
     */
    private void removePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        lastInteract.remove(uuid);
        lastBreak.remove(uuid);
        lastPlace.remove(uuid);
        interactTimes.remove(uuid);
        breakTimes.remove(uuid);
        placeTimes.remove(uuid);
    }
}
