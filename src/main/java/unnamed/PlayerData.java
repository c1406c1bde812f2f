/*
 * Holds one player's anticheat state in a single mutable object that packet threads and server
 * event handlers read and write at the same time, so scalar fields are volatile and collections
 * are concurrent or copy-on-write. Update methods such as updatePositions, setRotation,
 * updateTimestamp, addClickInterval and recordPacket push onto bounded newest-first histories and
 * keep running statistics. Query methods such as isLagging, getPacketLoss and getCrossMatch
 * compute their verdicts from that state when called. Per-check maps hold violation levels,
 * buffers, cooldowns and alert times keyed by check name. endTick advances tickCount, which
 * several countdown windows are measured in.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Per-player state shared by every check: histories, counters, timestamps, buffers and violation levels. */
public class PlayerData {

    /**
     * One look sample with its wall-clock time; setRotation keeps the newest 40 of these in
     * rotationHistory.
     */
    public static final class Rotation {
        public final float yaw, pitch;
        public final long time;
        public Rotation(float yaw, float pitch, long time) { this.yaw = yaw; this.pitch = pitch; this.time = time; }
    }

    /**
     * A cloned destination of one move with the time it was recorded; updatePositions keeps the
     * newest HISTORY of these, newest first.
     */
    public static final class MovementSample {
        public final Location location;
        public final long time;
        public MovementSample(Location location, long time) { this.location = location; this.time = time; }
    }

    public static final class PathSample {
        public final int tick;
        public final Location location;
        public PathSample(int tick, Location location) { this.tick = tick; this.location = location; }
    }

    /**
     * The most recent look handed to setRotation, kept so getLastSample can return yaw, pitch and
     * time together in one read.
     */
    public static final class Sample {
        public final float yaw, pitch;
        public final long time;
        public Sample(float yaw, float pitch, long time) { this.yaw = yaw; this.pitch = pitch; this.time = time; }
    }

    /** Clicks in the current second; tick() is called once per hit, reset() on demand. */
    public static final class ClickTracker {
        /**
         * Timestamps in arrival order, oldest at the head, so the trimming loop in tick only ever
         * needs to look at the front.
         */
        private final Deque<Long> clicks = new ConcurrentLinkedDeque<>();
        public volatile int cps;
        /**
         * Adds the click first and then drops entries more than 1000 ms old, so the new click
         * always counts. Example: clicks at 0, 400 and 1001 ms; at 1001 the 0 entry is 1001 ms old
         * and is dropped, leaving cps = 2.
         */
        public void tick() {
            long now = System.currentTimeMillis();
            clicks.addLast(now);
            while (!clicks.isEmpty() && now - clicks.peekFirst() > 1000L) clicks.pollFirst();
            cps = clicks.size();
        }
        public void reset() { clicks.clear(); cps = 0; }
    }

    /** How far ahead of the target's motion the player aims (0 = none, 1 = always ahead). */
    public static final class Anticipation {
        public double score;
    }

    /**
     * Cap shared by most histories here: trim, the ping, attack, packet-interval and click-delay
     * deques, and entity position histories all stop at 20 entries. A few lists use their own caps
     * of 40, 60 or 100.
     */
    private static final int HISTORY = 20;

    // identity and fields filled by Main
    public final Player player;
    public final UUID uuid;
    public final String name;
    /**
     * Fixed when the object is built; isRecentlyExempt and isInGracePeriod measure 3 s and 5 s
     * grace windows from it.
     */
    public final long joinTime = System.currentTimeMillis();
    public volatile boolean exempt, bypass, bedrockPlayer;
    public volatile String clientBrand = "Vanilla";
    public volatile String clientVersion;
    public volatile String clientVerdict;
    public volatile int violations, punishments;
    /**
     * trustFactor and trustLevel start at 1.0; nothing in this class lowers them.
     */
    public volatile double trustFactor = 1.0, sensitivity = 0.5, riskScore;
    public volatile double trustLevel = 1.0;
    public volatile boolean checksDisabled, reachExempt, movementExempt, environmentExempt;

    // violation levels and buffers per check name
    public final Map<String, Double> violationLevels = new ConcurrentHashMap<>();
    /**
     * Per-check counters that sit beside violationLevels; setBuffer clamps at zero, addBuffer
     * merges the raw amount.
     */
    public final Map<String, Double> buffers = new ConcurrentHashMap<>();
    /**
     * Holds two key families: plain keys from checkCooldown, and "cd:"-prefixed keys from
     * setCooldown and isOnCooldown, which use a longer window.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Last alert times keyed by check id, with "category:", "signal:" and "evidence:" prefixes
     * keeping the other kinds of stamp apart in the same map.
     */
    private final Map<String, Long> alertTimes = new ConcurrentHashMap<>();
    /**
     * Per-monitor resume times in ms; a key is paused until the stored time is reached.
     */
    private final Map<String, Long> monitorPauses = new ConcurrentHashMap<>();
    private final Map<String, Double> signals = new ConcurrentHashMap<>();
    private final Map<String, Double> evidence = new ConcurrentHashMap<>();
    private final Map<String, Integer> detections = new ConcurrentHashMap<>();
    private final Map<String, Long> lastViolationTimes = new ConcurrentHashMap<>();

    // ping and lag (written from netty threads)
    public volatile int latency, transactionPing;
    public volatile long lastTransactionSent, lastTransactionReply;
    public volatile int lastTransactionId;
    /**
     * Ids of transactions sent and not yet answered; queued in send order.
     */
    public final Queue<Integer> pendingTransactions = new ConcurrentLinkedQueue<>();
    /**
     * Newest ping readings from recordPingSample, oldest at the head, capped at HISTORY; both
     * variance and jitter read this deque.
     */
    private final Deque<Integer> pingSamples = new ConcurrentLinkedDeque<>();
    public volatile boolean lagging;

    // ticks and movement
    public volatile int tickCount, ticksExisted, airTicks, groundTicks, fallTicks, graceTicks, velocityTicks, teleportGrace;
    public volatile int boatTicks, suspiciousGroundTicks, safeTicks, consecutiveTicks, movingTicks, noClipCount, sneakToggles;
    /**
     * Starting at -1000 puts the last liquid and boat ticks far in the past, so tick-distance
     * tests such as isInLiquid's "less than 3 ticks" start out false.
     */
    public volatile int lastLiquidTick = -1000, lastBoatTick = -1000, lastWindChargeTick, lastBounceTick, velocityTick;
    public volatile boolean onGround, wasOnGround, clientOnGround, flying, isSneaking, isInVehicle, sneakingLast, inLiquid;
    /**
     * movementSpeed starts at 0.1 blocks per tick; the motion fields hold the last move's delta in
     * blocks.
     */
    public volatile double horizontalSpeed, yVelocity, prevYVelocity, motionX, motionY, motionZ, lastMotionY, lastDeltaY, movementSpeed = 0.1;
    public volatile Location lastLocation, safeLocation, lastPlacedLocation, knockbackOrigin, digLocation;
    public volatile boolean safeFlag;
    public volatile long safeSinceMillis, lastMoveMillis, lastGlideMillis, lastVelocityGlideMillis, lastPlaceMillis, lastPotionMillis, lastTimerMillis;
    public volatile Vector lastVelocity = new Vector(0, 0, 0), knockbackVector;
    public volatile long lastVelocityTime, lastKnockbackMillis;
    public volatile float timerBalance, timerAccumulator;
    public volatile MovementPredictor.Result moveResult;
    /**
     * Newest-first or append-ordered movement histories; most are trimmed to HISTORY by their
     * writers.
     */
    public final Deque<PathSample> pathHistory = new ConcurrentLinkedDeque<>();
    public final List<Vector> velocityHistory = new CopyOnWriteArrayList<>();
    public final Queue<Vector> velocityQueue = new ConcurrentLinkedQueue<>();
    public final Deque<MovementSample> movementHistory = new ConcurrentLinkedDeque<>();
    public final List<Vector> motionHistory = new CopyOnWriteArrayList<>();
    public final List<Double> motionSamples = new CopyOnWriteArrayList<>();
    public final List<Long> blinkSamples = new CopyOnWriteArrayList<>();
    /**
     * Filled in lockstep with locationTimes, both newest first and both trimmed together at 40, so
     * the n-th time belongs to the n-th location; getRecentLocations relies on this pairing.
     */
    private final Deque<Location> locationHistory = new ConcurrentLinkedDeque<>();
    private final Deque<Long> locationTimes = new ConcurrentLinkedDeque<>();
    private int duplicateCount;
    private volatile long lastRecordedPacket;

