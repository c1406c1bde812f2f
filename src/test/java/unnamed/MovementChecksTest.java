/*
 * Drives the plug-in's movement checks by feeding scripted input lines through run (joins, moves,
 * block changes, teleports, placements, hits and ticks), then reads back the alerts that reached
 * Staff. A typical test joins Staff as an operator and A as the subject, turns event cancelling
 * off so a flagged move still lands, plays a legal pattern and asserts no flag, then plays a
 * cheating one and asserts the flag text and reason. The helpers share one rule: at clears the
 * teleport grace so the next move is judged, walk pairs each move with a tick, and moves runs no
 * tick between moves.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Issue 4: the movement checks through the enabled plug-in, driven by moves, placements, teleports and velocity. */
class MovementChecksTest extends PluginTestBase {
    /** The alerts staff received, colour codes stripped. */
    String flags() {
        StringBuilder b = new StringBuilder();
        // Only lines containing "failed" count as alerts, and replaceAll drops each section sign
        // with the character after it, so "§bSpeed" reads "Speed" and assertions match plain text
        // such as "A failed Speed".
        for (String l : player("Staff").received) if (l.contains("failed")) b.append(l.replaceAll("§.", "")).append('\n');
        return b.toString();
    }

    void join() {
        // Staff joins as an operator, which is how the alerts reach it; A is the player whose
        // moves every test makes.
        run("join Staff op", "join A");
    }

    /** Puts A at x y z by a teleport and lets the teleport grace run out without a move. */
    void at(double x, double y, double z) {
        player("A").teleport(new Location(server.world(), x, y, z));
        // Zeroing the grace right after the teleport makes the very next move count, instead of
        // being excused as the landing of the teleport.
        plugin.getPlayerData(player("A")).setTeleportGrace(0);
    }

    /** n moves of A from x y z by dx dy dz each, "rest" giving yaw, pitch and the ground claim. */
    void moves(double x, double y, double z, double dx, double dy, double dz, int n, String rest) {
        // Positions are absolute: move i goes to the start plus i steps, so the first move is
        // already one step from x y z; with n 4 and dx 0.3, A ends 1.2 past x.
        for (int i = 1; i <= n; i++) run(String.format("move A %.3f %.3f %.3f %s", x + dx * i, y + dy * i, z + dz * i, rest));
    }

    void walk(double x0, double z0, double step, int moves) {
        // A walks along +x at y 65 on a fixed z, one tick after each move, so step is the distance
        // per tick: 0.2 passes unflagged below and 1.0 flags Speed.
        for (int i = 1; i <= moves; i++) run(String.format("move A %.3f 65 %.3f", x0 + step * i, z0), "tick 1");
    }

    @Test
    void legalWalkIsNotFlaggedAndKeepsASafeLocation() {
        join();
        // Forty moves of 0.2 a tick, a legal walk; the safe location left behind is where a
        // set-back would send A.
        walk(0.5, 0.5, 0.2, 40);
        assertEquals("", flags());
        assertNotNull(plugin.getPlayerData(player("A")).safeLocation);
    }

    @Test
    void speedIsFlaggedAndTheMoveCancelledOnlyWithCancelOnFlag() {
        join();
        walk(0.5, 0.5, 1.0, 8);
        assertTrue(flags().contains("A failed Speed"), flags());
        // With cancelling on, the flagged move is undone and A goes back to where the walk began,
        // the join point 0.5 65 0.5.
        assertTrue(output().contains("[A] set back to 0.5 65.0 0.5"), output());
        assertEquals(0.5, player("A").getLocation().getX());

        plugin.cancelEvents = false;
        walk(0.5, 0.5, 1.0, 8);
        // With cancelling off, all eight moves of 1.0 land, so A ends at 0.5 + 8 × 1.0 = 8.5.
        assertEquals(8.5, player("A").getLocation().getX(), 1e-9);
    }

    @Test
    void aPlayerGrantedBypassBeforeJoiningIsNotSpeedCheckedAndKeepsTheGrantOnRejoining() {
        // The bypass permission is granted before A joins; the test expects it to hold from the
        // first join and again after the quit and rejoin below.
        run("perm A alphaac.bypass", "join Staff op", "join A", "join B");
        // too fast for a walk, under the blatant-move limit that charges exempt players too
        walk(0.5, 0.5, 0.45, 8);
        run("quit A", "join A");
        walk(0.5, 0.5, 0.45, 8);
        // B walks the same 0.45 steps as a control, so the pace A gets away with is shown to be a
        // flaggable one.
        for (int i = 1; i <= 8; i++) run(String.format("move B %.3f 65 0.5", 0.5 + 0.45 * i), "tick 1");
        assertTrue(flags().contains("B failed Speed"), flags());
        assertFalse(flags().contains("A failed"), flags());
    }

