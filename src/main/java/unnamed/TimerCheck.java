package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;

/**
 * Detects clients sending movement packets faster than the server is ticking (speed hack).
 * Uses a reservoir-style accumulator: systematically fast movement eventually flags,
 * but brief anomalies (network hiccups, micro-freezes) decay harmlessly.
 */
public final class TimerCheck {

    static void checkTimer(Player player, PlayerData data, long delta, int ping, double instability, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "timer")) return;

        boolean highLag = data.isLagging();

        // A gap over 200 ms or a bypass drains 20 from the reservoir, floored at zero.
        if (delta > 200 || data.bypass) {
            // Long gap or bypassed — release accumulator, decay violation
            data.addTimerAccumulator(-20.0f);
            if (data.timerAccumulator < 0) data.timerAccumulator = 0;
            data.decayViolation("Timer", 0.6);
            return;
        }

        // This is how much earlier than a 50 ms tick the packet came: a 30 ms delta gives 20.
        float excess = 50.0f - delta;

        // Example: ping 100, instability 2, not lagging gives 5 + 5 + 1 = 11.
        float threshold = (highLag ? 15.0f : 5.0f) + (float)(ping * 0.05) + (float)(instability * 0.5);

        if (excess > threshold && !highLag && ping < 250) {
            data.addTimerAccumulator(excess);
            // Each overflow adds 1.0 and refills the reservoir to 150, so about 100 ms more excess
            // overflows again.
            if (data.timerAccumulator > 250.0f) {
                data.increaseViolation("Timer", 1.0);
                if (data.getViolation("Timer") > 12.0) {
                    plugin.flag(player, "Timer", String.format(
                        "acc=%.1f delta=%dms ping=%d var=%.1f",
                        data.timerAccumulator, delta, ping, instability), null);
                    data.reduceViolation("Timer", 10.0);
                }
                data.timerAccumulator = 150.0f; // reservoir for sustained cheaters
            }
        } else {
            // Normal or slow packets drain 80% of |excess|: a 70 ms delta drains 16.
            data.addTimerAccumulator(-Math.abs(excess) * 0.8f);
            if (data.timerAccumulator < 0) data.timerAccumulator = 0;
            data.decayViolation("Timer", 0.6);
        }
    }
}