    // simulation
    public volatile boolean simPrimed, motionInitialized;
    /**
     * simTolerance starts at 1.0, meaning full trust; simEwma and simConsec are cleared by
     * resetFlags.
     */
    public volatile double simEwma, simTolerance = 1.0, simMotionX, simMotionY, simMotionZ;
    public volatile int simConsec, simTicks, simulatedMoves;
    public volatile long simLastMillis, motionResetTime;

    // rotations (newest first)
    public final LinkedList<Float> yawDeltas = new LinkedList<>();
    public final LinkedList<Float> pitchDeltas = new LinkedList<>();
    public final LinkedList<Double> yawOffsets = new LinkedList<>();
    public final LinkedList<Double> pitchOffsets = new LinkedList<>();
    /**
     * Newest-first copy-on-write lists trimmed to HISTORY; yawSamples and pitchSamples are always
     * added together, so matching indices belong to the same look update.
     */
    public final List<Float> yawSamples = new CopyOnWriteArrayList<>();
    public final List<Float> pitchSamples = new CopyOnWriteArrayList<>();
    public final List<Rotation> rotationHistory = new CopyOnWriteArrayList<>();
    public final List<Float> rotationDeltas = new CopyOnWriteArrayList<>();
    public final List<Double> aimScans = new CopyOnWriteArrayList<>();
    private final List<Float> yawHistory = new CopyOnWriteArrayList<>();
    private final List<Float> pitchHistory = new CopyOnWriteArrayList<>();
    /**
     * Pairs {yaw change, pitch change} per changed look update, newest first, capped at 40.
     */
    private final List<float[]> pitchYawHistory = new CopyOnWriteArrayList<>();
    private final List<Float> accuracySamples = new CopyOnWriteArrayList<>();
    public volatile int rotationUpdates, ticksInCombat, snapCount, smoothCount, jitterCount;
    public volatile float lastYaw, lastPitch;
    private volatile Sample lastSample;
    public volatile double humanScore = 1.0, consistency, angleAnomaly, aimRisk;
    /**
     * Set by a yaw change above 20 degrees and consumed by the next changed update; see
     * setRotation.
     */
    private boolean lastBigSnap;
    /**
     * Exponential moving averages (weight 0.2 on the newest value) of mouse deltas and their
     * jitter, fed by recordMouseDelta.
     */
    private double mouseDxMean, mouseDyMean, mouseJitter;
    public final Anticipation anticipation = new Anticipation();

    // combat
    public volatile long lastAttackTime, lastSwingTime, lastAnimationTime, lastClickTime, lastDeathTime;
    public volatile long lastTeleportTime, lastInteractTime, lastDamageTime, lastHitTime, lastFlyingTime;
    public volatile long lastMoveTime, lastPacketTime, lastDiggingTime, lastUseItemTime, lastUseMillis, lastBlockActionTime;
    public volatile long digStartTime, lastSlotChangeTime, lastBlockTime, lastCrystalTime, lastCrystalAlert, lastAutoBlockAlert, lastAutoArmorFlag;
    public volatile long graceStartTime, critWindowStart, smoothingVlUpdated, snapVlUpdated, mlScoreTime, inventoryOpenTime, lastBreakTime, lastBowDrawMs;
    /**
     * lastAttackedEntityId starts at -1 so no real entity id matches before the first attack.
     */
    public volatile int lastAttackedEntityId = -1, attackCount, critCount, hitCount, wideAngleCount, wideAngleTicks, criticalStreak, microHopStreak;
    public volatile int invalidCriticalCount, ignoredKnockbackCount, instantBlockCount, fastArmorClicks, currentTick, lastFullCooldownTick;
    public volatile int smoothingVl, snapVl, predictionVl, burstCount, consistentClickCount, duplicatePackets, outOfOrderPackets, perfectTimerCount, flyingPackets;
    public volatile int mlSampleCount, mlBaselineSamples, microHopCount;
    public volatile double predictionAccuracy, clickSkewness, clickKurtosis, timerConsistency, combatContinuity = 1.0, accuracy;
    public volatile double mlScore, mlEwma, mlBaseline, speedAfterHit, speedBeforeHit;
    private double mlVariance;
    public volatile boolean swung, usingItem, inventoryOpen, lineOfSightBlocked, boostedVelocity, blocking;
    public volatile Entity lastTarget;
    public final ClickTracker clickTracker = new ClickTracker();
    public final List<Entity> recentTargets = new CopyOnWriteArrayList<>();
    public final Map<Integer, Long> recentHitTimes = new ConcurrentHashMap<>();
    public final Map<Integer, Long> targetHitTimes = new ConcurrentHashMap<>();
    public final List<Long> recentHits = new CopyOnWriteArrayList<>();
    public final Queue<Long> attackTimes = new ConcurrentLinkedQueue<>();
    public final List<Long> attackIntervals = new CopyOnWriteArrayList<>();
    public final List<Long> clickIntervals = new CopyOnWriteArrayList<>();
    public final List<Long> intervalSamples = new CopyOnWriteArrayList<>();
    public final Deque<Integer> clickDelays = new ConcurrentLinkedDeque<>();
    public final List<Double> hitAngles = new CopyOnWriteArrayList<>();
    public final Queue<Double> hitHeights = new ConcurrentLinkedQueue<>();
    public final List<Double> reachSamples = new CopyOnWriteArrayList<>();
    public final Deque<Double> silentAimAngles = new ConcurrentLinkedDeque<>();
    /**
     * A plain ArrayDeque; updateBlocking locks on it while it writes.
     */
    public final ArrayDeque<Long> autoBlockIntervals = new ArrayDeque<>();
    public final Queue<Long> packetTimes = new ConcurrentLinkedQueue<>();
    public final Queue<Long> packetIntervals = new ConcurrentLinkedQueue<>();
    public final Deque<Long> sprintToggleTimes = new ConcurrentLinkedDeque<>();
    /**
     * Latest snapshot per entity id, updated in place by updateTrackedPosition.
     */
    public final Map<Integer, PositionSnapshot> trackedEntities = new ConcurrentHashMap<>();
    /**
     * Per-entity position history, newest first, capped at HISTORY; kept apart from
     * trackedEntities so history entries are never changed after they are stored.
     */
    private final Map<Integer, Deque<PositionSnapshot>> entityPositions = new ConcurrentHashMap<>();
    private final List<Long> combatHistory = new CopyOnWriteArrayList<>();
    private final List<Long> damageDelays = new CopyOnWriteArrayList<>();
    private final List<Double> knockbackTaken = new CopyOnWriteArrayList<>();
    /**
     * lastHitTick 0 stands for "no hit yet" in getTicksSinceLastHit and updateTimestamp.
     */
    private volatile int lastHitTick, hitboxNeglect, totalCombatTicks, streakCount, aimShredding;

