/*
 * Feeds client packets by name straight to the plug-in's packet listener through
 * PacketEvents.receive, and server packets through PacketEvents.send, then checks the state kept
 * in each PlayerData and the alerts each player receives. join grants the alerts permission so a
 * player sees its own flags, and packet turns every argument into text and returns what receive
 * returns, which the tests read as whether the packet was cancelled. Timing is part of several
 * checks: sleeps and a busy wait space packets in real milliseconds, while "tick n" advances the
 * server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PacketChecksTest extends PluginTestBase {

    private PlayerData join(String name) {
        // With alphaac.alerts the player receives the alerts about itself, which the tests read
        // through received.
        run("join " + name, "perm " + name + " alphaac.alerts");
        return plugin.getPlayerData(player(name));
    }

    private boolean packet(String name, String type, Object... args) {
        String[] text = new String[args.length];
        // String.valueOf turns numbers, booleans and nulls alike into text.
        for (int i = 0; i < args.length; i++) text[i] = String.valueOf(args[i]);
        return PacketEvents.receive(player(name), type, text);
    }

    private static void sleep(long ms) {
        // An interrupt fails the test rather than being swallowed.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test
    void pingSentEverySecondIsTimedByThePongAndShownInInfo() {
        run("join Staff op");
        join("alice");
        // the first ping leaves on tick 20 and alice's client answers it 150 ms later
        run("ping alice 150", "tick 25", "cmd Staff /alphaac info alice");
        // The ping number follows the colour code §b in the info output.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Ping: §b(\\d+)ms").matcher(received("Staff"));
        assertTrue(m.find(), received("Staff"));
        int ms = Integer.parseInt(m.group(1));
        // At least the 150 ms answer delay; the upper bound of 400 leaves room for the tick
        // timing.
        assertTrue(ms >= 150 && ms < 400, ms + " ms");
        // The pong was matched to its ping, so nothing is left waiting.
        assertTrue(plugin.pingTracker.pendingPings.isEmpty());
    }

    @Test
    void transactionReplyGivesTransactionPing() {
        PlayerData data = join("alice");
        run("ping alice 400");
        // two requests on window 0, 200 ms apart; alice's client answers each 400 ms after it was sent
        PacketEvents.send(player("alice"), new WrapperPlayServerWindowConfirmation(0, (short) -1, false));
        run("tick 5");
        PacketEvents.send(player("alice"), new WrapperPlayServerWindowConfirmation(0, (short) -2, false));
        run("tick 6");
        // the reply to the first has come; only the latest request's send time is kept, so it times no ping
        assertTrue(data.lastTransactionReply > 0);
        assertEquals(0, data.transactionPing);
        run("tick 6");
        // The second reply, 400 ms after its request, times the ping.
        assertTrue(data.transactionPing >= 400, data.transactionPing + " ms");
        assertTrue(data.pendingTransactions.isEmpty());
    }

    @Test
    void attacksWithoutSwingFlagNoSwingAndTheFifthIsCancelled() {
        join("alice");
        join("bob");
        for (int i = 0; i < 4; i++) {
            // Four attacks without a swing, 110 ms apart, draw no cancellation yet.
            sleep(110);
            run("attack alice bob");
        }
        assertFalse(output().contains("[alice] packet cancelled"));
        sleep(110);
        // The fifth unswung attack is cancelled and NoSwing is flagged.
        run("attack alice bob");
        assertTrue(output().contains("[alice] packet cancelled"));
        assertTrue(received("alice").contains("NoSwing"));
    }

    @Test
    void manyAttacksInOneTickFlagMultipleHitAndAreCancelled() {
        join("alice");
        join("bob");
        int bob = player("bob").getEntityId();
        boolean cancelled = false;
        for (int i = 0; i < 8; i++) {
            // Each swing is followed by an attack, eight times with no tick between, so all eight
            // hits land in one tick.
            packet("alice", "ANIMATION");
            cancelled |= packet("alice", "INTERACT_ENTITY", bob, "ATTACK");
        }
        assertTrue(cancelled);
        assertTrue(received("alice").contains("MultipleHit"));
    }

    @Test
    void movementPacketsWhileRidingFlagBadPacketsB() {
        join("alice");
        run("spawn boat 0.5 65 3");
        // The first non-player entity is taken as the boat just spawned.
        Entity boat = player("alice").getWorld().getEntities().stream().filter(e -> !(e instanceof Player)).findFirst().orElseThrow();
        // Three flying packets on foot are normal.
        for (int i = 0; i < 3; i++) packet("alice", "PLAYER_FLYING", true);
        assertFalse(received("alice").contains("BadPackets (B)"));
        boat.addPassenger(player("alice"));
        // Four while riding flag BadPackets (B).
        for (int i = 0; i < 4; i++) packet("alice", "PLAYER_FLYING", true);
        assertTrue(received("alice").contains("BadPackets (B)"));
        // the count starts again after a flag: three more packets do not flag, the fourth does
        for (int i = 0; i < 3; i++) packet("alice", "PLAYER_FLYING", true);
        // Splitting on the escaped check name counts its occurrences as pieces minus one.
        assertEquals(1, received("alice").split("BadPackets \\(B\\)", -1).length - 1);
        packet("alice", "PLAYER_FLYING", true);
        assertEquals(2, received("alice").split("BadPackets \\(B\\)", -1).length - 1);
    }

    @Test
    void diggingRightAfterOpeningTheInventoryFlagsBadPacketsC() {
        join("alice");
        // Digging with the inventory closed is allowed.
        packet("alice", "PLAYER_DIGGING", "START_DIGGING", 0, 64, 0);
        assertFalse(received("alice").contains("BadPackets (C)"));
        packet("alice", "CLIENT_STATUS", "OPEN_INVENTORY_ACHIEVEMENT");
        packet("alice", "PLAYER_DIGGING", "START_DIGGING", 0, 64, 0);
        assertTrue(received("alice").contains("BadPackets (C)"));
    }

    @Test
    void movementPacketsFasterThanTicksFlagTimerButTickPacedOnesDoNot() {
        PlayerData data = join("alice");
        for (int i = 0; i < 6; i++) {
            // One flying packet every 50 ms, the tick pace, leaves the timer balance at zero.
            packet("alice", "PLAYER_FLYING", true);
            sleep(50);
        }
        assertEquals(0.0, data.timerAccumulator);
        // Sixty packets at once, then a single tick.
        for (int i = 0; i < 60; i++) packet("alice", "PLAYER_FLYING", true);
        run("tick 1");
        assertTrue(received("alice").contains("failed §bTimer"));
    }

    @Test
    void evenlySpacedSwingsFlagAutoClicker() {
        join("alice");
        // 70 ms apart to the millisecond, unlike sleep; swings go on until the flag (at most 200), so
        // a pause of a loaded machine only delays it until the intervals the check reads are even again
        for (int i = 0; i < 200 && !received("alice").contains("AutoClicker"); i++) {
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() < last + 70L) Thread.onSpinWait();
            run("swing alice");
        }
        assertTrue(received("alice").contains("AutoClicker"));
    }

    @Test
    void attackPacketIsHandedToTheMainThreadChecks() {
        PlayerData data = join("alice");
        join("bob");
        packet("alice", "PLAYER_FLYING", true);
        sleep(600);
        run("swing alice", "attack alice bob");
        // Before the tick nothing has run, because the attack checks wait for the main thread.
        assertEquals(0.0, data.getViolation("BackTrack"));
        run("tick 1");
        // BackTrack runs in the handed-off task: an attack 0.5-2 s after the last movement packet
        assertEquals(1.0, data.getViolation("BackTrack"));
        // The handed-off task also records the target and keeps its tracked position.
        assertEquals(player("bob").getEntityId(), data.lastAttackedEntityId);
        assertNotNull(data.getTrackedPosition(player("bob").getEntityId()));
    }

    @Test
    void itemUseAndInventoryStateFollowThePackets() {
        PlayerData data = join("alice");
        run("give alice shield 1 0");
        // The placement packet with a shield in hand starts using it, and releasing ends the use.
        packet("alice", "PLAYER_BLOCK_PLACEMENT");
        assertTrue(data.usingItem);
        packet("alice", "PLAYER_DIGGING", "RELEASE_USE_ITEM", 0, 0, 0);
        assertFalse(data.usingItem);
        // Opening and closing the inventory packets set and clear inventoryOpen.
        packet("alice", "CLIENT_STATUS", "OPEN_INVENTORY_ACHIEVEMENT");
        assertTrue(data.inventoryOpen);
        packet("alice", "CLOSE_WINDOW");
        assertFalse(data.inventoryOpen);
    }

    @Test
    void clickingInTheInventoryWhileRunningFlagsGuiMove() {
        join("alice");
        packet("alice", "CLIENT_STATUS", "OPEN_INVENTORY_ACHIEVEMENT");
        run("sprint alice true");
        double x = 0.5;
        for (int i = 0; i < 30; i++) {
            // Sprinting 0.27 a tick with the inventory open; x ends at 0.5 + 30 × 0.27 = 8.6.
            x += 0.27;
            run("move alice " + x + " 65 0.5", "tick 1");
        }
        // Five inventory clicks while running.
        for (int i = 0; i < 5; i++) packet("alice", "CLICK_WINDOW");
        assertTrue(received("alice").contains("GuiMove"));
    }

    @Test
    void channelRegistrationKeepsOnlyVanillaAndProxyChannels() {
        run("channel SomePlugin someplugin:sync", "channel BungeeBridge bungeecord:main", "join alice");
        // Only the brand channel and the bungeecord one are listed; someplugin:sync is dropped.
        assertTrue(output().contains("[alice] channels: minecraft:brand, bungeecord:main\n"));
    }

    @Test
    void entityMovesSentToThePlayerAreTracked() {
        PlayerData data = join("alice");
        join("bob");
        int bob = player("bob").getEntityId();
        player("bob").teleport(new org.bukkit.Location(player("bob").getWorld(), 20.5, 65, 0.5));
        // Teleporting bob updates alice's tracked position for him at once.
        assertEquals(20.5, data.getTrackedPosition(bob).posX);
        run("move bob 20.7 65 0.5");
        // A move of bob reaches the tracked position too.
        assertEquals(20.7, data.getTrackedPosition(bob).posX, 1e-9);
        run("move bob 20.7 65 0.5 90 10");
        // The yaw of 90 from the move is kept in the tracked position.
        assertEquals(90f, data.getTrackedPosition(bob).toLocation(player("alice").getWorld()).getYaw());
        // A player keeps no tracked position for itself.
        assertNull(plugin.getPlayerData(player("bob")).getTrackedPosition(bob));
    }

    @Test
    void knockbackSentToThePlayerIsRecorded() {
        PlayerData data = join("alice");
        run("join bob", "attack bob alice");
        // 0.4 up, less half a standing player's downward motion
        assertEquals(0.3608, data.lastVelocity.getY(), 1e-9);
        // Exactly one velocity waits in the queue, with its time recorded.
        assertEquals(1, data.velocityQueue.size());
        assertTrue(data.lastVelocityTime > 0);
    }
}
