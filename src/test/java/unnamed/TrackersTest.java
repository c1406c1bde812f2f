/*
 * Exercises the behaviour trackers through restarts that reuse one temporary data folder: the
 * click baseline kept in behavioral_baseline.yml, trust levels in trust.yml, consensus between
 * checks, and the replay file written once three checks agree. restart stops the server and start
 * builds a new one on the same folder, replacing both server and plugin, so a test reads plugin
 * afresh after either. Entries in the files are keyed by the offline UUID that uuid derives from
 * the player's name, and Bob is moved to x 2 to stand within Alex's reach before the attacks.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.alpha.alphaac.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import server.StandInServer;

/** Issue 8: baseline, consensus, trust and replays through the enabled plug-in. */
class TrackersTest extends PluginTestBase {
    /** Stops the plug-in and starts it again on the same server folder. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    void start() throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(out, true, "UTF-8"));
        plugin = (Main) server.plugin;
    }

    File data(String name) { return new File(plugin.getDataFolder(), name); }

    static String uuid(String name) {
        // The name-based UUID of an offline-mode player: "OfflinePlayer:" plus the name, hashed by
        // nameUUIDFromBytes.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Alex hits Bob once a tick, n times.
     */
    void attacks(int n) { for (int i = 0; i < n; i++) run("attack Alex Bob", "tick 1"); }