    // blocks, items, inventory
    public final Map<String, Long> recentBlockChanges = new ConcurrentHashMap<>();
    public final Deque<Vector> breakDirections = new ConcurrentLinkedDeque<>();
    public final Deque<Long> breakPenalties = new ConcurrentLinkedDeque<>();
    /**
     * A plain ArrayDeque, not a concurrent one, unlike most of the queues around it.
     */
    public final ArrayDeque<Long> armorClickDelays = new ArrayDeque<>();
    public final Deque<Long> totemClickIntervals = new ConcurrentLinkedDeque<>();
    public final Deque<Long> crystalPlaceTimes = new ConcurrentLinkedDeque<>();
    public final Deque<Location> crystalPlaceLocations = new ConcurrentLinkedDeque<>();
    public final List<Long> crystalTimes = new CopyOnWriteArrayList<>();
    public volatile long lastTotemClickTime, lastResurrectTime, lastArmorClickTime, lastConsumeTime, lastSoupTime, lastSlotSwitchTime;
    public volatile long lastBowShot, lastJumpTime, lastSneakTime, lastBedLeaveTime, lastChestClick, lastFoodHeldTime;

    // staff spectate state
    public volatile Player spectatingPlayer;
    public volatile Location savedLocation;
    public volatile GameMode savedGameMode;

    /**
     * Caches the player's UUID and name once, so later reads don't have to call back into the
     * Player object.
     */
    public PlayerData(Player player) {
        this.player = player;
        this.uuid = player.getUniqueId();
        this.name = player.getName();
    }

    // ---- violation levels (per check) ----
    public double getViolation(String check) { return violationLevels.getOrDefault(check, 0.0); }
    public double getViolationLevel(String check) { return getViolation(check); }
    /**
     * Clamps at 0, so a negative value stores 0.0.
     */
    public void setViolation(String check, double value) { violationLevels.put(check, Math.max(0.0, value)); }
    /**
     * Merges the raw amount with no floor; only the set and decay paths clamp at zero. An absent
     * check starts from the amount.
     */
    public void addViolation(String check, double amount) { violationLevels.merge(check, amount, Double::sum); }
    public void increaseViolation(String check, double amount) { addViolation(check, amount); }
    public void raiseViolation(String check, double amount) { addViolation(check, amount); }
    /**
     * computeIfPresent leaves an unknown check absent instead of creating a 0.0 entry. Example:
     * level 2.5 decayed by 4 becomes 0.0, not -1.5.
     */
    public void decayViolation(String check, double amount) { violationLevels.computeIfPresent(check, (k, v) -> Math.max(0.0, v - amount)); }
    /** Removes {@code amount} after a flag, keeping the rest (floor 0). */
    public void reduceViolation(String check, double amount) { decayViolation(check, amount); }
    public void resetViolation(String check, double to) { setViolation(check, to); }
    /**
     * Stamps lastViolationTimes as well, which resetFlags does not clear.
     */
    public void recordViolation(String check, double amount, long now) { addViolation(check, amount); lastViolationTimes.put(check, now); }
    /**
     * Only zeroes the two packet-order counters; lastRecordedPacket and packetTimes are kept.
     */
    public void resetPacketViolations() { duplicatePackets = 0; outOfOrderPackets = 0; }

    // ---- buffers (per check) ----
    public double getBuffer(String check) { return buffers.getOrDefault(check, 0.0); }
    public void setBuffer(String check, double value) { buffers.put(check, Math.max(0.0, value)); }
    public void addBuffer(String check, double amount) { buffers.merge(check, amount, Double::sum); }
    public void increaseBuffer(String check, double amount) { addBuffer(check, amount); }
    /**
     * Floors at 0 and does nothing for a check that has no buffer yet.
     */
    public void decreaseBuffer(String check, double amount) { buffers.computeIfPresent(check, (k, v) -> Math.max(0.0, v - amount)); }
    public void reduceBuffer(String check, double amount) { decreaseBuffer(check, amount); }
    public void decayBuffer(String check, double amount) { decreaseBuffer(check, amount); }
    public void resetBuffer(String check, double to) { setBuffer(check, to); }

    /** Clears all violation levels, buffers, cooldowns and counters (/reset). */
    public void resetFlags() {
        // Clears every per-check score and the pause and detection maps; location, rotation, click
        // and packet histories, lastViolationTimes and punishments are kept.
        violationLevels.clear(); buffers.clear(); cooldowns.clear(); alertTimes.clear(); monitorPauses.clear();
        signals.clear(); evidence.clear(); detections.clear(); violations = 0;
        criticalStreak = microHopStreak = invalidCriticalCount = ignoredKnockbackCount = instantBlockCount = fastArmorClicks = 0;
        smoothingVl = snapVl = predictionVl = wideAngleCount = wideAngleTicks = noClipCount = sneakToggles = 0;
        timerBalance = timerAccumulator = 0f; simEwma = 0; simConsec = 0;
    }

    // ---- cooldowns and alert gating ----
    private static final long CHECK_COOLDOWN_MS = 250L, FLAG_COOLDOWN_MS = 1000L;
    /** True (and restarts the window) when the named analysis has not run for CHECK_COOLDOWN_MS. */
    public boolean checkCooldown(String key, long now) {
        // A refused call does not restart the window. Example: pass at 1000 (stored), refused at
        // 1200 (200 < 250), passes again at 1250.
        Long last = cooldowns.get(key);
        if (last != null && now - last < CHECK_COOLDOWN_MS) return false;
        cooldowns.put(key, now);
        return true;
    }
    public boolean passesCooldown(String key, long now) { return checkCooldown(key, now); }
    /** True while {@code id} was set less than FLAG_COOLDOWN_MS before {@code now}. */
    public boolean isOnCooldown(String id, long now) { Long t = cooldowns.get("cd:" + id); return t != null && now - t < FLAG_COOLDOWN_MS; }
    /**
     * Uses the "cd:" prefix so these keys never match the plain keys of checkCooldown in the
     * shared map.
     */
    public void setCooldown(String id, long now) { cooldowns.put("cd:" + id, now); }
    /** Refuses alerts from exempt players, weak evidence, and bursts within 100 ms in one category. */
    public boolean passesAlertGate(String check, long now, double confidence, String category) {
        // Exempt or bypassing players and confidence below 1.5 are refused before any time check.
        if (exempt || bypass || confidence < 1.5) return false;
        // A category that was never stamped reads as 0, so the gap test passes; of the writers in
        // this class, only setLastAlertTime stamps a category, always "combat".
        return now - alertTimes.getOrDefault("category:" + category, 0L) >= 100L;
    }
    public long getLastAlertTime(String check) { return alertTimes.getOrDefault(check, 0L); }
    /**
     * Stamps both the check and the "category:combat" entry, which opens a 100 ms gate for all
     * combat alerts in passesAlertGate.
     */
    public void setLastAlertTime(String check, long now) { alertTimes.put(check, now); alertTimes.put("category:combat", now); }
    /**
     * Counts the detection for the confidence bias and bonus and stamps the alert time under the
     * bare id.
     */
    public void recordAlert(String id) { detections.merge(id, 1, Integer::sum); alertTimes.put(id, System.currentTimeMillis()); }
    public void markDetection(String id) { detections.merge(id, 1, Integer::sum); }
    public void recordSignal(String id, double weight, long now) { signals.merge(id, weight, Double::sum); alertTimes.put("signal:" + id, now); }
    public void addEvidence(String id, double weight, long now) { evidence.merge(id, weight, Double::sum); alertTimes.put("evidence:" + id, now); }
    /** Pauses the named monitor for {@code factor} seconds so one pattern is not scored on every hit. */
    public void applyDampening(String key, double factor, long now) { monitorPauses.put(key, now + (long) (factor * 1000.0)); }
    public boolean isMonitorActive(String key, long now) { return now >= monitorPauses.getOrDefault(key, 0L); }
    /** Extra alert confidence from earlier distinct detections (0 .. 0.6). */
    public double getConfidenceBias() { return Math.min(0.6, detections.size() * 0.1); }
    /**
     * Counts every detection, repeats included, at 0.05 each. Example: five detections give 0.25;
     * twelve or more give 0.6.
     */
    public double getConfidenceBonus() { return Math.min(0.6, detections.values().stream().mapToInt(Integer::intValue).sum() * 0.05); }
    /** Sum of all recorded signal and evidence weight. */
    public double getConfidence() { return signals.values().stream().mapToDouble(Double::doubleValue).sum() + evidence.values().stream().mapToDouble(Double::doubleValue).sum(); }
    /**
     * Lowers only the signals, floored at 0; evidence is not decayed here, so getConfidence keeps
     * all of its weight.
     */
    public void decayCorrelation(double amount) { signals.replaceAll((k, v) -> Math.max(0.0, v - amount)); }