    @Test
    void hoveringInTheAirIsFlaggedAsFlyUnlessTheCheckFilterExemptsIt() {
        join();
        plugin.cancelEvents = false;
        // Slime blocks under the first hover spot, which the check filter is expected to exempt.
        for (int z = 0; z < 4; z++) run("setblock 20 69 " + z + " slime_block");
        at(20.5, 70.5, 0.5);
        // Twenty-five moves of 0.1 along z at a fixed height over the slime, one tick each, with
        // no vertical motion at all.
        for (int i = 1; i <= 25; i++) run(String.format("move A 20.5 70.5 %.2f", 0.5 + i * 0.1), "tick 1");
        assertFalse(flags().contains("Fly"), flags());
        at(0.5, 70, 0.5);
        // The same hover at 0.5 70 with nothing set underneath flags Fly with the hover reason.
        for (int i = 1; i <= 25; i++) run(String.format("move A 0.5 70 %.2f", 0.5 + i * 0.1), "tick 1");
        assertTrue(flags().contains("A failed Fly (hover"), flags());
    }

    @Test
    void turningByTheSameYawEveryMoveIsFlaggedAsPathing() {
        join();
        plugin.cancelEvents = false;
        // Yaw runs 1, 2, 0 from i % 3, so the turn between moves changes sign and size and no
        // steady step appears.
        for (int i = 1; i <= 62; i++) run(String.format("move A %.3f 65 0.5 %d 0", 0.5 + i * 0.2, i % 3), "tick 1");
        assertFalse(flags().contains("Pathing"), flags());
        // Yaw equals i, a steady +1 a move for 70 moves, and x continues from 12.9, where the
        // first run ended (0.5 + 62 × 0.2).
        for (int i = 1; i <= 70; i++) run(String.format("move A %.3f 65 0.5 %d 0", 12.9 + i * 0.2, i), "tick 1");
        assertTrue(flags().contains("A failed Pathing (robotic-yaw-stability"), flags());
    }

    @Test
    void fastMovePacketsAreFlaggedAsTimer() throws InterruptedException {
        join();
        // Forty moves with 20 ms sleeps and no ticks: two and a half times the one move every 50
        // ms that twenty ticks a second give.
        for (int i = 1; i <= 40; i++) {
            run(String.format("move A %.3f 65 0.5", 0.5 + i * 0.2));
            Thread.sleep(20);
        }
        assertTrue(flags().contains("A failed Timer"), flags());
    }

    @Test
    void extraMovePacketsInTheSameTickAreFlaggedAsTimer() {
        join();
        plugin.cancelEvents = false;
        // two move packets a tick, each 0.1 further
        for (int i = 1; i <= 40; i++) run(String.format("move A %.1f 65 0.5", 0.4 + i * 0.2), String.format("move A %.1f 65 0.5", 0.5 + i * 0.2), "tick 1");
        assertTrue(flags().contains("A failed Timer ("), flags());
    }

    @Test
    void stepAndGroundSpoofedFallAreFlagged() {
        join();
        plugin.cancelEvents = false;
        // Each round stands at y 65, then a tick later claims ground a full block up at y 66, five
        // times over.
        for (int i = 0; i < 5; i++) run("move A 0.5 65 0.5", "tick 1", "move A 0.5 66 0.5 0 0 true", "tick 1");
        assertTrue(flags().contains("A failed Step"), flags());

        at(20.5, 85, 20.5);
        // Falling 0.5 a tick from 85 while claiming ground on every move, down to 79 after twelve
        // moves.
        for (int i = 1; i <= 12; i++) run(String.format("move A 20.5 %.2f 20.5 0 0 true", 85 - i * 0.5), "tick 1");
        assertTrue(flags().contains("A failed NoFall (ground-spoof"), flags());
    }

