/*
 * Scores a player's combat behaviour on a Bukkit server from per-player histories kept in
 * PlayerData. Each check turns a history into a statistic, such as mean and spread of intervals,
 * low outliers, counts of intervals grouped into 10 ms buckets, or skewness and kurtosis of yaw
 * deltas. It then raises a named buffer, and only once that buffer passes a threshold does
 * plugin.flag report the player, after which the buffer is reduced. The Killaura statistics path
 * compares the player with other online players through collectPeerStats and limits alerts through
 * tryAlertWithCooldown. shouldRunCheck gates checks by trust, exemption, hitbox neglect and TPS,
 * and the helpers build hitboxes and sample paths.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class CombatChecks2 implements Listener {
    private final Main plugin;
    private final CheckRegistry2 checkRegistry;
    private final Alerts alerts;

    private static final long BURST_WINDOW_MS = 500L;
    private static final double ANGLE_THRESHOLD = 0.18;
    private static final double MID_THRESHOLD = 0.14;
    private static final double HIGH_THRESHOLD = 0.2;
    private static final double LOW_THRESHOLD = 0.12;

    /**
     * Needs at least six intervals. The copy fixes the values so the band tests and the outlier
     * pass read the same list even if the deque changes. The consistent band is tried first and
     * the tighter robotic band second, so the robotic band only matters when the first fails, for
     * example during the alert cooldown or for means between 30 and 40 ms.
     */
    private void checkAutoBlockIntervals(Player player, PlayerData data, EntityDamageByEntityEvent event, int ping) {
        ArrayDeque<Long> hist = data.autoBlockIntervals;
        if (hist.size() < 6) return;

        List<Long> snapshot = new ArrayList<>(hist);
        double mean = mean(snapshot);
        double sd = standardDeviation(snapshot);
        // Spread relative to the mean as a percentage, for example mean 100 ms with sd 10 ms gives
        // cv 10%.
        double coefficientOfVariation = (sd / mean) * 100.0;

        long currentTime = System.currentTimeMillis();
        // lastAutoBlockAlert is also read and written by checkAutoBlockOutliers, so any AutoBlock
        // alert starts a 2000 ms quiet period for all three patterns.
        long timeSinceLastAlert = currentTime - data.lastAutoBlockAlert;

        // The cooldown is part of this condition, so a consistent sample inside the cooldown falls
        // through to the robotic test or to decay instead of growing the buffer here.
        if (sd < 12.0 && mean > 40.0 && mean < 250.0 && coefficientOfVariation < 25.0 && !data.exempt && timeSinceLastAlert > 2000L) {
            data.addBuffer("AutoBlock", 1.8);
            if (data.getBuffer("AutoBlock") >= 9) {
                plugin.flag(player, "AutoBlock",
                        String.format("consistent-pattern (avg=%.1fms std=%.1fms cv=%.1f%% ping=%dms)", mean, sd, coefficientOfVariation, ping), event);
                data.reduceBuffer("AutoBlock", 4.0);
                data.lastAutoBlockAlert = currentTime;
            }
        } else if (sd < 8.0 && mean > 30.0 && mean < 100.0 && !data.exempt) {
            data.addBuffer("AutoBlock", 2.0);
            if (data.getBuffer("AutoBlock") >= 10 && timeSinceLastAlert > 2000L) {
                plugin.flag(player, "AutoBlock",
                        String.format("robotic-pattern (avg=%.1fms std=%.1fms ping=%dms)", mean, sd, ping), event);
                data.reduceBuffer("AutoBlock", 5.0);
                data.lastAutoBlockAlert = currentTime;
            }
        } else {
            // Samples outside both bands lower the shared buffer, so isolated regular bursts fade
            // out instead of adding up.
            data.decayBuffer("AutoBlock", 0.2);
        }

        // Runs after whichever branch was taken, on the same snapshot.
        checkAutoBlockOutliers(player, data, event, snapshot, ping);
    }

    /**
     * Needs eight intervals and at least three low outliers. Only a group of very short intervals
     * (mean under 60 ms, sd under 10 ms) adds to the buffer, and flagging waits for 8.5 and the
     * shared 2000 ms cooldown.
     */
    private void checkAutoBlockOutliers(Player player, PlayerData data, EntityDamageByEntityEvent event, List<Long> intervals, int ping) {
        if (intervals.size() < 8) return;

        List<Double> outlierIntervals = selectLowOutliers(intervals);
        if (outlierIntervals.size() < 3) return;

        double outlierMean = mean(outlierIntervals);
        double outlierStdDev = standardDeviation(outlierIntervals);

        if (outlierMean < 60.0 && outlierStdDev < 10.0 && !data.exempt) {
            data.addBuffer("AutoBlock", 1.2);
            long now = System.currentTimeMillis();
            if (data.getBuffer("AutoBlock") >= 8.5 && now - data.lastAutoBlockAlert > 2000L) {
                plugin.flag(player, "AutoBlock",
                        String.format("outlier-pattern (outlier_avg=%.1fms outlier_sd=%.1fms ping=%dms)", outlierMean, outlierStdDev, ping), event);
                data.reduceBuffer("AutoBlock", 4.0);
                data.lastAutoBlockAlert = now;
            }
        }
    }

    /**
     * SUPPORTING: Select low outliers
     */
    private static List<Double> selectLowOutliers(List<Long> intervals) {
        // Quartiles are read straight from sorted positions with integer division and no
        // interpolation. For example, sorted [20,90,100,105,110,115,120,125] gives q1Index 2,
        // q3Index 6, q1 100, q3 120, IQR 20 and a lower bound of 70, so only 20 is returned. Fewer
        // than four values give an empty list.
        if (intervals.size() < 4) return new ArrayList<>();

        List<Long> sorted = new ArrayList<>(intervals);
        // A null comparator sorts the Long values in natural ascending order.
        sorted.sort(null);

        int q1Index = sorted.size() / 4;
        int q3Index = sorted.size() * 3 / 4;

        double q1 = sorted.get(q1Index);
        double q3 = sorted.get(q3Index);
        double iqr = q3 - q1;
        double lowerBound = q1 - 1.5 * iqr;

        List<Double> outliers = new ArrayList<>();
        // Walks the unsorted input, so outliers keep their recorded order.
        for (Long interval : intervals) {
            if (interval < lowerBound) {
                outliers.add((double) interval);
            }
        }

        return outliers;
    }

    /**
     * Packet Violations - Duplicates, out-of-order, frequency
     */
    private void checkBadPackets(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // The timestamp is recorded before the counters and packetTimes are read, so this hit is
        // counted in the tests below.
        long currentTime = System.currentTimeMillis();
        data.recordPacket(currentTime);

        // Check for duplicate packets
        int duplicates = data.duplicatePackets;
        // Duplicates are ignored while in combat, but out-of-order packets below are not. All
        // three tests share the BadPackets buffer, so different patterns add together.
        if (duplicates >= 10 && !data.exempt && !data.isInCombat()) {
            data.addBuffer("BadPackets", 2.0);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(player, "BadPackets",
                        String.format("duplicate-packets (count=%d)", duplicates), event);
                data.reduceBuffer("BadPackets", 3.0);
                // Clearing the violation counters after a flag means the same counts cannot flag
                // again on the next hit.
                data.resetPacketViolations();
            }
        }

        // Check for out-of-order packets
        int outOfOrder = data.outOfOrderPackets;
        if (outOfOrder >= 5 && !data.exempt) {
            data.addBuffer("BadPackets", 2.5);
            if (data.getBuffer("BadPackets") >= 8.0) {
                plugin.flag(player, "BadPackets",
                        String.format("out-of-order-packets (count=%d)", outOfOrder), event);
                data.reduceBuffer("BadPackets", 3.0);
                data.resetPacketViolations();
            }
        }

        // Check for suspicious packet frequency
        Queue<Long> history = data.packetTimes;
        if (history.size() >= 20) {
            List<Long> snapshot = new ArrayList<>(history);
            // Only the first and last timestamps are used. For example, 20 timestamps spanning 150
            // ms give 150 / 19 ≈ 7.9 ms, below the 10 ms limit.
            long timeSpan = snapshot.get(snapshot.size() - 1) - snapshot.get(0);
            double avgInterval = (double) timeSpan / (snapshot.size() - 1);

            if (avgInterval < 10.0 && !data.exempt && !data.isInCombat()) {
                data.addBuffer("BadPackets", 1.5);
                if (data.getBuffer("BadPackets") >= 9.0) {
                    plugin.flag(player, "BadPackets",
                            String.format("high-frequency (avg=%.1fms)", avgInterval), event);
                    data.reduceBuffer("BadPackets", 4.0);
                }
            }
        }
    }

    /**
     * Game Timer / Packet Rate Analysis
     */
    private void checkTimer(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Check for perfect packet timing (timer hack)
        long currentTime = System.currentTimeMillis();

        // A lastPacketTime of zero means no earlier packet, so the first call records no interval.
        if (data.lastPacketTime > 0) {
            long timeSinceLastPacket = currentTime - data.lastPacketTime;
            data.recordPacketInterval(timeSinceLastPacket);
        }

        double stdDev = data.timerConsistency;
        // Zero consistency is excluded by the lower bound, so only a small positive spread counts
        // as perfect timing.
        if (stdDev < 0.05 && stdDev > 0 && !data.exempt && !data.isInCombat()) {
            data.addBuffer("Timer", 2.0);

            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(player, "Timer",
                        String.format("perfect-timer (consistency=%.4f)", stdDev), event);
                data.reduceBuffer("Timer", 3.0);
            }
        }

        // Count of perfectly timed packets
        int timerCount = data.perfectTimerCount;

        // Unlike the consistency test, the count test also runs during combat.
        if (timerCount >= 5 && !data.exempt) {
            data.addBuffer("Timer", 2.5);

            if (data.getBuffer("Timer") >= 8.0) {
                plugin.flag(player, "Timer",
                        String.format("perfect-timer-count (count=%d)", timerCount), event);
                data.reduceBuffer("Timer", 3.0);
            }
        }

        // Duration Pattern Analysis
        Queue<Long> history = data.packetIntervals;
        if (history.size() >= 10) {
            List<Long> snapshot = new ArrayList<>(history);

            Map<Long, Integer> durationMap = new HashMap<>();
            for (Long duration : snapshot) {
                // Round durations into 10ms buckets to catch quantization
                long rounded = (duration / 10) * 10;
                durationMap.put(rounded, durationMap.getOrDefault(rounded, 0) + 1);
            }

            // HashMap order is unspecified. The break stops after the first bucket holding six or
            // more durations, so at most 1.5 is added per call, and the reported bucket may be any
            // qualifying one.
            for (var entry : durationMap.entrySet()) {
                if (entry.getValue() >= 6 && !data.exempt) {
                    data.addBuffer("Timer", 1.5);

                    if (data.getBuffer("Timer") >= 9.0) {
                        plugin.flag(player, "Timer",
                                String.format("fixed-timer-pattern (value=%dms count=%d)",
                                        entry.getKey(), entry.getValue()), event);
                        data.reduceBuffer("Timer", 4.0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Killaura Behavioral Analysis
     */
    private void checkKillauraBehavior(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        // Both the aim history and the combat history must hold twenty entries before any scoring.
        List<?> pitchYawHist = data.getPitchYawHistory();
        List<?> combatHist = data.getCombatHistory();

        // Require enough combat history
        if (pitchYawHist.size() < 20 || combatHist.size() < 20) {
            return;
        }

        // HUMANIZED MOUSE MOVEMENT ANALYSIS
        List<Float> yawDeltas = data.yawDeltas;
        List<Float> pitchDeltas = data.pitchDeltas;

        if (yawDeltas.size() >= 5 && pitchDeltas.size() >= 5) {
            // The first entry of each delta list is passed on as the mouse delta.
            float lastYaw = yawDeltas.get(0);
            float lastPitch = pitchDeltas.get(0);

            // Use yaw/pitch as proxy for mouse deltas
            double mouseDX = lastYaw;
            double mouseDY = lastPitch;

            data.recordMouseDelta(mouseDX, mouseDY);
        }

        double humanScore = data.humanScore;
        // Needs a human score below 0.1 and trust below 0.4. For example, with trust 0.2 and no
        // bonus the confidence is 1.9 + 0.8 = 2.7, which takes the 900 ms cooldown, while trust 0
        // gives 2.9 and the 400 ms one.
        if (humanScore < 0.1 && !data.exempt && !data.isInCombat()) {
            double trust = data.trustLevel;
            if (trust < 0.4) { // Require low trust level
                data.addBuffer("Killaura", 1.5);
                data.addEvidence("combat-behavior-human-low", 1.2, System.currentTimeMillis());

                if (data.getBuffer("Killaura") >= 8.0) {
                    long now = System.currentTimeMillis();
                    double confidence = 1.9 + data.getConfidenceBonus() + (1.0 - trust);
                    if (tryAlertWithCooldown(data, "KillauraBehaviorHuman", confidence, now)) {
                        plugin.flag(player, "Killaura",
                                String.format("behavioral-analysis (human=%.2f trust=%.2f jitter=%d smooth=%d conf=%.2f)",
                                        humanScore, trust, data.jitterCount, data.smoothCount, confidence), event);
                        data.markDetection("killaura-behavior-human");
                        data.reduceBuffer("Killaura", 3.0);
                    }
                }
            }
        }

        // Statistical Anomaly Detection - Comparative across players, only on strong flat-distribution evidence
        if (yawDeltas.size() >= 10) {
            // Both moments come from the same ten or more yaw deltas that collectPeerStats reads
            // for the peers.
            double skewness = skewness(yawDeltas);
            double kurtosis = kurtosis(yawDeltas);
            Sample peers = collectPeerStats(player);
            if (peers != null) {
                // The player must be flat both in absolute terms and against the peers. A null
                // peer sample, meaning fewer than six usable peers, skips the whole test.
                boolean flatByAbs = Math.abs(skewness) < 0.1 && Math.abs(kurtosis) < 0.1;
                boolean flatByPeers = isFlatPeerMatch(skewness, kurtosis, peers);
                if (flatByAbs && flatByPeers && !data.exempt && !data.isInCombat()) {
                    data.addBuffer("Killaura", 1.0);
                    data.addEvidence("combat-behavior-flat-peer", 1.4, System.currentTimeMillis());
                    if (data.getBuffer("Killaura") >= 9.0) {
                        long now = System.currentTimeMillis();
                        double confidence = 2.1 + data.getConfidenceBonus() + (1.0 - data.trustLevel);
                        if (tryAlertWithCooldown(data, "KillauraBehaviorStats", confidence, now)) {
                            plugin.flag(player, "Killaura",
                                    String.format("behavioral-analysis-stats (skew=%.3f kurt=%.3f peerN=%d zS=%.2f zK=%.2f conf=%.2f)",
                                            skewness, kurtosis, peers.count,
                                            zScore(Math.abs(skewness), peers.minX, peers.minY),
                                            zScore(Math.abs(kurtosis), peers.maxX, peers.maxY),
                                            confidence), event);
                            data.markDetection("killaura-behavior-stats");
                            data.reduceBuffer("Killaura", 4.0);
                        }
                    }
                }
            }
        }
    }

    /**
     * passesAlertGate is asked first, and the last-alert time is written only when both gates
     * pass, so a refused alert never restarts the cooldown. For example, with confidence 3.0 an
     * alert 500 ms after the last one passes, but with confidence 2.0 it needs 900 ms.
     */
    private static boolean tryAlertWithCooldown(PlayerData data, String checkName, double confidence, long nowMs) {
        if (!data.passesAlertGate(checkName, nowMs, confidence, "combat")) return false;
        long last = data.getLastAlertTime(checkName);
        long cooldown = confidence >= 2.8 ? 400L : 900L;
        if (nowMs - last < cooldown) return false;
        data.setLastAlertTime(checkName, nowMs);
        return true;
    }

    /**
     * Population skewness, the mean cubed z-value. It returns 0 for fewer than three values or a
     * constant list, so those never look lopsided.
     */
    private static double skewness(List<Float> values) {
        if (values.size() < 3) return 0.0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        double variance = values.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        if (stdDev == 0.0) return 0.0;
        return values.stream().mapToDouble(v -> Math.pow((v - mean) / stdDev, 3)).average().orElse(0.0);
    }

    /**
     * Excess kurtosis, the fourth standardized moment minus 3, which is 0 for a normal
     * distribution and negative for flatter ones. It returns 0 below four values or when all
     * values are equal.
     */
    private static double kurtosis(List<Float> values) {
        if (values.size() < 4) return 0.0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        double variance = values.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0.0);
        double stdDev = Math.sqrt(variance);
        if (stdDev == 0.0) return 0.0;
        return values.stream().mapToDouble(v -> Math.pow((v - mean) / stdDev, 4)).average().orElse(0.0) - 3.0;
    }

    /**
     * Sums movement modifiers into one weight with a readable description. For example, Levitation
     * at amplifier 1 adds 0.1, and a speed of 0.5 adds min(0.2, 0.15) = 0.15, while any speed of
     * about 0.67 or more adds the 0.2 cap.
     */
    static final class MovementState {
        double weight = 0; // composite weight from modifiers
        private String description = "";
        private MovementState() {}
        static MovementState fromPlayer(Player player) {
            MovementState s = new MovementState();
            PotionEffect lev = player.getPotionEffect(PotionEffectType.LEVITATION);
            // The amplifier is zero-based, so one is added for both the weight and the label.
            if (lev != null) { s.weight += 0.05 * (lev.getAmplifier() + 1); s.description += "Levitation+" + (lev.getAmplifier() + 1) + " "; }
            if (player.getPotionEffect(PotionEffectType.SLOW_FALLING) != null) { s.weight += 0.1; s.description += "SlowFalling "; }
            if (player.isGliding()) { s.weight += 0.3; s.description += "Elytra "; }
            if (player.isRiptiding()) { s.weight += 0.5; s.description += "Riptide "; }
            if (player.getVelocity().length() > 0.3) { s.weight += Math.min(0.2, player.getVelocity().length() * 0.3); s.description += "Velocity "; }
            return s;
        }
    }

    // ================= Peer Comparative Threshold Learning =================
    static final class Sample {
        final double minX, minY, maxX, maxY;
        final int count;
        Sample(double minX, double minY, double maxX, double maxY, int count) { this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY; this.count = count; }
    }

    /**
     * Collects |skew| and |kurtosis| for every other online player who is tracked, not exempt, not
     * in combat and has ten or more yaw deltas. Values that are not finite are dropped as a pair,
     * so both lists stay the same length.
     */
    private Sample collectPeerStats(Player exclude) {
        List<Double> skews = new ArrayList<>();
        List<Double> kurts = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p == null || p.equals(exclude)) continue;
            PlayerData pd = plugin.getPlayerData(p);
            if (pd == null || pd.exempt || pd.isInCombat()) continue;
            List<Float> yawDeltas = pd.yawDeltas;
            if (yawDeltas == null || yawDeltas.size() < 10) continue;
            double sk = Math.abs(skewness(yawDeltas));
            double ku = Math.abs(kurtosis(yawDeltas));
            if (Double.isFinite(sk) && Double.isFinite(ku)) { skews.add(sk); kurts.add(ku); }
        }
        // Fewer than six peers returns null, which turns the comparison off.
        if (skews.size() < 6) return null; // need minimum peers
        double minX = skews.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double minY = kurts.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double sdX = standardDeviation3(skews);
        double sdY = standardDeviation3(kurts);
        // This argument order stores the skew mean, skew sd, kurtosis mean and kurtosis sd in
        // minX, minY, maxX and maxY.
        return new Sample(minX, sdX, minY, sdY, skews.size());
    }

    private static boolean isFlatPeerMatch(double skewness, double kurtosis, Sample peers) {
        double absX = Math.abs(skewness);
        double absY = Math.abs(kurtosis);
        // If either peer mean is below 0.05, the peers are already flat and the method returns
        // false before computing any z-score.
        if (peers.minX < 0.05 || peers.maxX < 0.05) return false;
        // For example, a peer |skew| mean of 0.6 with sd 0.2 and a player value of 0.05 gives (0.6
        // − 0.05) / 0.2 = 2.75, which passes 1.5.
        double zX = zScore(absX, peers.minX, peers.minY);
        double zY = zScore(absY, peers.maxX, peers.maxY);
        // Require flatness in both metrics relative to peers (z > 1.5 means well below the peer mean)
        return zX > 1.5 && zY > 1.5;
    }

    /**
     * The sign is reversed so that values below the mean score positive. The sd is floored at 0.01
     * to avoid dividing by zero, so identical peers give large but finite scores.
     */
    private static double zScore(double value, double mean, double sd) {
        double denom = Math.max(0.01, sd);
        return (mean - value) / denom;
    }

    /**
     * Population standard deviation of doubles, returning 0 for an empty list.
     */
    private static double standardDeviation3(List<Double> vals) {
        if (vals.isEmpty()) return 0.0;
        double avg = vals.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double var = vals.stream().mapToDouble(v -> Math.pow(v - avg, 2)).average().orElse(0.0);
        return Math.sqrt(var);
    }

    /**
     * Check if check should run based on trust and TPS
     */
    public final boolean shouldRunCheck(PlayerData data, String checkName) {
        double trustLevel = data.trustLevel;
        int trackedTicks = data.getTrackedTicks();
        data.isInCombat();
        boolean exempt = data.exempt;

        // Very high trust (0.85+): skip
        if (trustLevel > 0.85) {
            return false;
        }

        // High trust + exempt: skip
        if (trustLevel > 0.45 && exempt) {
            return false;
        }

        if (checkName.equals("AimAssist")) {
            // Gate aim assist if combat continuity is weak over a long tracking window
            if (data.combatContinuity < 0.65 && data.getTrackedTicks() > 140) return false;
            if (data.getHitboxNeglect() > 60) return false; // too much hitbox neglect
        }

        if (checkName.equals("KillAura")) {
            if (data.getHitboxNeglect() > 45 && trackedTicks > 110) return false;
            // Require good TPS for KillAura checks
            if (plugin.tpsMonitor.tps < 16.5) return false;
        }

        // Require good TPS for Simulation checks
        if (checkName.equals("Simulation")) {
            // Simulation needs higher TPS than KillAura (17.5 against 16.5).
            if (plugin.tpsMonitor.tps < 17.5) return false;
            if (data.anticipation.score > 0.35 && data.exempt) return false;
        }

        return true;
    }

    /**
     * Detects hits that land at a constant relative height on the target
     */
    private void checkAimLockHeight(Player player, PlayerData data, Entity target) {
        player.getEyeLocation();
        Location targetLoc = target.getLocation();

        double targetHeight = target.getHeight();
        if (targetHeight <= 0) return;

        double dy = (targetLoc.getY() + targetHeight * 0.5) - targetLoc.getY();
        double rel = dy / targetHeight;
        // The queue itself is the lock, so the add, the trim and both statistics run as one step
        // against other code locking it.
        synchronized (data.hitHeights) {
            data.hitHeights.add(rel);
            if (data.hitHeights.size() > 25) data.hitHeights.poll();
            if (data.hitHeights.size() >= 18) {
                double mean = data.hitHeights.stream().mapToDouble(d -> d).average().orElse(0.5);
                double variance = data.hitHeights.stream().mapToDouble(d -> Math.pow(d - mean, 2)).average().orElse(0.0);
                if (variance < 0.00008 && data.hitCount > 20) {
                    data.addBuffer("AimLockHeight", 2.0);
                    if (data.getBuffer("AimLockHeight") > 12.0) {
                        plugin.flag(player, "AimAssist", String.format("locked-hit-height (var=%.7f avg=%.3f)", variance, mean), null);
                        data.reduceBuffer("AimLockHeight", 6.0);
                    }
                } else {
                    data.decayBuffer("AimLockHeight", 0.5);
                }
            }
        }
    }

    /**
     * Marks whether the line of sight to the target passes a recently changed block
     */
    private static void checkLineOfSight(Player player, PlayerData data, Location targetLoc) {
        long now = System.currentTimeMillis();
        data.recentBlockChanges.entrySet().removeIf(e -> now - e.getValue() > 2000L);

        Location eye = player.getEyeLocation();
        Vector direction = targetLoc.toVector().subtract(eye.toVector()).normalize();
        double distance = eye.distance(targetLoc);

        // About two samples per block of distance, both ends included. For example, 3.2 blocks
        // gives 7 steps of roughly 0.46 blocks each.
        int samples = (int) Math.ceil(distance * 2);
        for (int i = 0; i <= samples; i++) {
            double delta = distance * ((double) i / samples);
            Location sample = eye.clone().add(direction.clone().multiply(delta));
            // The key is the block coordinates joined by commas, and it must match the keys stored
            // in recentBlockChanges.
            String key = sample.getBlockX() + "," + sample.getBlockY() + "," + sample.getBlockZ();
            if (data.recentBlockChanges.containsKey(key)) {
                data.lineOfSightBlocked = true;
                return;
            }
        }
        data.lineOfSightBlocked = false;
    }

    // ==================== HELPER METHODS ====================

    /**
     * Interpolate path between locations
     */
    private static List<Location> interpolatePath(Location start, Location end, int steps) {
        // Returns steps + 1 points including both ends. For example, steps 4 gives t = 0, 0.25,
        // 0.5, 0.75 and 1. Every point keeps the start's yaw and pitch.
        List<Location> path = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = start.getX() + (end.getX() - start.getX()) * t;
            double y = start.getY() + (end.getY() - start.getY()) * t;
            double z = start.getZ() + (end.getZ() - start.getZ()) * t;
            path.add(new Location(start.getWorld(), x, y, z, start.getYaw(), start.getPitch()));
        }
        return path;
    }

    /**
     * Create hitbox for an entity
     */
    private static BoundingBox createHitbox(Entity entity, Location loc, String version) {
        // Players always get a 0.6 by 1.8 box whatever the version. Other entities take their
        // current box size. The box is centred on loc in x and z and rests on loc's y.
        double width, height;
        if (entity instanceof Player) {
            if (version != null && (version.startsWith("1.8") || version.equals("1.7"))) {
                width = 0.6;
                height = 1.8;
            } else {
                width = 0.6;
                height = 1.8;
            }
        } else {
            BoundingBox box = entity.getBoundingBox();
            width = box.getWidthX();
            height = box.getHeight();
        }
        return new BoundingBox(
                loc.getX() - width / 2, loc.getY(), loc.getZ() - width / 2,
                loc.getX() + width / 2, loc.getY() + height, loc.getZ() + width / 2
        );
    }

    /**
     * Create hitbox sized by entity type and age
     */
    private static BoundingBox createSizedHitbox(Entity entity, Location loc) {
        BoundingBox base = entity.getBoundingBox();
        double width = base.getWidthX();
        double height = base.getHeight();

        // The size checks run in order and later matches overwrite earlier ones. A baby halves
        // both sides, and a slime of size 2 gets 1.2 by 1.2.
        if (entity instanceof Ageable ag) {
            if (!ag.isAdult()) {
                width *= 0.5;
                height *= 0.5;
            }
        }

        // Slime hitbox scales with size
        if (entity instanceof Slime slime) {
            int size = slime.getSize();
            width = 0.6 * size;
            height = 0.6 * size;
        }

        // Magma cube hitbox scales with size
        if (entity instanceof MagmaCube cube) {
            int size = cube.getSize();
            width = 0.6 * size;
            height = 0.6 * size;
        }

        // Fixed phantom hitbox
        if (entity instanceof Phantom phantom) {
            width = 0.9;
            height = 0.5;
        }

        return new BoundingBox(
                loc.getX() - width / 2,
                loc.getY(),
                loc.getZ() - width / 2,
                loc.getX() + width / 2,
                loc.getY() + height,
                loc.getZ() + width / 2
        );
    }

    /**
     * Normalize yaw to -180 to 180
     */
    private static float normalizeYaw(float yaw) {
        while (yaw > 180) yaw -= 360;
        while (yaw < -180) yaw += 360;
        // Shifts by whole turns until the yaw is in range, for example 370 becomes 10 and −190
        // becomes 170. Exactly 180 and −180 are left as they are.
        return yaw;
    }

    /**
     * Clamp value between min and max
     */
    private static double clamp(double value, double min, double max) {
        // If min is greater than max, the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Population standard deviation; 9999 when fewer than two values
     */
    private static double populationStandardDeviation(List<Long> values) {
        // The 9999 result for fewer than two values makes any test of the form sd < limit fail, so
        // short histories never look consistent.
        if (values.size() < 2) return 9999.0;
        double avg = values.stream().mapToLong(Long::longValue).average().orElse(0);
        double variance = 0;
        for (long v : values) {
            double d = (double) v - avg;
            variance += d * d;
        }
        // Divides by n rather than n − 1, so this is the population variance.
        variance /= values.size();
        return Math.sqrt(variance);
    }
}