    // ---- exemptions ----
    public boolean isExempt() { return exempt || bypass; }
    public boolean hasBypass() { return bypass; }
    public boolean isBypassing() { return bypass; }
    /**
     * teleportGrace is counted down once per endTick, so the exemption lasts as many movement
     * ticks as setTeleportGrace was given.
     */
    public boolean isTeleportExempt() { return teleportGrace > 0; }
    public void setTeleportGrace(int ticks) { teleportGrace = ticks; lastTeleportTime = System.currentTimeMillis(); }
    /** The teleport is still being applied (first 150 ms). */
    public boolean hasRecentTeleport() { return lastTeleportTime != 0 && System.currentTimeMillis() - lastTeleportTime < 150L; }
    public boolean isRecentlyExempt() { return isTeleportExempt() || System.currentTimeMillis() - joinTime < 3000L; }
    public boolean isInGracePeriod() { return isTeleportExempt() || System.currentTimeMillis() - joinTime < 5000L; }
    /**
     * Also true for a full second after any applyVelocity, through hasRecentVelocity.
     */
    public boolean isMovementExempt() { return exempt || movementExempt || isTeleportExempt() || hasRecentVelocity(); }
    public boolean isClickCheckExempt() { return exempt || isDigging() || isPlacing(); }
    public boolean isClickCheckPaused() { return isLagging(); }
    public boolean shouldSkip() { return exempt || isLagging() || isTeleportExempt(); }
    public boolean shouldSkipChecks() { return shouldSkip() || checksDisabled; }
    public boolean isIgnored() { return exempt || bypass || checksDisabled; }
    /**
     * Counts as gliding for 1000 ms after lastGlideMillis was stamped.
     */
    public boolean isGliding() { return System.currentTimeMillis() - lastGlideMillis < 1000L; }
    public boolean isFlying() { return flying; }
    public boolean isSprinting() { return player.isSprinting(); }
    /**
     * Either a hit dealt (lastAttackTime) or damage recorded (lastDamageTime) within 3 s keeps the
     * player in combat; updateTimestamp also sets lastDamageTime on each hit.
     */
    public boolean isInCombat() { return System.currentTimeMillis() - lastAttackTime < 3000L || System.currentTimeMillis() - lastDamageTime < 3000L; }
    public boolean isMining() { return System.currentTimeMillis() - lastDiggingTime < 500L; }
    public boolean isBreakingBlock() { return isMining(); }
    public boolean isDigging() { return isMining(); }
    /**
     * Either of the two place stamps within 200 ms counts as placing.
     */
    public boolean isPlacing() { return System.currentTimeMillis() - lastBlockActionTime < 200L || System.currentTimeMillis() - lastPlaceMillis < 200L; }

    // ---- ping ----
    /** Measured ping in ms (ping tracker's pong latency), falling back to the transaction ping. */
    public int getPing() { return latency > 0 ? latency : transactionPing; }
    /**
     * getLatency and getAttackDelay return exactly getPing.
     */
    public int getLatency() { return getPing(); }
    /**
     * Example: ping 80 with jitter 15 gives 95.
     */
    public double getLatencyEstimate() { return getPing() + getPingJitter(); }
    public int getAttackDelay() { return getPing(); }
    /** Time window (ms) of position history used to lag-compensate a hit: ping plus two ticks, at most 1000. */
    public int getHitWindowMs() { return Math.min(1000, getPing() + 100); }
    /**
     * Returns the population standard deviation of the ping samples, in ms; fewer than two samples
     * give 0. Example: samples 50 and 70 give mean 60 and 10.
     */
    public double getPingVariance() {
        if (pingSamples.size() < 2) return 0.0;
        double mean = pingSamples.stream().mapToInt(Integer::intValue).average().orElse(0);
        return Math.sqrt(pingSamples.stream().mapToDouble(p -> (p - mean) * (p - mean)).average().orElse(0));
    }
    public double getPingJitter() {
        // Mean absolute step between consecutive samples. Example: 50, 70, 60 gives (20 + 10) / 2
        // = 15; one sample or none gives 0.
        Integer prev = null; double sum = 0; int n = 0;
        for (Integer p : pingSamples) { if (prev != null) { sum += Math.abs(p - prev); n++; } prev = p; }
        return n == 0 ? 0.0 : sum / n;
    }
    /** Lagging: ping above 300 ms, no flying packet for 500 ms, or jitter above 80 ms. */
    public boolean isLagging() {
        long now = System.currentTimeMillis();
        // Also writes the lagging field on every call. A lastFlyingTime of 0 means no flying
        // packet seen yet and does not count as a gap.
        lagging = getPing() > 300 || (lastFlyingTime != 0 && now - lastFlyingTime > 500L) || getPingJitter() > 80.0;
        return lagging;
    }
    /** Share (0..1) of expected movement packets missing over the last 20 moves. */
    public double getPacketLoss() {
        if (packetTimes.size() < 2) return 0.0;
        // Uses min and max over the timestamps because recordPacket can queue them out of order.
        long first = Long.MAX_VALUE, last = 0;
        for (long t : packetTimes) { first = Math.min(first, t); last = Math.max(last, t); }
        // One movement packet is expected per 50 ms tick. Example: 10 timestamps spread over 900
        // ms expect 900 / 50 + 1 = 19, so the loss is 1 - 10/19, about 0.47. More packets than
        // expected clamp to 0.
        double expected = (last - first) / 50.0 + 1.0;
        return Math.max(0.0, Math.min(1.0, 1.0 - packetTimes.size() / expected));
    }
    /** Latency tier (one per 50 ms of ping, at most 5). */
    public int getLatencyTier() { return Math.min(5, getPing() / 50); }
    /** Called for every flying packet: samples the current ping for the variance/jitter estimates. */
    public void recordPingSample() {
        // Stores the ping as it is now, so getPing must be current before this runs.
        pingSamples.addLast(getPing());
        while (pingSamples.size() > HISTORY) pingSamples.pollFirst();
    }