    @Test
    void climbingALadderFasterThanTheClimbSpeedIsFlagged() {
        join();
        plugin.cancelEvents = false;
        // Ladder columns at 30 30 and 40 40, from y 65 to 74.
        for (int y = 65; y < 75; y++) run("setblock 30 " + y + " 30 ladder", "setblock 40 " + y + " 40 ladder");
        at(40.5, 65, 40.5);
        // Climbing 0.1176 a tick on the ladder at 40 40; fifteen moves reach about 66.76 without a
        // flag.
        for (int i = 1; i <= 15; i++) run(String.format("move A 40.5 %.4f 40.5 0 0 false", 65 + i * 0.1176), "tick 1");
        assertFalse(flags().contains("FastClimb"), flags());
        at(30.5, 65, 30.5);
        // Climbing 0.3 a tick on the other ladder goes past the limit, and the flag reports the
        // climb as 0.300.
        for (int i = 1; i <= 15; i++) run(String.format("move A 30.5 %.3f 30.5 0 0 false", 65 + i * 0.3), "tick 1");
        assertTrue(flags().contains("A failed FastClimb (climb 0.300"), flags());
    }

    @Test
    void glidingFasterThanAnElytraCanIsFlaggedAsElytra() {
        join();
        plugin.cancelEvents = false;
        at(0.5, 120, 0.5);
        run("glide A true");
        // Gliding 1.5 a move horizontally while sinking 0.1 stays within what the check allows.
        moves(0.5, 120, 0.5, 1.5, -0.1, 0, 10, "0 10 false");
        assertFalse(flags().contains("Elytra"), flags());
        // The second glide continues from where the first ended (0.5 + 10 × 1.5 = 15.5, 120 − 10 ×
        // 0.1 = 119) at 5 a move, and is reported both as speed and as over-speed with dxz 5.00.
        moves(15.5, 119, 0.5, 5, -0.1, 0, 8, "0 10 false");
        assertTrue(flags().contains("A failed Elytra (speed=5.000"), flags());
        assertTrue(flags().contains("A failed Elytra (over-speed (dxz=5.00"), flags());
    }

    @Test
    void aBoatRisingOrRacingThroughTheAirIsFlagged() {
        join();
        plugin.cancelEvents = false;
        run("spawn boat 0.5 65 0.5");
        // The boat is found among the world's entities by type, and A mounts it by its entity id.
        run("ride A " + server.world().getEntities().stream().filter(e -> e instanceof org.bukkit.entity.Boat).findFirst().orElseThrow().getEntityId());
        // Level moves of 0.4 with a ground claim pass as normal boat travel.
        moves(0.5, 65, 0.5, 0.4, 0, 0, 10, "0 0 true");
        assertFalse(flags().contains("Boat"), flags());
        at(0.5, 90, 0.5);
        // At 90, rising 0.1 a move in the air flags BoatFly with hovering and dy 0.10.
        moves(0.5, 90, 0.5, 0.2, 0.1, 0, 8, "0 0 false");
        assertTrue(flags().contains("A failed BoatFly (hovering (dy=0.10"), flags());
        // Continuing from 2.1 90.8 (0.5 + 8 × 0.2, 90 + 8 × 0.1), 2 a move horizontally while
        // dropping flags BoatSpeed air-speed.
        moves(2.1, 90.8, 0.5, 2, -0.5, 0, 8, "0 0 false");
        assertTrue(flags().contains("A failed BoatSpeed (air-speed (dxz=2.00"), flags());
    }

    @Test
    void walkingOnWaterWithAGroundClaimIsFlaggedAsJesus() {
        join();
        plugin.cancelEvents = false;
        // A row of water at y 64 from x 50 to 59 lies under the path.
        for (int x = 50; x < 60; x++) run("setblock " + x + " 64 50 water");
        at(50.5, 65, 50.5);
        // A crosses it at 0.25 a tick, standing at y 65 with a ground claim, and ends at 55.5,
        // still above the water.
        for (int i = 1; i <= 20; i++) run(String.format("move A %.2f 65 50.5 0 0 true", 50.5 + i * 0.25), "tick 1");
        assertTrue(flags().contains("A failed Jesus"), flags());
    }

