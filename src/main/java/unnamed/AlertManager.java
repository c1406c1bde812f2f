package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alert gate: lets a check's alert for one player through at most once per cooldown, so a check
 * that keeps crossing its threshold does not repeat the same alert every few events.
 */
public final class AlertManager {

    private static final long ALERT_COOLDOWN_MS = 3000L;

    // Keyed by the player's data object, which Main drops on quit
    private final Map<PlayerData, Map<String, Long>> lastAlerts = Collections.synchronizedMap(new WeakHashMap<>());

    public boolean shouldAlert(PlayerData data, String check) {
        final long now = System.currentTimeMillis();
        final Map<String, Long> times = lastAlerts.computeIfAbsent(data, k -> new HashMap<>());
        synchronized (times) {
            final Long last = times.get(check.toLowerCase());
            if (last != null && now - last < ALERT_COOLDOWN_MS) return false;
            times.put(check.toLowerCase(), now);
            return true;
        }
    }
}