    // ---- timer ----
    public void addTimerAccumulator(float amount) { timerAccumulator += amount; }
    public void setLastTimerMillis(long now) { lastTimerMillis = now; }

    // ---- movement ----
    public int getTick() { return tickCount; }
    public int getTickCount() { return tickCount; }
    public int getTicksTracked() { return ticksExisted; }
    public int getTotalCombatTicks() { return totalCombatTicks; }
    public int getAirTicks() { return airTicks; }
    public void setAirTicks(int ticks) { airTicks = ticks; }
    public int getGroundTicks() { return groundTicks; }
    public void setGroundTicks(int ticks) { groundTicks = ticks; }
    public int getFallDuration() { return fallTicks; }
    public int getMoveTicks() { return movingTicks; }
    public int getLastLiquidTick() { return lastLiquidTick; }
    public int getLastBoatTick() { return lastBoatTick; }
    public long getLastPlaceMillis() { return lastPlaceMillis; }
    public long getLastPotionMillis() { return lastPotionMillis; }
    public long getLastGlideMillis() { return lastGlideMillis; }
    public long getLastVelocityGlideMillis() { return lastVelocityGlideMillis; }
    public Vector getLastVelocity() { return lastVelocity; }
    public double getHorizontalSpeed() { return horizontalSpeed; }
    /** Horizontal speed in blocks per second. */
    public double getSpeed() { return horizontalSpeed * 20.0; }
    public Location getLastPacketLocation() { return lastLocation; }
    public int getDuplicateCount() { return duplicateCount; }
    public void setDuplicateCount(int count) { duplicateCount = count; }
    public void setLastMoveMillis(long now) { lastMoveMillis = now; }
    public void setSneaking(boolean sneaking) {
        // Counts only real changes, so repeating the same sneak state adds no toggle.
        if (sneaking != isSneaking) incrementSneakToggles();
        isSneaking = sneaking;
    }
    public void incrementSneakToggles() { sneakToggles++; }
    public boolean isOnGround() { return onGround; }
    /**
     * A single ground tick is enough to count as supported even after onGround has cleared.
     */
    public boolean isGroundSupported() { return onGround || groundTicks > 0; }
    /**
     * Stays true for up to two ticks after the last liquid tick, which covers the tick the player
     * leaves the water.
     */
    public boolean isInLiquid() { return inLiquid || tickCount - lastLiquidTick < 3; }
    public void resetLiquidState() { inLiquid = false; }
    public boolean isOnSlipperyBlock() {
        // Reads the volatile location once, so the null checks and the block lookup use the same
        // value.
        Location l = lastLocation;
        if (l == null || l.getWorld() == null) return false;
        // Looks at the block half a block below the last location and matches material names
        // containing ICE or SLIME, for example packed ice or slime blocks.
        String below = l.clone().subtract(0.0, 0.5, 0.0).getBlock().getType().name();
        return below.contains("ICE") || below.contains("SLIME");
    }
    public void resetEdgeTicks() { suspiciousGroundTicks = 0; }
    /**
     * Stamps the time only on the first safe tick; later ticks keep the original start.
     */
    public void trackSafeTicks() { if (safeTicks == 1) safeSinceMillis = System.currentTimeMillis(); }
    /** 1.0 = the simulator trusts the player fully; lowered by physics deviations (see MovementListener). */
    public double getSimTolerance() { return simTolerance; }
    public double getSimMotionX() { return simMotionX; }
    public double getSimMotionZ() { return simMotionZ; }
    /**
     * Marks the simulator as primed, so later simulated motion is measured from this velocity.
     */
    public void setSimVelocity(double x, double y, double z) { simMotionX = x; simMotionY = y; simMotionZ = z; simPrimed = true; }
    public void setMotion(double x, double y, double z) { motionX = x; motionY = y; motionZ = z; motionInitialized = true; }
    /** Sum of the horizontal distances of the last 10 moves (velocityHistory). */
    public double getRecentMotionSum() {
        double sum = 0; int n = 0;
        // Takes the first ten entries in list order, adding each one's horizontal length sqrt(x² +
        // z²). Example: vectors (3, 0, 4) and (0, 0, 1) add up to 6.
        for (Vector v : velocityHistory) { if (n++ >= 10) break; sum += Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ()); }
        return sum;
    }

    /** Records a move (called after every check): location/motion histories and movement samples. */
    public void updatePositions(Location from, Location to) {
        long now = System.currentTimeMillis();
        // Motion is the move's delta in blocks: to minus from, for this move only.
        Vector move = to.toVector().subtract(from.toVector());
        lastMotionY = motionY;
        lastDeltaY = move.getY();
        motionX = move.getX(); motionY = move.getY(); motionZ = move.getZ();
        lastVelocity = move;
        // Anything at or below 1e-6 squared length counts as standing still and restarts the
        // moving-tick count.
        if (move.lengthSquared() > 1.0E-6) movingTicks++; else movingTicks = 0;
        motionHistory.add(0, move.clone());
        trim(motionHistory);
        motionSamples.add(0, Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ()));
        // KeepSprint: horizontal speed on the move before a hit (speedBeforeHit) and on the first move after it (speedAfterHit)
        if (hitSinceMove && motionSamples.size() > 1) { speedBeforeHit = motionSamples.get(1); speedAfterHit = motionSamples.get(0); }
        // Cleared on every move, so only the first move after a hit is paired.
        hitSinceMove = false;
        trim(motionSamples);
        movementHistory.addFirst(new MovementSample(to.clone(), now));
        while (movementHistory.size() > HISTORY) movementHistory.pollLast();
        locationHistory.addFirst(to.clone());
        locationTimes.addFirst(now);
        // Both deques are trimmed together, which keeps each location paired with its time.
        while (locationHistory.size() > 40) { locationHistory.pollLast(); locationTimes.pollLast(); }
        // Gap since the previous recorded move in ms; the first move records 0 because there is no
        // earlier stamp.
        blinkSamples.add(lastPacketTime == 0 ? 0L : now - lastPacketTime);
        lastPacketTime = now;
        while (blinkSamples.size() > HISTORY) blinkSamples.remove(0);
        // Shares packetTimes with recordPacket, so getPacketLoss sees both sources; capped at 60
        // entries, oldest dropped first.
        packetTimes.add(now);
        while (packetTimes.size() > 60) packetTimes.poll();
        flying = player.isFlying();
        isInVehicle = player.isInsideVehicle();
        ticksExisted++;
    }

    /** Advances one movement tick: counts down grace, velocity and knockback windows. */
    public void endTick() {
        // One call per movement tick; tick-based windows such as isInLiquid and streak detection
        // read tickCount.
        tickCount++;
        if (teleportGrace > 0) teleportGrace--;
        if (velocityTicks > 0) velocityTicks--;
        if (graceTicks > 0) graceTicks--;
        // The knockback window counts up: applyVelocity sets 1, each tick adds 1, and the tick
        // that would reach 21 resets it to 0, so the window spans 20 ticks.
        if (knockbackTicks > 0) knockbackTicks++;
        if (knockbackTicks > 20) knockbackTicks = 0;
        // ticksInCombat restarts as soon as combat ends, while totalCombatTicks keeps adding up
        // for the whole session.
        if (isInCombat()) { ticksInCombat++; totalCombatTicks++; } else ticksInCombat = 0;
    }

    /** Positions (newest first) within the last {@code windowMs} ms, at least the newest one. */
    public List<Location> getRecentLocations(int windowMs) {
        List<Location> out = new ArrayList<>();
        // Windows shorter than 50 ms are widened to one tick, so a zero ping still covers the
        // latest move.
        long cutoff = System.currentTimeMillis() - Math.max(windowMs, 50);
        Iterator<Long> t = locationTimes.iterator();
        for (Location l : locationHistory) {
            if (!t.hasNext()) break;
            long time = t.next();
            // The newest entry is always taken even when it is older than the cutoff, so the
            // result is empty only when no move has been recorded. Example: times 40, 90 and 140
            // ms ago with a 100 ms window return the first two.
            if (!out.isEmpty() && time < cutoff) break;
            out.add(l);
        }
        return out;
    }
    /**
     * Example: ping 60 gives a 160 ms window.
     */
    public List<Location> getLocationHistory(int pingMs) { return getRecentLocations(pingMs + 100); }

    // ---- velocity / knockback ----
    private volatile int knockbackTicks;
    private volatile boolean hitSinceMove;
    /** Server-given velocity: starts the knockback window (ticks 1..20) and the recent-velocity exemption. */
    public void applyVelocity(Vector velocity) {
        knockbackVector = velocity.clone();
        knockbackOrigin = player.getLocation();
        lastKnockbackMillis = System.currentTimeMillis();
        lastVelocityTime = lastKnockbackMillis;
        // boostedVelocity marks velocities longer than one block per tick.
        boostedVelocity = velocity.length() > 1.0;
        // Starts the 20-tick window that endTick advances.
        knockbackTicks = 1;
    }
    public int getKnockbackTicks() { return knockbackTicks; }
    /**
     * Either a running velocityTicks count or a velocity applied less than a second ago counts.
     */
    public boolean hasRecentVelocity() { return velocityTicks > 0 || System.currentTimeMillis() - lastVelocityTime < 1000L; }
    /** Records the victim's velocity after a hit; counts hits whose knockback was not taken. */
    public void recordVelocity(Vector velocity) {
        // Newest first, trimmed to HISTORY. Any velocity of at least 0.1 clears the
        // ignored-knockback streak.
        knockbackTaken.add(0, velocity.length());
        trim(knockbackTaken);
        if (velocity.length() >= 0.1) ignoredKnockbackCount = 0;
    }
    public void incrementIgnoredKnockback() { ignoredKnockbackCount++; }

    // ---- rotations ----
    /** Records a look update: deltas, histories, samples and rotation speed. */
    public void setRotation(float yaw, float pitch) {
        long now = System.currentTimeMillis();
        // The first update has no earlier look to compare against, so it records histories only.
        if (rotationUpdates > 0) {
            // Yaw is wrapped so crossing the ±180 seam counts as a short turn. Example: 350 to 10
            // gives a raw difference of -340, which wraps to 20.
            float dy = Math.abs(wrap(yaw - lastYaw)), dp = Math.abs(pitch - lastPitch);
            // Updates with no change skip every delta list and counter but still land in the plain
            // histories below.
            if (dy > 0 || dp > 0) {
                push(yawDeltas, dy); push(pitchDeltas, dp);
                yawSamples.add(0, dy); trim(yawSamples);
                pitchSamples.add(0, dp); trim(pitchSamples);
                rotationDeltas.add(0, (float) Math.hypot(dy, dp)); trim(rotationDeltas);
                pitchYawHistory.add(0, new float[]{dy, dp});
                while (pitchYawHistory.size() > 40) pitchYawHistory.remove(pitchYawHistory.size() - 1);
                // aimScans only fill while isInCombat is true, so they describe in-combat aiming
                // only.
                if (isInCombat()) { aimScans.add(0, Math.hypot(dy, dp)); trim(aimScans); }
                // Counts a dead stop (yaw change under 0.1) only when it comes directly after a
                // snap above 20 degrees; any other changed update clears the pending snap.
                if (dy > 20f) lastBigSnap = true; else if (lastBigSnap && dy < 0.1f) { aimShredding++; lastBigSnap = false; } else lastBigSnap = false;
                // Snaps above 30 and smooth moves under 1 degree are exclusive; changes between 1
                // and 30 count as neither.
                if (dy > 30f) snapCount++;
                else if (dy > 0 && dy < 1f) smoothCount++;
                if (dp > 0 && dp < 0.05f) jitterCount++;
            }
        }
        yawHistory.add(0, yaw); trim(yawHistory);
        pitchHistory.add(0, pitch); trim(pitchHistory);
        rotationHistory.add(0, new Rotation(yaw, pitch, now));
        while (rotationHistory.size() > 40) rotationHistory.remove(rotationHistory.size() - 1);
        // Updated after the comparisons above, so those always compare against the previous look.
        lastSample = new Sample(yaw, pitch, now);
        lastYaw = yaw; lastPitch = pitch;
        rotationUpdates++;
    }
    public void recordRotation(float yaw, float pitch) {
        // Measures against lastYaw and lastPitch, so it gives the real change only when called
        // before setRotation for the same look; called afterwards it gives 0.
        accuracySamples.add(0, Math.abs(wrap(yaw - lastYaw)) + Math.abs(pitch - lastPitch));
        trim(accuracySamples);
    }
    public Sample getLastSample() { return lastSample; }
    public List<Float> getYawHistory() { return yawHistory; }
    public List<Float> getPitchHistory() { return pitchHistory; }
    public List<Float> getRotationDeltas() { return rotationDeltas; }
    public List<float[]> getPitchYawHistory() { return pitchYawHistory; }
    public List<Float> getPitchSamples() { return pitchSamples; }
    public List<Float> getYawSamples() { return yawSamples; }
    public List<Float> getAccuracySamples() { return accuracySamples; }
    /** Mean yaw change of the last five look updates, degrees per update. */
    public double getRotationSpeed() { return yawDeltas.stream().limit(5).mapToDouble(Float::doubleValue).average().orElse(0.0); }
    /** Mouse deltas drive the human score: irregular small corrections look human, identical ones do not. */
    public void recordMouseDelta(double dx, double dy) {
        // Jitter is how far this delta lies from the running means before they move toward it.
        double jitter = Math.abs(dx - mouseDxMean) + Math.abs(dy - mouseDyMean);
        mouseDxMean = mouseDxMean * 0.8 + dx * 0.2;
        mouseDyMean = mouseDyMean * 0.8 + dy * 0.2;
        mouseJitter = mouseJitter * 0.8 + jitter * 0.2;
        // Example: from zero means, dx = 3 and dy = 1 give jitter 4, mouseJitter 0.8 and
        // humanScore 0.4. Repeating the same delta pulls the jitter toward 0, so humanScore falls
        // toward 0 and consistency rises toward 1.
        humanScore = Math.min(1.0, mouseJitter / 2.0);
        consistency = 1.0 - humanScore;
    }
    /** Count of aim patterns that break the human jitter model (big snaps followed by dead stops). */
    public int getAimShredding() { return aimShredding; }
    public double getCrossMatch() {
        int n = Math.min(yawSamples.size(), pitchSamples.size());
        // Fewer than five paired samples give 0.0 rather than a ratio built on too little data.
        if (n < 5) return 0.0;
        int match = 0;
        // Counts updates where a yaw change above 1 and a pitch change above 0.5 agree, both
        // present or both absent. Example: 4 agreeing out of 5 gives 0.8.
        for (int i = 0; i < n; i++) if ((yawSamples.get(i) > 1f) == (pitchSamples.get(i) > 0.5f)) match++;
        return match / (double) n;
    }

    // ---- aim model ----
    public void setMlScore(double score, long now) { mlScore = score; mlScoreTime = now; }
    /** Smooths the model score (EWMA 0.3) and keeps a baseline of the player's normal score. */
    public double updateMlEwma(double raw) {
        // The first raw score seeds the average directly; after that each new score weighs 0.3.
        mlEwma = mlSampleCount == 0 ? raw : mlEwma * 0.7 + raw * 0.3;
        mlSampleCount++;
        // Only averages below 0.7 update the baseline, so high scores never raise the player's own
        // normal level.
        if (mlEwma < 0.7) {
            mlBaselineSamples++;
            double delta = mlEwma - mlBaseline;
            mlBaseline += delta / mlBaselineSamples;
            // Running mean and population variance over the baseline samples (Welford's method).
            // Example: averages 0.5 then 0.44 give a baseline of 0.47 and a variance of 0.0009,
            // which getMlDeviation turns into 0.03.
            mlVariance += (delta * (mlEwma - mlBaseline) - mlVariance) / mlBaselineSamples;
        }
        return mlEwma;
    }
    public double getMlDeviation() { return Math.sqrt(Math.max(0.0, mlVariance)); }
    public double getTrustLevel() { return trustLevel; }

    // ---- combat ----
    /** Hit on entity {@code id}: per-target time. */
    public void recordHit(int id, long now) {
        recentHitTimes.put(id, now);
        // Each new hit also prunes targets last hit more than 5 s ago, so the map only holds
        // recent targets.
        recentHitTimes.values().removeIf(t -> now - t > 5000L);
    }
    public void recordTarget(int id, long now) {
        targetHitTimes.put(id, now);
        targetHitTimes.values().removeIf(t -> now - t > 5000L);
    }
    public void setLastTarget(Entity target) {
        lastTarget = target;
        // Removing first moves a target that is hit again to the front instead of listing it
        // twice; only the five most recent distinct targets are kept.
        recentTargets.remove(target);
        recentTargets.add(0, target);
        while (recentTargets.size() > 5) recentTargets.remove(recentTargets.size() - 1);
    }
    public List<Entity> getRecentTargets() { return recentTargets; }
    public List<Long> getHitIntervals() { return attackIntervals; }
    public double getStreakCount() { return streakCount; }
    public long getLastHitTime() { return lastHitTime; }
    public long getLastSwingTime() { return lastSwingTime; }
    /**
     * Takes whichever of the two item-use stamps is newer.
     */
    public long getLastUseTime() { return Math.max(lastUseItemTime, lastUseMillis); }
    public long getLastDamageTime() { return lastDamageTime; }
    public long getLastInteractTime() { return lastInteractTime; }
    public void setLastInteractTime(long time) { lastInteractTime = time; }
    public void recordDamageDelay(long delay) { damageDelays.add(0, delay); trim(damageDelays); }
    /** Hit time stamp (every hit): intervals, streak, hit count, last damage dealt and the combat history. */
    public void updateTimestamp(long time) {
        // The first hit has no earlier time, so it adds no interval.
        if (lastHitTime > 0) { attackIntervals.add(0, time - lastHitTime); trim(attackIntervals); }
        // The streak grows when hits land in the same tick or the next one, and otherwise restarts
        // at 0.
        if (lastHitTick > 0 && tickCount - lastHitTick <= 1) streakCount++; else streakCount = 0;
        lastHitTick = tickCount;
        lastHitTime = time;
        hitCount++;
        // Tells the next updatePositions to sample the speed before and after this hit.
        hitSinceMove = true;
        lastDamageTime = time;
        combatHistory.add(0, time);
        while (combatHistory.size() > 40) combatHistory.remove(combatHistory.size() - 1);
    }
    public List<Long> getCombatHistory() { return combatHistory; }
    /** Called on each hit: clicks per second and hitbox neglect (hits landing off the look direction). */
    public void updateCombatState() {
        // Counts a click in clickTracker on every hit.
        clickTracker.tick();
        currentTick = tickCount;
        // Goes up by one for each hit with blocked line of sight and down by one otherwise, never
        // below 0.
        hitboxNeglect = lineOfSightBlocked ? hitboxNeglect + 1 : Math.max(0, hitboxNeglect - 1);
    }
    public int getHitboxNeglect() { return hitboxNeglect; }
    /**
     * lastHitTick 0 means no hit yet, reported as Integer.MAX_VALUE ticks.
     */
    public int getTicksSinceLastHit() { return lastHitTick == 0 ? Integer.MAX_VALUE : tickCount - lastHitTick; }
    public void recordAttack(long now) {
        attackTimes.add(now);
        while (attackTimes.size() > HISTORY) attackTimes.poll();
    }
    /**
     * Returns a copy, so callers can iterate it while packet threads keep adding.
     */
    public List<Long> getAttackTimes() { return new ArrayList<>(attackTimes); }
    public void addHitAngle(double angle) { hitAngles.add(0, angle); trim(hitAngles); }
    public void addReachSample(double distance) { reachSamples.add(0, distance); trim(reachSamples); }
    public void addClickInterval(long interval) {
        clickIntervals.add(0, interval); trim(clickIntervals);
        // A longer, 100-entry history kept next to the 20-entry clickIntervals for statistics that
        // need more samples.
        intervalSamples.add(0, interval);
        while (intervalSamples.size() > 100) intervalSamples.remove(intervalSamples.size() - 1);
        if (clickIntervals.size() >= 3) {
            double mean = clickIntervals.stream().mapToLong(Long::longValue).average().orElse(0);
            double sd = Math.sqrt(clickIntervals.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0));
            // When every interval is equal the deviation is 0 and the skewness and kurtosis keep
            // their earlier values, which avoids dividing by zero.
            if (sd > 0) {
                clickSkewness = clickIntervals.stream().mapToDouble(v -> Math.pow((v - mean) / sd, 3)).average().orElse(0);
                // Excess kurtosis: subtracting 3 makes a normal distribution read 0.
                clickKurtosis = clickIntervals.stream().mapToDouble(v -> Math.pow((v - mean) / sd, 4)).average().orElse(0) - 3.0;
            }
            // Index 1 is the previous interval because the new one was just added at index 0.
            // Example: 101 after 100 ms is within 2 ms and extends the run.
            if (Math.abs(interval - clickIntervals.get(1)) <= 2) consistentClickCount++; else consistentClickCount = 0;
            // Intervals under 40 ms build the burst count, above 150 ms reset it, and anything
            // between leaves it unchanged.
            if (interval < 40) burstCount++; else if (interval > 150) burstCount = 0;
        }
    }
    public void addClickDelay(int delay) { clickDelays.addLast(delay); while (clickDelays.size() > HISTORY) clickDelays.pollFirst(); }
    public double getClickVariance() {
        if (clickDelays.isEmpty()) return 0.0;
        double mean = clickDelays.stream().mapToInt(Integer::intValue).average().orElse(0);
        // Population variance of the delays in ms squared; with no delays it is 0.
        return clickDelays.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0);
    }
    /** Arm swings in the last second (clickDelays are intervals between swings). */
    public int getCps() {
        int sum = 0, n = 0;
        // Walks the delays from newest to oldest and counts them until they add up to a second.
        // Example: twenty 100 ms delays stop after ten, giving 10.
        for (Iterator<Integer> it = clickDelays.descendingIterator(); it.hasNext() && sum < 1000; n++) sum += it.next();
        // Gives 0 once the last swing is over a second old, even if the stored delays would add up
        // to clicks.
        return System.currentTimeMillis() - lastAnimationTime > 1000L ? 0 : n;
    }
    public void incrementCriticalStreak() { criticalStreak++; }
    public void incrementMicroHopStreak() { microHopStreak++; microHopCount++; }
    public void incrementInvalidCriticals() { invalidCriticalCount++; }
    public void incrementInstantBlocks() { instantBlockCount++; }
    /**
     * Landing clears the micro-hop count; microHopStreak is left alone.
     */
    public void updateOnGround(boolean ground) { if (ground) microHopCount = 0; onGround = ground; }
    /** Blocking state change: a new block start records the interval since the previous one. */
    public void updateBlocking(boolean isBlocking) {
        long now = System.currentTimeMillis();
        // Only a change from not blocking to blocking counts; staying blocked records nothing.
        if (isBlocking && !blocking) {
            if (lastBlockTime > 0) {
                synchronized (autoBlockIntervals) {
                    autoBlockIntervals.addLast(now - lastBlockTime);
                    while (autoBlockIntervals.size() > HISTORY) autoBlockIntervals.pollFirst();
                }
            }
            lastBlockTime = now;
        }
        blocking = isBlocking;
    }
    public void markFastArmorClick() { fastArmorClicks++; }
    /** Fast armour clicks fade: one is forgiven per 3 s since the inventory opened. */
    public void updateFastArmorClicks() {
        // Each call made after the inventory has been open for over 3 s takes one click away, down
        // to 0.
        if (inventoryOpenTime > 0 && System.currentTimeMillis() - inventoryOpenTime > 3000L) fastArmorClicks = Math.max(0, fastArmorClicks - 1);
    }
    /** Sum of recent block-break duration penalties (ms). */
    public double breakPenaltyScore() { return breakPenalties.stream().mapToLong(Long::longValue).sum(); }
    public void addCrystalTime(long now) {
        crystalTimes.add(0, now);
        // Keeps only crystal times from the last second. Example: times 0, 600 and 1200 ms leave
        // 600 and 1200 after the last add.
        crystalTimes.removeIf(t -> now - t > 1000L);
    }
    public void setPredictionVl(int vl) { predictionVl = vl; }
    public void setSmoothingVl(int vl) { smoothingVl = vl; smoothingVlUpdated = System.currentTimeMillis(); }
    public void setSnapVl(int vl) { snapVl = vl; snapVlUpdated = System.currentTimeMillis(); }

    // ---- packets ----
    /** Records a packet timestamp: duplicates (same ms) and out-of-order times are counted. */
    public void recordPacket(long time) {
        // Example: packets at 100, 100, 90 and 110 ms count one duplicate and one out-of-order
        // packet and leave lastRecordedPacket at 110.
        if (time == lastRecordedPacket) duplicatePackets++;
        else if (time < lastRecordedPacket) outOfOrderPackets++;
        // Keeps the highest time seen, so one late packet does not lower the reference for later
        // packets.
        lastRecordedPacket = Math.max(time, lastRecordedPacket);
        packetTimes.add(time);
        while (packetTimes.size() > 60) packetTimes.poll();
    }
    /**
     * Records a weighted signal under id, then the packet time itself.
     */
    public void recordPacket(String id, double weight, long now) { recordSignal(id, weight, now); recordPacket(now); }
    /** Adds an interval and refreshes timerConsistency (its standard deviation) and perfectTimerCount. */
    public void recordPacketInterval(long interval) {
        packetIntervals.add(interval);
        while (packetIntervals.size() > HISTORY) packetIntervals.poll();
        double mean = packetIntervals.stream().mapToLong(Long::longValue).average().orElse(0);
        // Population standard deviation of the last HISTORY intervals, in ms; lower means more
        // regular timing.
        timerConsistency = Math.sqrt(packetIntervals.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0));
        // Counts consecutive intervals of exactly 50 ms, one tick; any other value restarts it.
        if (interval == 50L) perfectTimerCount++; else perfectTimerCount = 0;
    }

    // ---- entity position tracking (packet threads) ----
    public PositionSnapshot getTrackedPosition(int entityId) { return trackedEntities.get(entityId); }
    public void setTrackedPosition(int entityId, PositionSnapshot snapshot) {
        trackedEntities.put(entityId, snapshot);
        // Stores the snapshot object itself as the latest entry, but history gets a new snapshot
        // that holds only the position.
        recordEntityPosition(entityId, snapshot.posX, snapshot.posY, snapshot.posZ);
    }
    public void updateTrackedPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        PositionSnapshot s = trackedEntities.get(entityId);
        // The first update for an entity creates a snapshot; later ones change it in place and
        // refresh its timestamp.
        if (s == null) trackedEntities.put(entityId, s = new PositionSnapshot(entityId, x, y, z, yaw, pitch));
        else { s.posX = x; s.posY = y; s.posZ = z; s.yaw = yaw; s.pitch = pitch; s.timestamp = System.currentTimeMillis(); }
        recordEntityPosition(entityId, x, y, z);
    }
    private void recordEntityPosition(int entityId, double x, double y, double z) {
        Deque<PositionSnapshot> d = entityPositions.computeIfAbsent(entityId, k -> new ConcurrentLinkedDeque<>());
        // History snapshots store yaw and pitch as 0, so only positions from this history are
        // meaningful.
        d.addFirst(new PositionSnapshot(entityId, x, y, z, 0.0f, 0.0f));
        while (d.size() > HISTORY) d.pollLast();
    }
    /** Client-side positions of an entity, newest first. */
    public List<PositionSnapshot> getPositionHistory(int entityId) {
        Deque<PositionSnapshot> d = entityPositions.get(entityId);
        // An unknown entity gives an empty list rather than null; either way the caller gets a new
        // list.
        return d == null ? new ArrayList<>() : new ArrayList<>(d);
    }

    // ---- items and inventory ----
    public void setItemUsing(boolean using) { usingItem = using; if (using) lastUseMillis = System.currentTimeMillis(); }
    public void setUsingItem(boolean using) { setItemUsing(using); }
    public void setInventoryOpen(boolean open) {
        // Only the change from closed to open stamps the time, and closing clears it, so an
        // inventory that stays open keeps its original time.
        if (open && !inventoryOpen) inventoryOpenTime = System.currentTimeMillis();
        if (!open) inventoryOpenTime = 0L;
        inventoryOpen = open;
    }
    /** Ticks (50 ms) since the inventory was opened, 0 when closed. */
    public int getInventoryOpenTicks() { return inventoryOpen && inventoryOpenTime > 0 ? (int) ((System.currentTimeMillis() - inventoryOpenTime) / 50L) : 0; }
    public int getInventoryTicks() { return getInventoryOpenTicks(); }
    public double getTotemIntervalDeviation() {
        // Fewer than two intervals give Double.MAX_VALUE, so a lack of data never looks like
        // perfectly regular clicking.
        if (totemClickIntervals.size() < 2) return Double.MAX_VALUE;
        double mean = totemClickIntervals.stream().mapToLong(Long::longValue).average().orElse(0);
        return Math.sqrt(totemClickIntervals.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0));
    }

    // ---- helpers ----
    private static float wrap(float angle) { angle %= 360f; if (angle >= 180f) angle -= 360f; if (angle < -180f) angle += 360f; return angle; }
    /**
     * Adds at the head and trims the tail to 40 while holding the list's lock.
     */
    private static <T> void push(LinkedList<T> list, T value) { synchronized (list) { list.addFirst(value); while (list.size() > 40) list.removeLast(); } }
    /**
     * Removes from the end, which in newest-first lists drops the oldest entries, until HISTORY
     * remain.
     */
    private static void trim(List<?> list) { while (list.size() > HISTORY) list.remove(list.size() - 1); }
}