    @Test
    void teleportAndVelocityGraceExcuseALongMove() {
        join();
        plugin.cancelEvents = false;
        player("A").teleport(new Location(server.world(), 10.5, 65, 10.5));
        // This 5-block move comes right after the teleport and falls inside its grace.
        run("move A 15.5 65 10.5", "tick 1");
        // Clearing the grace leaves only B's hit to excuse the next long move.
        plugin.getPlayerData(player("A")).setTeleportGrace(0);
        run("join B");
        player("B").teleport(new Location(server.world(), 14.5, 65, 10.5));
        // B's attack gives A velocity, which is expected to excuse the 5-block move to 20.5.
        run("swing B", "attack B A");
        run("move A 20.5 65 10.5", "tick 1");
        assertFalse(flags().contains("ClickTP"), flags());
        // Twenty-five ticks later that velocity no longer counts.
        run("tick 25");
        // Twenty-one small moves at 20.5, 0.1 back and forth along z, with no long move among
        // them.
        for (int i = 1; i <= 21; i++) run(String.format("move A 20.5 65 %.1f", 10.5 + (i % 2) * 0.1), "tick 1");
        // A 5-block jump with neither grace flags ClickTP, reported as 5.00.
        run("move A 25.5 65 10.5", "tick 1");
        assertTrue(flags().contains("A failed ClickTP (5.00"), flags());
    }

    @Test
    void blockPlacedOutOfReachIsFlaggedAndCancelled() {
        join();
        plugin.getConfig().set("checks.misc.ratelimit", false);
        // Stones placed at x 8 while A stands at 0.5 65 0.5, about nine blocks away, so the
        // reported reach starts with 9.
        for (int i = 1; i <= 5; i++) run("place A 8 65 " + i + " stone", "tick 1");
        assertTrue(flags().contains("A failed BlockReach (9."), flags());
        assertTrue(output().contains("[A] place cancelled"), output());
        // The cancelled placement leaves the block at 8 65 5 as air.
        assertEquals(org.bukkit.Material.AIR, server.world().getBlockAt(8, 65, 5).getType());
    }

    @Test
    void rapidPlacementBehindThePlayerIsFlaggedAsScaffold() {
        join();
        plugin.getConfig().set("checks.misc.ratelimit", false);
        // Eight placements with no tick between them, alternating z −1 and −2 on the layer under
        // A's feet.
        for (int i = 0; i < 8; i++) run("place A 0 64 " + (-1 - i % 2) + " stone");
        assertTrue(flags().contains("A failed Scaffold (rapid-place"), flags());
    }

    @Test
    void standingInsideABlockIsFlaggedAsNoClipAndSetBack() throws InterruptedException {
        join();
        Thread.sleep(3000); // the join grace
        // Two stones fill A's feet and head blocks, the block column A already stands in.
        run("setblock 0 65 0 stone", "setblock 0 66 0 stone");
        // Eight tiny moves inside the stone, 0.1 back and forth along z, one tick each.
        for (int i = 1; i <= 8; i++) run(String.format("move A 0.5 65 %.2f", 0.5 + (i % 2) * 0.1), "tick 1");
        assertTrue(flags().contains("A failed NoClip"), flags());
        assertTrue(output().contains("[A] set back to"), output());
    }

    @Test
    void walkingIntoABlockCountsAsNoClipFromTheMoveThatEntersIt() throws InterruptedException {
        join();
        plugin.cancelEvents = false;
        Thread.sleep(3000); // the join grace
        // At x 0.7 A's box, 0.3 to each side, just touches the stone face at x 1.
        run("setblock 1 65 0 stone", "setblock 1 66 0 stone", "move A 0.7 65 0.5");
        // six moves, each ending 0.1 or 0.2 inside the stone: the sixth overlap flags
        for (int i = 1; i <= 6; i++) run("move A " + (i % 2 == 1 ? "0.8" : "0.9") + " 65 0.5", "tick 1");
        assertTrue(flags().contains("A failed NoClip"), flags());
    }

    @Test
    void movingFasterThanThePredictedPhysicsIsFlaggedAsSimulation() {
        join();
        plugin.cancelEvents = false;
        // Fifteen ground moves of 0.5 with no ticks between them, faster than the predicted
        // physics.
        moves(0.5, 65, 0.5, 0.5, 0, 0, 15, "0 0 true");
        assertTrue(flags().contains("A failed Simulation (phys-dev"), flags());
    }

