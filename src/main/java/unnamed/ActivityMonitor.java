package unnamed;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps, per player, when each kind of client activity was last seen (fed from the packet listener).
 */
public final class ActivityMonitor {

    public enum ActivityType { POSITION, POSITION_LOOK, ANIMATION, INTERACT, BLOCK_PLACE }

    private final Map<UUID, Map<ActivityType, Long>> lastSeen = new ConcurrentHashMap<>();

    public final void record(Player player, ActivityType type, long time) {
        Map<ActivityType, Long> times = lastSeen.computeIfAbsent(player.getUniqueId(), k -> new EnumMap<>(ActivityType.class));
        synchronized (times) {
            times.put(type, time);
        }
    }
}
