package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Issue 4: the movement checks through the enabled plug-in, driven by moves, placements, teleports and velocity. */
class MovementChecksTest extends PluginTestBase {
    /** The alerts staff received, colour codes stripped. */
    String flags() {
        StringBuilder b = new StringBuilder();
        for (String l : player("Staff").received) if (l.contains("failed")) b.append(l.replaceAll("§.", "")).append('\n');
        return b.toString();
    }

    void join() {
        run("join Staff op", "join A");
    }

    /** Puts A at x y z by a teleport and lets the teleport grace run out without a move. */
    void at(double x, double y, double z) {
        player("A").teleport(new Location(server.world(), x, y, z));
        plugin.getPlayerData(player("A")).setTeleportGrace(0);
    }

    void walk(double x0, double z0, double step, int moves) {
        for (int i = 1; i <= moves; i++) run(String.format("move A %.3f 65 %.3f", x0 + step * i, z0), "tick 1");
    }

    @Test
    void legalWalkIsNotFlaggedAndKeepsASafeLocation() {
        join();
        walk(0.5, 0.5, 0.2, 40);
        assertEquals("", flags());
        assertNotNull(plugin.getPlayerData(player("A")).safeLocation);
    }

    @Test
    void speedIsFlaggedAndTheMoveCancelledOnlyWithCancelOnFlag() {
        join();
        walk(0.5, 0.5, 1.0, 8);
        assertTrue(flags().contains("A failed Speed"), flags());
        assertTrue(output().contains("[A] set back to 0.5 65.0 0.5"), output());
        assertEquals(0.5, player("A").getLocation().getX());

        plugin.cancelEvents = false;
        walk(0.5, 0.5, 1.0, 8);
        assertEquals(8.5, player("A").getLocation().getX(), 1e-9);
    }

    @Test
    void hoveringInTheAirIsFlaggedAsFly() {
        join();
        plugin.cancelEvents = false;
        at(0.5, 70, 0.5);
        for (int i = 1; i <= 25; i++) run(String.format("move A 0.5 70 %.2f", 0.5 + i * 0.1), "tick 1");
        assertTrue(flags().contains("A failed Fly (hover"), flags());
    }

    @Test
    void turningByTheSameYawEveryMoveIsFlaggedAsPathing() {
        join();
        plugin.cancelEvents = false;
        for (int i = 1; i <= 62; i++) run(String.format("move A %.3f 65 0.5 %d 0", 0.5 + i * 0.2, i % 3), "tick 1");
        assertFalse(flags().contains("Pathing"), flags());
        for (int i = 1; i <= 70; i++) run(String.format("move A %.3f 65 0.5 %d 0", 12.9 + i * 0.2, i), "tick 1");
        assertTrue(flags().contains("A failed Pathing (robotic-yaw-stability"), flags());
    }

    @Test
    void fastMovePacketsAreFlaggedAsTimer() throws InterruptedException {
        join();
        for (int i = 1; i <= 40; i++) {
            run(String.format("move A %.3f 65 0.5", 0.5 + i * 0.2));
            Thread.sleep(20);
        }
        assertTrue(flags().contains("A failed Timer"), flags());
    }

    @Test
    void stepAndGroundSpoofedFallAreFlagged() {
        join();
        plugin.cancelEvents = false;
        for (int i = 0; i < 5; i++) run("move A 0.5 65 0.5", "tick 1", "move A 0.5 66 0.5 0 0 true", "tick 1");
        assertTrue(flags().contains("A failed Step"), flags());

        at(20.5, 85, 20.5);
        for (int i = 1; i <= 12; i++) run(String.format("move A 20.5 %.2f 20.5 0 0 true", 85 - i * 0.5), "tick 1");
        assertTrue(flags().contains("A failed NoFall (ground-spoof"), flags());
    }

    @Test
    void climbingALadderFasterThanTheClimbSpeedIsFlagged() {
        join();
        plugin.cancelEvents = false;
        for (int y = 65; y < 75; y++) run("setblock 30 " + y + " 30 ladder", "setblock 40 " + y + " 40 ladder");
        at(40.5, 65, 40.5);
        for (int i = 1; i <= 15; i++) run(String.format("move A 40.5 %.4f 40.5 0 0 false", 65 + i * 0.1176), "tick 1");
        assertFalse(flags().contains("FastClimb"), flags());
        at(30.5, 65, 30.5);
        for (int i = 1; i <= 15; i++) run(String.format("move A 30.5 %.3f 30.5 0 0 false", 65 + i * 0.3), "tick 1");
        assertTrue(flags().contains("A failed FastClimb (climb 0.300"), flags());
    }

    @Test
    void walkingOnWaterWithAGroundClaimIsFlaggedAsJesus() {
        join();
        plugin.cancelEvents = false;
        for (int x = 50; x < 60; x++) run("setblock " + x + " 64 50 water");
        at(50.5, 65, 50.5);
        for (int i = 1; i <= 20; i++) run(String.format("move A %.2f 65 50.5 0 0 true", 50.5 + i * 0.25), "tick 1");
        assertTrue(flags().contains("A failed Jesus"), flags());
    }

    @Test
    void teleportAndVelocityGraceExcuseALongMove() {
        join();
        plugin.cancelEvents = false;
        player("A").teleport(new Location(server.world(), 10.5, 65, 10.5));
        run("move A 15.5 65 10.5", "tick 1");
        plugin.getPlayerData(player("A")).setTeleportGrace(0);
        player("A").setVelocity(new Vector(3, 0.4, 0));
        run("move A 20.5 65 10.5", "tick 1");
        assertFalse(flags().contains("ClickTP"), flags());
        run("tick 25");
        for (int i = 1; i <= 21; i++) run(String.format("move A 20.5 65 %.1f", 10.5 + (i % 2) * 0.1), "tick 1");
        run("move A 25.5 65 10.5", "tick 1");
        assertTrue(flags().contains("A failed ClickTP (5.00"), flags());
    }

    @Test
    void blockPlacedOutOfReachIsFlaggedAndCancelled() {
        join();
        plugin.getConfig().set("checks.misc.ratelimit", false);
        for (int i = 1; i <= 5; i++) run("place A 8 65 " + i + " stone", "tick 1");
        assertTrue(flags().contains("A failed BlockReach (9."), flags());
        assertTrue(output().contains("[A] place cancelled"), output());
        assertEquals(org.bukkit.Material.AIR, server.world().getBlockAt(8, 65, 5).getType());
    }

    @Test
    void rapidPlacementBehindThePlayerIsFlaggedAsScaffold() {
        join();
        plugin.getConfig().set("checks.misc.ratelimit", false);
        for (int i = 0; i < 8; i++) run("place A 0 64 " + (-1 - i % 2) + " stone");
        assertTrue(flags().contains("A failed Scaffold (rapid-place"), flags());
    }

    @Test
    void standingInsideABlockIsFlaggedAsNoClipAndSetBack() throws InterruptedException {
        join();
        Thread.sleep(3000); // the join grace
        run("setblock 0 65 0 stone", "setblock 0 66 0 stone");
        for (int i = 1; i <= 8; i++) run(String.format("move A 0.5 65 %.2f", 0.5 + (i % 2) * 0.1), "tick 1");
        assertTrue(flags().contains("A failed NoClip"), flags());
        assertTrue(output().contains("[A] set back to"), output());
    }
}