    @Test
    void risingAfterLongAirTimeAndGroundClaimsInTheAirAreFlaggedAsFly() {
        join();
        plugin.cancelEvents = false;
        at(0.5, 80, 0.5);
        // Thirteen level air moves of 0.1 at 80 build up air time.
        moves(0.5, 80, 0.5, 0.1, 0, 0, 13, "0 0 false");
        // Rising 0.3 a move from 1.8 (0.5 + 13 × 0.1) with no ground claim flags air-jump and
        // nothing else.
        moves(1.8, 80, 0.5, 0, 0.3, 0, 4, "0 0 false");
        assertTrue(flags().contains("A failed Fly (air-jump"), flags());
        assertFalse(flags().contains("ground-spoof"), flags());
        // From 81.2 (80 + 4 × 0.3), claiming ground while still rising in the air flags
        // ground-spoof.
        moves(1.8, 81.2, 0.5, 0, 0.1, 0, 3, "0 0 true");
        assertTrue(flags().contains("A failed Fly (ground-spoof"), flags());
    }

    @Test
    void walkingThroughFencesIsFlaggedAsPhase() {
        join();
        plugin.cancelEvents = false;
        // Fences at x 3, 5, 7, 9 and 11, on A's path along z 0.
        for (int x = 3; x <= 11; x += 2) run("setblock " + x + " 65 0 oak_fence");
        // Moves of 2 from 0.5 reach 10.5, each one jumping across the fence blocks in turn.
        moves(0.5, 65, 0.5, 2, 0, 0, 5, "0 0 true");
        assertTrue(flags().contains("A failed Phase (through-block"), flags());
    }

    @Test
    void climbingABareWallIsFlaggedAsSpider() {
        join();
        plugin.cancelEvents = false;
        // A stone wall at x 1 from y 65 to 71.
        for (int y = 65; y < 72; y++) run("setblock 1 " + y + " 0 stone");
        // At 0.7 A's box reaches the wall's face at x 1.
        at(0.7, 66, 0.5);
        // Rising 0.1 a move with no ground claim and nothing but the bare wall to climb.
        moves(0.7, 66, 0.5, 0, 0.1, 0, 4, "0 0 false");
        assertTrue(flags().contains("A failed Spider"), flags());
    }

    @Test
    void longHighJumpsAreFlaggedAndAWindChargeExcusesTheHeight() {
        // A gets a wind charge and B does not, so B serves as the control.
        run("join Staff op", "join A", "join B", "give A wind_charge");
        plugin.cancelEvents = false;
        at(0.5, 70, 0.45);
        // A uses the wind charge right after this move, before the jumps.
        run("move A 0.5 70 0.5 0 0 false", "use A");
        // Four moves of 0.7 across and 0.5 up flag LongJump for A but not HighJump.
        moves(0.5, 70, 0.5, 0.7, 0.5, 0, 4, "0 0 false");
        assertTrue(flags().contains("A failed LongJump"), flags());
        assertFalse(flags().contains("HighJump"), flags());
        player("B").teleport(new Location(server.world(), 20.5, 70, 0.5));
        plugin.getPlayerData(player("B")).setTeleportGrace(0);
        // B makes the same jumps from 20.5 70 without a wind charge, five positions from i 0, and
        // is flagged HighJump.
        for (int i = 0; i <= 4; i++) run(String.format("move B %.1f %.1f 0.5 0 0 false", 20.5 + i * 0.7, 70 + i * 0.5));
        assertTrue(flags().contains("B failed HighJump"), flags());
    }

    @Test
    void walkingFastWhileEatingIsFlaggedAsNoSlowUntilTheFoodIsConsumed() {
        run("join Staff op", "join A", "give A bread 5");
        plugin.cancelEvents = false;
        // Using the bread against the block at 0 64 1 starts eating.
        run("use A block 0 64 1");
        // Moving 0.3 a move on the ground while eating flags NoSlow.
        moves(0.5, 65, 0.5, 0.3, 0, 0, 16, "0 0 true");
        assertTrue(flags().contains("A failed NoSlow"), flags());
        // A limit of −1 keeps trailing empty pieces, so the piece count is the NoSlow count plus
        // one.
        int before = flags().split("NoSlow", -1).length;
        run("eat A");
        // After eating, the same pace from 5.3 (0.5 + 16 × 0.3) must add no NoSlow alert.
        moves(5.3, 65, 0.5, 0.3, 0, 0, 16, "0 0 true");
        assertEquals(before, flags().split("NoSlow", -1).length, flags());
    }