    @Test
    void baselineWrittenOnQuitAndReadBackAfterRestart() throws Exception {
        run("join Alex", "join Bob", "move Bob 2 65 0");
        attacks(20);
        run("quit Alex");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("behavioral_baseline.yml"));
        // At least ten samples from twenty attacks must reach the file by the quit.
        assertTrue(saved.getInt(uuid("Alex") + ".samples") >= 10, "Alex's session merged into the file");
        restart();
        run("join Alex");
        assertTrue(output().contains("Loaded behavioral baseline for Alex"), output());
    }

    @Test
    void threeChecksReachConsensusAndRecordAReplay() throws Exception {
        run("join Alex", "join Bob", "move Bob 2 65 0");
        // BadPackets (pitch 95), then Killaura and TickBase on the attacks
        for (int i = 0; i < 5; i++) run("move Alex 0.5 65 0.5 " + i + " 95", "tick 1");
        attacks(15);
        run("tick 5", "quit Alex", "tick 2");
        // Replay files are named after the player and end in .arc, and exactly one is expected.
        File[] replays = data("replays").listFiles((d, n) -> n.startsWith("Alex_") && n.endsWith(".arc"));
        assertEquals(1, replays.length);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(replays[0]))) {
            // The file holds one serialized ReplaySession with the player's name and its frames.
            ReplayRecorder.ReplaySession session = (ReplayRecorder.ReplaySession) in.readObject();
            assertEquals("Alex", session.playerName);
            assertFalse(session.frames.isEmpty());
        }
    }

    @Test
    void timerMergesEachBaselineSampleOnce() throws Exception {
        run("join Alex", "join Bob", "move Bob 2 65 0");
        attacks(20);
        // the one-minute timer merges Alex's session; the quit that follows has nothing new
        run("tick 1200");
        int merged = YamlConfiguration.loadConfiguration(data("behavioral_baseline.yml")).getInt(uuid("Alex") + ".samples");
        assertTrue(merged >= 10, "Alex's session merged by the timer");
        run("quit Alex");
        // The quit leaves the merged count unchanged, so no sample is merged twice.
        assertEquals(merged, YamlConfiguration.loadConfiguration(data("behavioral_baseline.yml")).getInt(uuid("Alex") + ".samples"));
    }

    @Test
    void consensusDropsFlagsOlderThanTwoMinutes() throws Exception {
        // Alex's ping of 50 ms keeps him out of ReducedDebug, which flags idle players under 5 ms
        run("join Steve op", "join Alex", "ping Alex 50", "join Bob", "move Bob 2 65 0");
        // BadPackets and Speed now, Killaura two minutes later: three checks, but not together
        run("move Alex 0.5 65 0.5 0 95", "tick 1", "move Alex 0.5 65 0.5 1 95", "tick 1", "move Alex 2 65 0", "tick 2420");
        run("move Alex 0.5 65 0.5 0 0", "tick 1", "attack Alex Bob", "tick 1", "quit Alex", "tick 2");
        assertTrue(output().contains("failed §bKillaura"), output());
        // Without three checks inside the window, no replay is written.
        assertEquals(0, data("replays").listFiles((d, n) -> n.startsWith("Alex_")).length);
    }

    @Test
    void trustSavedOnStopAndLoadedOnJoin() throws Exception {
        run("join Alex");
        server.stop();
        YamlConfiguration trust = YamlConfiguration.loadConfiguration(data("trust.yml"));
        // A new player's trust starts at 1.0.
        assertEquals(1.0, trust.getDouble(uuid("Alex")));
        trust.set(uuid("Alex"), 0.3);
        trust.save(data("trust.yml"));
        // The server starts again on the lowered trust of 0.3 in the file.
        start();
        run("join Alex");
        PlayerData alex = plugin.getPlayerData(player("Alex"));
        assertEquals(0.3, alex.trustLevel);
    }

    @Test
    void profileShiftNeedsSixOutliersOverThreeSigmaThenTakesTwoOff() throws Exception {
        // baseline cps 6 with deviation 2: 13 is z=3.5, 12 is z=3.0 (not over)
        Files.writeString(data("behavioral_baseline.yml").toPath(),
                uuid("Alex") + ":\n  avgCps: 6.0\n  cpsVariance: 4.0\n  samples: 50\n");
        restart();
        run("join Steve op", "join Alex");
        var alex = player("Alex");
        BehaviorBaselineManager baseline = plugin.baselineManager;
        // Ten clicks at 12 sit at z 3.0 and are not outliers.
        for (int i = 0; i < 10; i++) baseline.recordClick(alex, 12);
        assertEquals(0, plugin.getPlayerData(alex).violations);
        int[] vl = new int[8];
        for (int i = 0; i < 8; i++) {
            baseline.recordClick(alex, 13);
            vl[i] = plugin.getPlayerData(alex).violations;
        }
        // Clicks at 13 count as outliers: the sixth brings the first violation, the seventh none,
        // and the eighth another.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 1, 2}, vl);
        assertTrue(output().contains("failed §bProfileShift"), output());
    }

    @Test
    void consensusRules() throws Exception {
        run("join Alex");
        var alex = player("Alex");
        FlagConsensus c = new FlagConsensus();
        // the worked example: 0.9, 0.6 (weight 0.8), 0.8
        c.recordFlag(alex, "Killaura", 0.9, "a");
        // Two flags from two checks are not a consensus; a third check's flag is.
        assertFalse(c.recordFlag(alex, "Reach", 0.6, "b").flagged);
        assertTrue(c.recordFlag(alex, "Fly", 0.8, "c").flagged);
        // consistency 0.59 is under 0.60
        FlagConsensus spread = new FlagConsensus();
        spread.recordFlag(alex, "X", 0.5, "");
        spread.recordFlag(alex, "Y", 1.0, "");
        assertFalse(spread.recordFlag(alex, "Z", 1.5, "").flagged);
        // agreeing but weak levels: confidence under 0.7
        FlagConsensus weak = new FlagConsensus();
        weak.recordFlag(alex, "X", 0.5, "");
        weak.recordFlag(alex, "Y", 0.5, "");
        assertFalse(weak.recordFlag(alex, "Z", 0.5, "").flagged);
        // consistency under 0.3 drops the flags: three agreeing checks are needed again
        FlagConsensus reset = new FlagConsensus();
        reset.recordFlag(alex, "X", 0.1, "");
        reset.recordFlag(alex, "Y", 5.0, "");
        // Levels 0.1, 5 and 20 agree too little, so the flags are dropped.
        assertEquals("consensus not reached", reset.recordFlag(alex, "Z", 20.0, "").reason);
        reset.recordFlag(alex, "X", 1.0, "");
        assertFalse(reset.recordFlag(alex, "Y", 1.0, "").flagged);
        assertTrue(reset.recordFlag(alex, "Z", 1.0, "").flagged);
    }

    @Test
    void evenYawStepsFlagStatisticalAimAssist() {
        run("join Steve op", "join Alex");
        // Yaw steps of exactly 2 degrees, one each tick, for 42 moves.
        for (int i = 1; i <= 42; i++) run("move Alex 0.5 65 0.5 " + (2 * i) + " 0", "tick 1");
        assertTrue(received("Steve").contains("failed §bAimAssist (Statistical)"), output());
    }
}
