/*
 * Drives the plugin's combat, block-breaking, bow, armour and aim checks through scripted host
 * commands, then asserts on the alert text staff receive and on the host's log of cancelled
 * actions. Each test joins players who hold the alerts permission, places them with teleports and
 * moves, and replays swings, attacks, clicks and packets. Several tests sleep real milliseconds
 * because the scenarios depend on wall-clock gaps between hits. The duel, stand and hit helpers
 * build the usual scene of alice facing bob. The last three tests fill PlayerData sample lists and
 * call the statistical checks directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class CombatChecksTest extends PluginTestBase {

    /** Spawns an entity through the host and returns its id. */
    private int spawn(String type, double x, double y, double z) {
        run("spawn " + type + " " + x + " " + y + " " + z);
        // The output holds every line written so far, so the loop keeps the last "spawned ... id
        // N" match, which is the one this spawn just wrote; -1 comes back only when no match
        // exists at all.
        Matcher m = Pattern.compile("spawned \\S+ id (\\d+)").matcher(output());
        int id = -1;
        while (m.find()) id = Integer.parseInt(m.group(1));
        return id;
    }

    private PlayerData join(String name) {
        // With alphaac.alerts the player is sent every alert, including flags raised on other
        // players, which is how bob's Velocity flag later shows up in alice's messages.
        run("join " + name, "perm " + name + " alphaac.alerts");
        return plugin.getPlayerData(player(name));
    }

    @Test
    void hitPastReachFlagsReachAndIsCancelledWhileANormalHitIsNot() {
        join("alice");
        // The two zombies differ only in x, 2.5 against 5.8, so only the second hit is far enough
        // to fail Reach.
        int near = spawn("zombie", 2.5, 65, 0.5), far = spawn("zombie", 5.8, 65, 0.5);
        // A swing goes before each attack so the hit is not also counted as a swingless one.
        run("swing alice", "attack alice " + near);
        assertFalse(received("alice").contains("failed §bReach"));
        assertTrue(output().contains("hit ZOMBIE " + near));
        run("swing alice", "attack alice " + far);
        assertTrue(received("alice").contains("failed §bReach"));
        assertTrue(output().contains("[alice] attack cancelled"));
    }

    @Test
    void fastBreakingFlagsFastBreak() {
        join("alice");
        // Each stone is broken one tick after it is placed, twelve times over, a pace the
        // FastBreak check must flag before the loop ends.
        for (int z = 1; z <= 12; z++) run("setblock 2 65 " + z + " stone", "break alice 2 65 " + z, "tick 1");
        assertTrue(received("alice").contains("failed §bFastBreak"));
    }

    @Test
    void fastBowFlagsFastBowAndCancelsTheShot() {
        join("alice");
        run("give alice bow");
        // Every round draws the bow for only two ticks and then shoots at force 1.0, so each shot
        // claims a full-force draw in a fraction of the time a full draw takes.
        for (int i = 0; i < 6; i++) run("use alice", "tick 2", "shoot alice 1.0", "tick 2");
        assertTrue(received("alice").contains("failed §bFastBow §8(§7full-force"));
        assertTrue(output().contains("[alice] shot cancelled"));
    }

    @Test
    void fastArmorClicksFlagAutoArmor() {
        join("alice");
        run("give alice diamond_chestplate 1 38", "give alice diamond_helmet 1 39", "click alice 5"); // the helmet on the cursor
        // Each time the inventory opens: swap the cursor's piece into the chestplate slot, then, within 80 ms of the
        // opening, put the other piece down in the helmet slot and pick it up again
        for (int i = 0; i < 8; i++) run("packet alice CLOSE_WINDOW 0", "click alice 6", "tick 1", "click alice 5", "click alice 5");
        assertTrue(received("alice").contains("failed §bAutoArmor"));
    }

    @Test
    void rapidCrystalPlacementsFlagCrystalAuraThroughCrystalAuraCheck() {
        join("alice");
        run("give alice end_crystal 64 0", "setblock 3 64 3 obsidian");
        // Eight placements on the same obsidian with no ticks between them give the inhuman
        // placement speed the alert names.
        for (int i = 0; i < 8; i++) run("use alice block 3 64 3");
        assertTrue(received("alice").contains("failed §bCrystalAura §8(§7Inhuman placement/break speed"));
    }

    /** alice (alerts on, no punishment) and bob standing 2.5 blocks in front of her, done with his teleport grace. */
    private PlayerData duel() {
        // A limit this high keeps the punishment from removing alice mid-test, so every later hit
        // still reaches the checks.
        plugin.getConfig().set("punishment.max-violations", 100000);
        PlayerData data = join("alice");
        run("join bob");
        // bob stands 2.5 blocks along z from alice's usual spot and faces yaw 180, back toward
        // her.
        player("bob").teleport(new Location(server.world(), 0.5, 65, 3.0, 180, 0));
        // Eleven moves that alternate z by 0.01 run out bob's teleport grace; each move still
        // changes his position.
        for (int i = 0; i < 11; i++) run("move bob 0.5 65 " + (3.0 + i % 2 * 0.01) + " 180 0");
        return data;
    }

    /** How many times alice was sent text. */
    private int count(String text) {
        // With limit -1 split keeps trailing empty pieces, so n occurrences always give n + 1
        // pieces, even when the text ends the string. For example, two alerts give three pieces
        // and a count of 2. Pattern.quote makes the § signs and brackets match literally.
        return received("alice").split(Pattern.quote(text), -1).length - 1;
    }

    private void ticks(int n) {
        // Ticks the server directly rather than through run, for long waits of many ticks.
        for (int i = 0; i < n; i++) server.server.tick();
    }

    @Test
    void hitsWhileDeadFlagKillauraUntilTheRespawn() {
        PlayerData data = duel();
        player("alice").setHealth(1);
        // bob's fist charges in 5 ticks and then deals 1
        run("tick 5", "swing bob", "attack bob alice", "move alice 0.5 65 0.5 180 0");
        // Twenty hits while dead, yet exactly one alert is expected, so attack-while-dead reports
        // once for the death and not once per hit.
        for (int i = 0; i < 20; i++) run("attack alice bob");
        String dead = "alice §7failed §bKillaura §8(§7attack-while-dead";
        assertEquals(1, count(dead));
        run("respawn alice");
        // The score raised after the respawn shows that even a higher Killaura score brings no
        // second attack-while-dead alert once alice lives again.
        data.addViolation("Killaura", 10);
        run("swing alice", "attack alice bob");
        assertEquals(1, count(dead));
    }

    @Test
    void hitsRightAfterATeleportFlagPostTeleportAttack() throws InterruptedException {
        duel();
        // Four hits before any teleport set a baseline that must stay clean.
        for (int i = 0; i < 4; i++) run("swing alice", "attack alice bob");
        assertFalse(received("alice").contains("PostTeleportAttack"));
        player("alice").teleport(new Location(server.world(), 0.5, 65, 0.5, 0, 0));
        // The same four hits as before, now 160 ms of real time after a fresh teleport, must flag.
        Thread.sleep(160);
        for (int i = 0; i < 4; i++) run("swing alice", "attack alice bob");
        assertTrue(received("alice").contains("alice §7failed §bPostTeleportAttack"));
    }

    @Test
    void aBurstOfClicksFlagsAutoClicker() {
        duel();
        // Eight swing-and-attack pairs with no pause between them form the burst.
        for (int i = 0; i < 8; i++) run("swing alice", "attack alice bob");
        assertTrue(received("alice").contains("alice §7failed §bAutoClicker §8(§7burst-pattern"));
    }

    @Test
    void aVictimThatTakesNoKnockbackFlagsVelocity() {
        duel();
        for (int i = 0; i < 24; i++) {
            run("swing alice", "attack alice bob");
            // Sixteen ticks between hits leave time for knockback to move bob. He never sends a
            // move, so it is he, not alice, who fails Velocity.
            ticks(16);
        }
        assertTrue(received("alice").contains("bob §7failed §bVelocity §8(§7knockback-ignored"));
        assertFalse(received("alice").contains("alice §7failed §bVelocity"));
    }

    @Test
    void hitsFasterThanTheSwordChargesFlagAttackCooldown() {
        join("alice");
        run("give alice wooden_sword", "swing alice", "attack alice " + spawn("zombie", 0.5, 65, 2.5));
        // A wooden sword charges in 12.5 ticks. In rounds, until the flag: 20 ticks, a charged hit on a new zombie
        // and five hits 2 ticks apart, a move before each hit (the check skips hits below 19 TPS).
        String flag = "alice §7failed §bAttackCooldown";
        // The round loop stops as soon as the flag arrives, so at most five rounds run.
        for (int round = 0; round < 5 && !received("alice").contains(flag); round++) {
            String hit = "attack alice " + spawn("zombie", 0.5, 65, 2.5);
            run("tick 20", "move alice 0.5 65 0.51 0 0", "swing alice", hit);
            for (int i = 0; i < 5; i++) run("move alice 0.5 65 " + (0.5 + i % 2 * 0.01) + " 0 0", "tick 2", "swing alice", hit);
        }
        assertTrue(received("alice").contains(flag));
    }

    @Test
    void hitsWithTheShieldRaisedRightAfterTheLastClickFlagAutoBlock() throws InterruptedException {
        duel();
        // a use and a hit every 30 ms pass the interaction-rate limit
        plugin.getConfig().set("checks.misc.ratelimit", false);
        // Slot 40 is the off-hand, so use raises the shield there while the main hand keeps
        // attacking.
        run("give alice shield 1 40");
        // until the flag (at most 40 hits), so a pause of a loaded machine only delays it
        for (int i = 0; i < 40 && !received("alice").contains("failed §bAutoBlock"); i++) {
            run("swing alice", "use alice", "attack alice bob");
            Thread.sleep(30);
        }
        assertTrue(received("alice").contains("alice §7failed §bAutoBlock §8(§7instant-block"));
    }

    @Test
    void hittingWithTheInventoryOpenFlagsInventoryCombatAndIsCancelled() {
        duel();
        // The client-status packet marks alice's inventory as open. Her first three hits pass
        // uncancelled, and only the fourth flags and is cancelled.
        run("packet alice CLIENT_STATUS OPEN_INVENTORY_ACHIEVEMENT");
        for (int i = 0; i < 3; i++) run("swing alice", "attack alice bob");
        assertFalse(output().contains("[alice] attack cancelled"));
        run("swing alice", "attack alice bob");
        assertTrue(received("alice").contains("alice §7failed §bInventoryCombat"));
        // endsWith makes sure the cancel is the very last output line, written for the fourth hit.
        assertTrue(output().trim().endsWith("[alice] attack cancelled"));
    }

    @Test
    void killauraFlagsAHitWithoutSwingAndOneOutOfView() {
        PlayerData data = duel();
        // The shared Killaura score as earlier suspicious hits leave it
        for (int i = 0; i < 3; i++) run("move alice 0.5 65 " + (0.51 + i % 2 * 0.01) + " 0 0");
        // Only the first attack below lacks a swing, so exactly one no-swing alert is expected.
        data.addViolation("Killaura", 60);
        run("attack alice bob", "swing alice", "attack alice bob");
        assertEquals(1, count("§7no-swing"));
        data.addViolation("Killaura", 130);
        // bob stands at larger z. Yaw 0 looks toward +z, so turning alice to yaw 180 puts him
        // behind her and out of her view.
        run("move alice 0.5 65 0.5 180 0", "swing alice", "attack alice bob");
        assertTrue(received("alice").contains("alice §7failed §bKillaura §8(§7out-of-fov"));
    }

    @Test
    void fastBreaksWithHasteFlagBreakDelayAndBreaksAllAroundFlagNuker() {
        join("alice");
        // Haste shortens the legal break time, so the breaks below flag BreakDelay while FastBreak
        // stays silent.
        run("effect alice HASTE 0 60");
        for (int z = 1; z <= 16; z++) run("setblock 2 65 " + z + " stone", "break alice 2 65 " + z, "tick 2");
        assertTrue(received("alice").contains("alice §7failed §bBreakDelay"));
        assertFalse(received("alice").contains("FastBreak"));
        // Six blocks, three away on each side and above and below alice, are broken with no ticks
        // between them, so breaks come from all around her.
        int[][] around = {{3, 65, 0}, {-3, 65, 0}, {0, 65, 3}, {0, 65, -3}, {0, 68, 0}, {0, 62, 0}};
        for (int i = 0; i < 30; i++) {
            // i % 6 cycles through the six spots five times, 30 breaks in all.
            int[] b = around[i % around.length];
            run("setblock " + b[0] + " " + b[1] + " " + b[2] + " dirt", "break alice " + b[0] + " " + b[1] + " " + b[2]);
        }
        assertTrue(received("alice").contains("alice §7failed §bNuker"));
    }

    /** Brings {@code name} in at x, z facing yaw, done with the teleport grace. */
    private void stand(String name, double x, double z, float yaw) {
        run("join " + name);
        player(name).teleport(new Location(server.world(), x, 65, z, yaw, 0));
        // The same 0.01 z wobble as in duel runs out the teleport grace.
        for (int i = 0; i < 11; i++) run("move " + name + " " + x + " 65 " + (z + i % 2 * 0.01) + " " + yaw + " 0");
    }

    /** alice swings and hits each target in turn, 30 ms apart (past the packet-level multi-hit window). */
    private void hit(String... targets) throws InterruptedException {
        for (String t : targets) {
            run("swing alice", "attack alice " + t);
            Thread.sleep(30);
        }
    }

    @Test
    void switchingFastBetweenTargetsAllAroundFlagsMultiAura() throws InterruptedException {
        duel();
        // carol stands at x 3.0 facing yaw 90 (toward -x) and dave at x -2.0 facing yaw -90
        // (toward +x), both turned back toward alice at x 0.5.
        stand("carol", 3.0, 0.5, 90);
        stand("dave", -2.0, 0.5, -90);
        // Six rounds on bob alone must not raise MultiAura.
        for (int i = 0; i < 6; i++) hit("bob");
        assertFalse(received("alice").contains("MultiAura"));
        // Cycling bob, carol and dave 30 ms apart gives fast switches across three targets, which
        // raises all three MultiAura details.
        for (int i = 0; i < 4; i++) hit("bob", "carol", "dave");
        String got = received("alice");
        assertTrue(got.contains("alice §7failed §bMultiAura §8(§7rapid-switch"));
        assertTrue(got.contains("alice §7failed §bMultiAura §8(§7multi-target"));
        assertTrue(got.contains("alice §7failed §bMultiAura §8(§73 targets"));
    }

    @Test
    void hitsThatTurnOver85DegreesToAnotherTargetFlagMultiAura() throws InterruptedException {
        duel();
        stand("carol", 3.0, 0.5, 90);
        stand("dave", -2.0, 0.5, -90);
        // 280 ms apart: each hit is past the rotation checks' 250 ms cooldown and the 120 ms of onAttack's own switch test
        for (String t : new String[] {"carol", "carol", "dave", "carol", "dave"}) {
            hit(t);
            // Added to the 30 ms inside hit, this spaces the hits 280 ms apart.
            Thread.sleep(250);
        }
        assertTrue(received("alice").contains("alice §7failed §bMultiAura §8(§7rapid-switch"));
    }

    @Test
    void hitsWhoseLookRayMissesTheTargetFlagHitbox() throws InterruptedException {
        duel();
        // At yaw 0 alice looks straight along z at bob, so these hits land inside his box.
        run("move alice 0.5 65 0.3 0 0");
        for (int i = 0; i < 10; i++) hit("bob");
        assertFalse(received("alice").contains("Hitbox"));
        // Yaw 90 turns her side-on, so her look ray misses bob while she stays in reach.
        run("move alice 0.5 65 0.3 90 0");
        for (int i = 0; i < 10; i++) hit("bob");
        assertTrue(received("alice").contains("alice §7failed §bHitbox"));
    }

    @Test
    void hitsAtTheTopOfTinyHopsFlagCriticals() throws InterruptedException {
        duel();
        for (int i = 0; i < 4; i++) hit("bob");
        assertFalse(received("alice").contains("Criticals"));
        for (int i = 0; i < 6; i++) {
            // Two rises of 0.01 block, then the hit, then back to 65: a hop far lower than a jump,
            // with the hit at its top.
            run("move alice 0.5 65.01 0.5 0 0", "move alice 0.5 65.02 0.5 0 0");
            hit("bob");
            run("move alice 0.5 65 0.5 0 0");
        }
        assertTrue(received("alice").contains("alice §7failed §bCriticals §8(§7micro-hop-crit"));
    }

    @Test
    void hitsWhileClaimingAirOnTheGroundFlagCriticalsGroundSpoof() throws InterruptedException {
        duel();
        // alice stands on the stone but reports every move as off the ground
        for (int i = 0; i < 10; i++) {
            // The trailing false reports the move as off the ground. The first four moves only set
            // up that claim, and hits start from i = 4.
            run("move alice " + (0.5 + i % 2 * 0.01) + " 65 0.5 0 0 false");
            if (i >= 4) hit("bob");
        }
        assertTrue(received("alice").contains("alice §7failed §bCriticals §8(§7instant-criticals (ground-spoof)"));
    }

    @Test
    void hitsAtOneHeightOfTheTargetFlagAimAssist() throws InterruptedException {
        duel();
        for (int i = 0; i < 30; i++) {
            // Pitch cycles 0, 4, 8, 12 and 16, so these hits strike bob at varied heights. The
            // next 30 hits all keep the last pitch, 16.
            run("move alice 0.5 65 0.5 0 " + (i % 5) * 4);
            hit("bob");
        }
        assertFalse(received("alice").contains("locked-hit-height"));
        for (int i = 0; i < 30; i++) hit("bob");
        assertTrue(received("alice").contains("alice §7failed §bAimAssist §8(§7locked-hit-height"));
    }

    @Test
    void turnsInCombatBySubStepAmountsFlagAimAssistRoboticGcd() {
        plugin.getConfig().set("punishment.max-violations", 100000);
        join("alice");
        run("join bob");
        int zombie = spawn("zombie", 0.5, 65, 2.5);
        // Both players hit the zombie first, so both count as in combat while they turn.
        run("attack alice " + zombie, "attack bob " + zombie);
        // alice turns by amounts that share no step of any mouse sensitivity, bob by uneven multiples of 0.1
        double yaw = 0;
        for (int i = 1; i <= 45; i++) {
            // alice turns by 0.3 + 0.0137 × (7i mod 11); for example, i = 1 gives 0.3959. bob's
            // yaw is 0.4i, plus 0.1 on odd i, giving 0.5, 0.8 and 1.3, so his steps are always
            // multiples of 0.1.
            run("move alice 0.5 65 0.5 " + (yaw += 0.3 + 0.0137 * (i * 7 % 11)) + " 0", "move bob 0.5 65 0.5 " + (0.4f * i + 0.1f * (i % 2)) + " 0");
        }
        assertTrue(received("alice").contains("alice §7failed §bAimAssist §8(§7robotic-gcd"));
        assertFalse(received("alice").contains("bob §7failed §bAimAssist §8(§7robotic-gcd"));
    }

    @Test
    void sprintHitsThatKeepTheSpeedFlagKeepSprint() throws InterruptedException {
        duel();
        // With cancelEvents off, flagged hits still go through, so every hit in both rounds is
        // followed by the move after it.
        plugin.cancelEvents = false;
        run("sprint alice true");
        double x = 0.5;
        for (int i = 0; i < 12; i++) {
            // Each hit sits between moves of 0.28 and 0.168. 0.168 is 0.6 × 0.28, the slowdown a
            // sprint hit brings, so this round must stay clean.
            run("move alice " + (x += 0.28) + " 65 0.5 0 0");
            hit("bob");
            run("move alice " + (x += 0.168) + " 65 0.5 0 0");
        }
        assertFalse(received("alice").contains("KeepSprint"));
        for (int i = 0; i < 12; i++) {
            // Here the move after each hit stays 0.28, keeping full speed through the hit, which
            // is what KeepSprint flags.
            run("move alice " + (x -= 0.28) + " 65 0.5 0 0");
            hit("bob");
            run("move alice " + (x -= 0.28) + " 65 0.5 0 0");
        }
        assertTrue(received("alice").contains("alice §7failed §bKillaura §8(§7KeepSprint"));
    }

    @Test
    void sprintingWhileDrawingABowFlagsNoSlow() throws InterruptedException {
        duel();
        // Moves and hits together pass the packet-rate limit of the movement checks
        plugin.getConfig().set("checks.movement.antidisabler", false);
        // the same hits keep the sprint speed, and a cancelled KeepSprint hit would not reach NoSlow
        plugin.cancelEvents = false;
        run("give alice bow", "sprint alice true");
        for (int i = 0; i < 36; i++) {
            // Halfway through, alice uses the block while holding the bow. The sprint moves go on,
            // and the later ones flag NoSlow.
            if (i == 18) {
                assertFalse(received("alice").contains("NoSlow"));
                run("use alice block 0 64 2");
            }
            // x alternates between 0.75 and 0.5, a 0.25 move each time.
            run("move alice " + (i % 2 == 0 ? 0.75 : 0.5) + " 65 0.5 0 0");
            hit("bob");
        }
        assertTrue(received("alice").contains("alice §7failed §bNoSlow §8(§7sprint-item"), received("alice"));
    }

    @Test
    void aBurstOfHitsAroundASprintStopFlagsWTap() throws InterruptedException {
        duel();
        // The attack times it reads are kept at most every 250 ms
        for (int i = 0; i < 6; i++) {
            hit("bob");
            Thread.sleep(230);
        }
        assertFalse(received("alice").contains("WTap"));
        // Sprint turned on and then off marks a sprint stop right before a burst of eight hits 30
        // ms apart.
        run("sprint alice true", "sprint alice false");
        for (int i = 0; i < 8; i++) hit("bob");
        assertTrue(received("alice").contains("alice §7failed §bWTap §8(§7sprint-reset"));
    }

    @Test
    void hitsThatAlwaysFollowAMoveAtOnceFlagTimer() throws InterruptedException {
        duel();
        for (int i = 0; i < 16; i++) {
            // Every hit follows its move at once, giving the fixed move-then-hit order the Timer
            // alert names.
            run("move alice 0.5 65 " + (0.5 + i % 2 * 0.01) + " 0 0");
            hit("bob");
        }
        assertTrue(received("alice").contains("alice §7failed §bTimer §8(§7fixed-timer-pattern"));
    }

    @Test
    void sprintHitsOnATargetBehindFlagKillAuraThroughCombatChecks() throws Exception {
        PlayerData data = duel();
        // alice joined 6 s ago: past the 5 s join grace these checks wait for
        java.lang.reflect.Field joined = PlayerData.class.getDeclaredField("joinTime");
        joined.setAccessible(true);
        joined.setLong(data, System.currentTimeMillis() - 6000);
        // 30 moves at once pass the packet-rate limit of the movement checks
        plugin.getConfig().set("checks.movement.antidisabler", false);
        run("sprint alice true");
        // Ten sprint hits before she turns set a baseline without backwards-sprint-hit.
        for (int i = 0; i < 10; i++) hit("bob");
        assertFalse(received("alice").contains("backwards-sprint-hit"));
        // Thirty moves at yaw 180 turn alice's back to bob, so the next sprint hits land on a
        // target behind her.
        for (int i = 0; i < 30; i++) run("move alice 0.5 65 " + (0.5 + i % 2 * 0.01) + " 180 0");
        for (int i = 0; i < 16; i++) hit("bob");
        String got = received("alice");
        assertTrue(got.contains("alice §7failed §bKillAura §8(§7backwards-sprint-hit"));
        assertTrue(got.contains("alice §7failed §bKillAura §8(§7silent-aim"));
    }

    // ---- statistics helpers the checks rest on ----

    @Test
    void botProbabilityIsHighForRoboticRotationsAndLowForHumanOnes() {
        List<Float> robotic = new ArrayList<>(Collections.nCopies(20, 1.5f)), flat = new ArrayList<>(Collections.nCopies(20, 0.5f));
        List<Float> yaw = new ArrayList<>(), pitch = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Yaw 0.4 + 0.6 × (7i mod 13) and pitch 0.35 × (5i mod 11) spread irregularly; for
            // example, i = 1 gives yaw 4.6 and pitch 1.75.
            yaw.add((float) (0.4 + (i * 7 % 13) * 0.6));
            pitch.add((float) ((i * 5 % 11) * 0.35));
        }
        // Nine identical yaw values score exactly 0.0, while twenty identical ones score above
        // 0.8.
        assertEquals(0.0, BotProbabilityModel.calculateBotProbability(robotic.subList(0, 9), flat), 1e-9);
        assertTrue(BotProbabilityModel.calculateBotProbability(robotic, flat) > 0.8);
        assertTrue(BotProbabilityModel.calculateBotProbability(yaw, pitch) < 0.5);
    }

    @Test
    void kolmogorovSmirnovFlagsIntervalsThatAreNotExponential() {
        PlayerData data = join("alice");
        KolmogorovSmirnovCheck ks = new KolmogorovSmirnovCheck();
        // Exponential intervals (quantiles of mean 100 ms) pass
        for (int i = 0; i < 60; i++) data.intervalSamples.add(Math.round(-100 * Math.log(1 - (i + 0.5) / 60)));
        // The handler is called several times on the same samples to show that repeated runs stay
        // clean.
        for (int i = 0; i < 5; i++) ks.handle(player("alice"), data, null);
        assertFalse(received("alice").contains("KolmogorovSmirnov"));
        // Metronomic intervals fail from the third run
        data.intervalSamples.clear();
        data.intervalSamples.addAll(Collections.nCopies(60, 100L));
        for (int i = 0; i < 3; i++) ks.handle(player("alice"), data, null);
        assertTrue(received("alice").contains("failed §bKolmogorovSmirnov"));
    }

    @Test
    void rotationEntropyFlagsRepeatedYawDeltasOnly() {
        PlayerData data = join("alice");
        RotationEntropyCheck entropy = new RotationEntropyCheck();
        // (i mod 16) + 0.5 gives sixteen distinct deltas from 0.5 to 15.5, each used two or three
        // times.
        for (int i = 0; i < 40; i++) data.yawDeltas.add((float) (i % 16) + 0.5f);
        for (int i = 0; i < 8; i++) entropy.handle(player("alice"), data, null);
        assertFalse(received("alice").contains("rotation-entropy"));
        data.yawDeltas.clear();
        // Forty equal deltas of 2.0 carry no entropy, which the check must flag within six runs.
        data.yawDeltas.addAll(Collections.nCopies(40, 2.0f));
        for (int i = 0; i < 6; i++) entropy.handle(player("alice"), data, null);
        assertTrue(received("alice").contains("rotation-entropy"));
    }
}