    @Test
    void risingNearTheBottomOfTheWorldIsFlaggedAsAntiVoid() {
        join();
        plugin.cancelEvents = false;
        // At −60, near the bottom of the world.
        at(0.5, -60, 0.5);
        // Falling 0.5 a move, down to −61.5, is not AntiVoid.
        moves(0.5, -60, 0.5, 0, -0.5, 0, 3, "0 0 false");
        assertFalse(flags().contains("AntiVoid"), flags());
        // Rising 0.1 a move from there flags it.
        moves(0.5, -61.5, 0.5, 0, 0.1, 0, 2, "0 0 false");
        assertTrue(flags().contains("A failed AntiVoid"), flags());
    }

    @Test
    void walkingWithTheInventoryOpenIsFlaggedAsGuiMove() throws InterruptedException {
        join();
        plugin.cancelEvents = false;
        run("packet A CLIENT_STATUS OPEN_INVENTORY_ACHIEVEMENT");
        Thread.sleep(1300); // the first 25 ticks with the inventory open are ignored
        // Walking 0.3 a move with the inventory still open, once that ignored window has passed.
        moves(0.5, 65, 0.5, 0.3, 0, 0, 15, "0 0 true");
        assertTrue(flags().contains("A failed GuiMove"), flags());
    }

    @Test
    void bridgingInTheAirAtAConstantSpeedIsFlaggedAsScaffold() {
        join();
        plugin.cancelEvents = false;
        at(0.5, 70, 0.5);
        // Six air moves of 0.2 at 70.
        moves(0.5, 70, 0.5, 0.2, 0, 0, 6, "0 0 false");
        // A stone placed two blocks under A's path while in the air.
        run("place A 1 68 0 stone");
        // Two more moves of exactly 0.2 from 1.7 (0.5 + 6 × 0.2) keep the motion locked.
        moves(1.7, 70, 0.5, 0.2, 0, 0, 2, "0 0 false");
        assertTrue(flags().contains("A failed Scaffold (locked-motion"), flags());
    }

    @Test
    void lookingUpForSeveralMovesInARowAfterPlacingIsFlaggedAsScaffold() {
        join();
        plugin.cancelEvents = false;
        at(50.5, 70, 0.5);
        moves(50.5, 70, 0.5, 0.25, 0, 0, 4, "0 0 false");
        run("place A 51 67 0 stone");
        // Seven moves pitched −60 after the placement; odd moves add 0.05 to x, so the pace is not
        // constant, and the reason reports the pitch.
        for (int i = 1; i <= 7; i++) run(String.format("move A %.3f 70 0.5 0 -60 false", 51.5 + i * 0.25 + (i % 2) * 0.05));
        assertTrue(flags().contains("A failed Scaffold (downward-pitch (p=-60.0"), flags());
    }

    @Test
    void fastMovesOnGroundAreFlaggedAsSlippyOffIceOnly() {
        join();
        plugin.cancelEvents = false;
        // Ice under the first walk, at z 20 from x 0 to 8.
        for (int x = 0; x < 9; x++) run("setblock " + x + " 64 20 ice");
        at(0.5, 65, 20.5);
        // Walking 1.2 a tick on the ice is not Slippy; the same walk on the floor at z 0.5 is.
        walk(0.5, 20.5, 1.2, 6);
        assertFalse(flags().contains("Slippy"), flags());
        at(0.5, 65, 0.5);
        walk(0.5, 0.5, 1.2, 6);
        assertTrue(flags().contains("A failed Slippy"), flags());
    }

    @Test
    void iceFarOutAlongZIsToldFromTheStoneElsewhereInItsRow() {
        join();
        plugin.cancelEvents = false;
        // The ice row at z −5001 lies under A's walk at −5000.5.
        for (int x = 0; x < 9; x++) run("setblock " + x + " 64 -5001 ice");
        at(0.5, 65, -5000.5);
        walk(0.5, -5000.5, 1.2, 6);
        assertFalse(flags().contains("Slippy"), flags());
        at(30.5, 65, -5000.5);
        // At x 30.5 in the same row there is no ice, and the same walk flags.
        walk(30.5, -5000.5, 1.2, 6);
        assertTrue(flags().contains("A failed Slippy"), flags());
    }

    @Test
    void burstsAfterSlowMovesAreFlaggedAsSlippyAgainstTheMoveBefore() {
        join();
        plugin.cancelEvents = false;
        // each 0.4 step follows a 0.05 one: the check allows the move before times 0.91, plus 0.1
        for (int i = 0; i < 8; i++) {
            // Each round starts 0.45 on from the last (0.05 + 0.4), so the burst always follows
            // straight on from a slow step.
            walk(0.5 + i * 0.45, 0.5, 0.05, 1);
            walk(0.55 + i * 0.45, 0.5, 0.4, 1);
        }
        assertTrue(flags().contains("A failed Slippy (h=0.400 exp=0.04"), flags());
    }

    @Test
    void sprintingAtTheFullSpeedOfSpeedTwoIsNotFlaggedAsSimulation() {
        join();
        plugin.cancelEvents = false;
        // Speed at amplifier 1 is Speed II, and A sprints.
        run("effect A speed 1 60", "sprint A true");
        // a Speed II sprint gains 0.182 a tick and keeps 0.546 of the last move: about 0.4 a tick at full speed
        double x = 0.5, v = 0;
        for (int i = 0; i < 25; i++) {
            // The speed settles where v = 0.546 v + 0.182, at 0.182 / 0.454 ≈ 0.401 a tick.
            v = v * 0.546 + 0.182;
            run(String.format("move A %.3f 65 0.5", x += v), "tick 1");
        }
        assertFalse(flags().contains("Simulation"), flags());
    }

    @Test
    void runningBackwardFastIsFlaggedAsStrafe() {
        join();
        plugin.cancelEvents = false;
        // Running 0.4 a move along +z, the way yaw 0 faces, is no strafe.
        moves(0.5, 65, 0.5, 0, 0, 0.4, 6, "0 0 true");
        assertFalse(flags().contains("strafe"), flags());
        // From 2.9 (0.5 + 6 × 0.4), running 0.5 a move along −z, backwards to yaw 0, flags Speed
        // with the strafe reason.
        moves(0.5, 65, 2.9, 0, 0, -0.5, 10, "0 0 true");
        assertTrue(flags().contains("A failed Speed (strafe"), flags());
    }

    @Test
    void aPitchBeyondStraightDownIsFlaggedAsBadPackets() {
        join();
        // Pitch 90 is straight down and passes; 95 is beyond it.
        moves(0.5, 65, 0.5, 0.1, 0, 0, 2, "0 90 true");
        assertFalse(flags().contains("BadPackets"), flags());
        moves(0.7, 65, 0.5, 0.1, 0, 0, 2, "0 95 true");
        assertTrue(flags().contains("A failed BadPackets (invalid-pitch"), flags());
    }

    @Test
    void aLongMoveAfterSeveralSecondsOfSilenceIsFlaggedAsBlink() {
        join();
        plugin.cancelEvents = false;
        PlayerData d = plugin.getPlayerData(player("A"));
        run("move A 0.5 65 0.6");
        d.lastPacketTime -= 3100; // as if no move came for 3.1 s
        // The first gap, followed by a short move and then a 3-block move, is not flagged.
        run("move A 0.5 65 0.5", "move A 3.5 65 0.5");
        assertFalse(flags().contains("Blink"), flags());
        d.lastPacketTime -= 3100;
        // A second gap of 3.1 s before two more 3-block moves flags Blink, with the gap reported
        // from 3.
        run("move A 6.5 65 0.5", "move A 9.5 65 0.5");
        assertTrue(flags().contains("A failed Blink (gap=3"), flags());
    }

    @Test
    void ignoringKnockbackIsFlaggedAsVelocity() {
        join();
        plugin.cancelEvents = false;
        run("join B");
        at(0.5, 65, 0.5);
        player("B").teleport(new Location(server.world(), 0.5, 65, -1.5));
        // B's hit knocks A back 0.4 towards +z: taken, A moves 0.3 a tick with it
        run("swing B", "attack B A");
        moves(0.5, 65, 0.5, 0, 0, 0.3, 3, "0 0 true");
        assertFalse(flags().contains("Velocity"), flags());
        // ignored: A only turns where it stands
        for (int k = 0; k < 4; k++) {
            // Each round waits five ticks and B hits A again.
            run("tick 5", "swing B", "attack B A");
            // A stays at 1.4 (0.5 + 3 × 0.3) and only changes yaw, to k × 3 + i, so each knockback
            // goes unanswered.
            for (int i = 1; i <= 3; i++) run("move A 0.5 65 1.4 " + (k * 3 + i) + " 0 true");
        }
        assertTrue(flags().contains("A failed Velocity (Anti-KB"), flags());
    }
}
