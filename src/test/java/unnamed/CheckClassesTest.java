/*
 * Drives the anti-cheat plugin through scripted server commands and checks that each detection
 * raises a buffer or violation, alerts staff, or cancels an event only for the suspicious pattern.
 * Most tests hand `run` a sequence of text commands such as join, move, click, tick and attack.
 * They then read per-player state through `data`, alert text through `received`, or console lines
 * through `output` and `lines`. Many tests pair a fast or abnormal player with a slow or normal
 * one, so the same test shows a flag firing and staying silent.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class CheckClassesTest extends PluginTestBase {

    /**
     * Looks up the plugin's per-player record for a named test player; tests read buffers,
     * violations and client fields from it after running commands.
     */
    private PlayerData data(String name) {
        return plugin.getPlayerData(player(name));
    }

    /**
     * Fires a right-click-air interact straight through the plugin manager, outside the command
     * script, with no item or block, and reports whether any listener cancelled it.
     */
    private boolean interact(Player player) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, null);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void dispatcherHandsEventsToChecksAndHonoursTheToggle() {
        // Two sneak toggles in one quick sequence, two shots, two slot swaps and a click on a
        // distant block each give the matching check a second hit, so AutoShift, FastBow, AutoTool
        // and GhostHand reach 2.
        run("join Alex", "give Alex bow 1 0", "give Alex stone 1 1", "setblock 20 -60 0 stone",
                "sneak Alex true", "sneak Alex false", "sneak Alex true",
                "shoot Alex 1.0", "shoot Alex 1.0",
                "held Alex 1", "held Alex 0",
                "use Alex block 20 -60 0");
        assertEquals(2.0, data("Alex").getViolation("AutoShift"), 1e-9);
        assertEquals(2.0, data("Alex").getBuffer("FastBow"), 1e-9);
        assertTrue(data("Alex").getBuffer("AutoTool") >= 2.0);
        assertTrue(data("Alex").getViolation("GhostHand") >= 2.0);

        // Turning the autoshift entry off in the live config makes the dispatcher skip AutoShift,
        // so four further toggles leave its violation at 2.
        plugin.getConfig().set("checks.movement.autoshift", false);
        run("sneak Alex false", "sneak Alex true", "sneak Alex false", "sneak Alex true");
        assertEquals(2.0, data("Alex").getViolation("AutoShift"), 1e-9);
    }

    @Test
    void slowActionsRaiseNoBuffer() {
        // Three ticks between the release and the next sneak are slow enough that AutoShift
        // records nothing.
        run("join Alex", "sneak Alex true", "sneak Alex false", "tick 3", "sneak Alex true");
        assertEquals(0.0, data("Alex").getViolation("AutoShift"), 1e-9);
    }

    @Test
    void chestStealerFlagsFastChestClicksOnly() throws Exception {
        // Clicks two ticks apart in the opened chest stay below the ChestStealer threshold, so the
        // op Staff gets no alert.
        run("join Staff op", "join Alex", "setblock 2 65 2 chest", "use Alex block 2 65 2",
                "click Alex 0", "tick 2", "click Alex 1", "tick 2", "click Alex 2");
        assertFalse(received("Staff").contains("ChestStealer"));
        // Five clicks only milliseconds apart are fast enough to produce the alert.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(2);
            run("click Alex " + i);
        }
        assertTrue(received("Staff").contains("Alex §7failed §bChestStealer"));
    }

    @Test
    void autoTotemFlagsARefillRightAfterAPop() {
        // Bob's two charged netherite-axe hits (10 each) would kill Alex: the totem in his main hand saves him
        run("join Staff op", "join Alex", "join Bob", "give Alex totem_of_undying 1 0", "give Alex totem_of_undying 1 40", "give Bob netherite_axe",
                "tick 21", "swing Bob", "attack Bob Alex", "tick 21", "swing Bob", "attack Bob Alex");
        // Health of 1.0 shows the totem popped rather than Alex dying.
        assertEquals(1.0, player("Alex").getHealth());
        // and the off-hand slot is clicked at once
        run("click Alex 45", "click Alex 45", "click Alex 45");
        assertTrue(received("Staff").contains("Alex §7failed §bAutoTotem §8(§7Instant refill"));
    }

    @Test
    void fastEatFlagsEatingRightAfterSelectingFood() {
        // Thirty ticks between selecting the bread and eating is a normal pace, so no FastEat
        // alert.
        run("join Staff op", "join Alex", "give Alex bread 8 1", "held Alex 1", "tick 30", "eat Alex");
        assertFalse(received("Staff").contains("FastEat"));
        // Switching away and back, then eating two ticks later, three times in a row produces the
        // alert.
        for (int i = 0; i < 3; i++) run("held Alex 0", "held Alex 1", "tick 2", "eat Alex");
        assertTrue(received("Staff").contains("Alex §7failed §bFastEat"));
    }

    @Test
    void xrayFlagsARareOreHeavySampleNotAStoneOne() {
        // Alex and Bob stand apart at x=0.5 and x=40.5, each beside his own grid of blocks.
        run("join Staff op", "join Alex", "join Bob", "move Alex 0.5 -59 0.5", "move Bob 40.5 -59 0.5");
        // i%4 and i/4 lay the 34 blocks out in rows of four along z; for example, i=5 is (1, -60,
        // 1) for Alex and (41, -60, 1) for Bob.
        for (int i = 0; i < 34; i++) {
            run("setblock " + i % 4 + " -60 " + i / 4 + " diamond_ore", "break Alex " + i % 4 + " -60 " + i / 4,
                    "setblock " + (40 + i % 4) + " -60 " + i / 4 + " stone", "break Bob " + (40 + i % 4) + " -60 " + i / 4);
        }
        assertTrue(received("Staff").contains("Alex §7failed §bXray §8(§7high-rare-ratio"));
        assertFalse(received("Staff").contains("Bob §7failed §bXray"));
    }

    @Test
    void rateLimitCancelsAnInteractBurstNotSlowClicks() throws Exception {
        run("join Staff op", "join Alex");
        plugin.cancelEvents = false; // only the rate limit itself may cancel
        boolean cancelled = false;
        // Four interacts two ticks apart are never cancelled.
        for (int i = 0; i < 4; i++) {
            cancelled |= interact(player("Alex"));
            run("tick 2");
        }
        assertFalse(cancelled);
        // Ten interacts a few milliseconds apart form a burst, so at least one is cancelled and
        // the interact-burst alert goes out.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(3);
            cancelled |= interact(player("Alex"));
        }
        assertTrue(cancelled);
        assertTrue(received("Staff").contains("Alex §7failed §bRateLimit §8(§7interact-burst"));
    }

    @Test
    void entityLimiterCancelsSpawnsPastTheConfiguredChunkLimit() {
        // Saving before reloading keeps the limit of 3 in the configuration that the reload reads
        // back.
        plugin.getConfig().set("entity-limiter.spawn-limit", 3);
        plugin.saveConfig();
        plugin.reloadConfig();
        for (int i = 0; i < 5; i++) run("spawn zombie 100 -60 100");
        // Each spawn prints a "spawned ZOMBIE" line, with "(cancelled)" at the end when refused;
        // the first three in the chunk pass, the fifth is refused and the fourth is not asserted.
        String[] spawns = output().lines().filter(l -> l.startsWith("spawned ZOMBIE")).toArray(String[]::new);
        assertEquals(5, spawns.length);
        for (int i = 0; i < 3; i++) assertFalse(spawns[i].endsWith("(cancelled)"));
        assertTrue(spawns[4].endsWith("(cancelled)"));
    }

    @Test
    void clearLagFromTheControlPanelRemovesItemsAndTnt() {
        // Slot 22 of the panel opened by /alphaac gui clears lag, removing the item and the TNT
        // but not the zombie.
        run("join Staff op", "spawn item 5 -60 5", "spawn tnt 6 -60 6", "spawn zombie 7 -60 7",
                "cmd Staff /alphaac gui", "click Staff 22");
        assertTrue(received("Staff").contains("Removed §e2 §7lag-causing entities."));
        // The single non-player entity left is the zombie.
        assertEquals(1, Bukkit.getWorlds().get(0).getEntities().stream().filter(e -> !(e instanceof Player)).count());
    }

    @Test
    void clientBrandMessageFillsBrandAndVerdictShownByInfo() {
        // The brand message stores the raw "fabric" and derives the verdict "Fabric", and info
        // shows the brand beside the name.
        run("join Staff op", "join Alex", "brand Alex fabric", "cmd Staff /alphaac info Alex");
        assertEquals("fabric", data("Alex").clientBrand);
        assertEquals("Fabric", data("Alex").clientVerdict);
        assertTrue(received("Staff").contains("§fAlex §8(§bfabric§8)"));
    }

    @Test
    void instantMoveAttackKeepsTheStrongerSnapVerdict() {
        run("join Alex", "join Bob", "attack Alex Bob");
        // Eleven moves each turn the yaw by a further 40 degrees without attacking; the next three
        // send an attack in the same step as the move.
        for (int i = 1; i <= 11; i++) run("move Alex 0.5 65 0.5 " + 40 * i + " 0"); // 40-degree snaps
        for (int i = 12; i <= 14; i++) run("move Alex 0.5 65 0.5 " + 40 * i + " 0", "attack Alex Bob"); // hits that come with the move
        // The verdict stays the KillAura one from the snaps and is not replaced after the combined
        // move-and-attack steps.
        assertEquals("Hacked Client (KillAura)", data("Alex").clientVerdict);
    }

    @Test
    void bedrockChecksRunOnlyForBedrockPlayersLetInThroughFloodgate() {
        // The "bedrock" join flag lets Alex in as a Floodgate player; Bob joins as a Java player.
        run("join Staff op", "join Alex bedrock", "join Bob");
        // Both move one block along x per command, but only Alex is subject to the Bedrock checks.
        for (int i = 1; i <= 5; i++) run("move Alex " + (0.5 + i) + " -60 0.5", "move Bob " + (0.5 + i) + " -60 10.5");
        assertTrue(received("Staff").contains("Alex §7failed §bBedrockSpeed"));
        assertFalse(received("Staff").contains("Bob §7failed §bBedrock"));
    }

    @Test
    void aBedrockPlayerHoldingFoodIsHeldToTheEatingSpeedOnlyWhileEating() {
        run("join Staff op", "join Alex bedrock", "give Alex bread 5");
        plugin.cancelEvents = false;
        // Steps of 0.3 blocks along -z while only holding bread raise no BedrockNoSlow; %.1f
        // formats i=1 as 0.2.
        for (int i = 1; i <= 5; i++) run(String.format("move Alex 0.5 65 %.1f", 0.5 - 0.3 * i), "tick 1");
        assertFalse(received("Staff").contains("BedrockNoSlow"));
        // Using a block with bread in hand starts eating, so the same 0.3-block steps now exceed
        // the eating speed.
        run("use Alex block 0 64 -2");
        for (int i = 6; i <= 10; i++) run(String.format("move Alex 0.5 65 %.1f", 0.5 - 0.3 * i), "tick 1");
        assertTrue(received("Staff").contains("Alex §7failed §bBedrockNoSlow"));
    }

    @Test
    void reducedDebugTracksEligibleNonOpPlayersAfterTwoSeconds() {
        // 41 ticks passes the two-second mark of 40 ticks; the op Staff is not tracked.
        run("join Staff op", "join Alex", "tick 41");
        assertTrue(plugin.reducedDebugCheck.reducedDebugPlayers.contains(player("Alex").getUniqueId()));
        assertFalse(plugin.reducedDebugCheck.reducedDebugPlayers.contains(player("Staff").getUniqueId()));
    }

    @Test
    void reducedDebugFlagsAPlayerStillEligibleAtTheSeventhCheck() {
        // Staff's first ping round trip comes before Alex joins, so Alex's pings are answered at once
        run("join Staff op", "tick 21", "join Alex", "tick 279");
        assertFalse(received("Staff").contains("ReducedDebug"));
        run("tick 2");
        assertTrue(received("Staff").contains("Alex §7failed §bReducedDebug"));
    }

    /** One eat (stew), click with the helmet on the cursor (putting it down, then picking it up), hop off the ground and bed exit; AutoEat, AutoSoup, AutoArmor, AutoJump and BedLeave time the repeats. */
    private void repeatables(String name, int step) {
        // step lifts the hop to 65.2 then 65.4, and each hop lands back at 65.
        run("eat " + name, "click " + name + " 10", "click " + name + " 10", "move " + name + " 0.5 " + (65 + 0.2 * step) + " 0.5", "move " + name + " 0.5 65 0.5", "bedleave " + name);
    }

    @Test
    void repeatsWithinTheirWindowRaiseTheBufferChecksSlowerOnesDoNot() {
        // Each player gets two stews in slot 0 and a helmet in slot 10, lifts the helmet onto the
        // cursor and steps slightly off the start spot.
        for (String name : new String[] {"Alex", "Bob"}) run("join " + name, "give " + name + " mushroom_stew 2 0", "give " + name + " diamond_helmet 1 10", "click " + name + " 10", "move " + name + " 0.5 65 0.6");
        repeatables("Alex", 1);
        repeatables("Bob", 1);
        // Alex repeats at once, inside every check's window.
        repeatables("Alex", 2);
        // Four ticks before Bob's second round put it outside every window, so his buffers and
        // violations stay at 0.
        run("tick 4");
        repeatables("Bob", 2);
        for (String check : new String[] {"AutoEat", "AutoSoup", "AutoArmor"}) {
            assertEquals(2.0, data("Alex").getBuffer(check), 1e-9, check);
            assertEquals(0.0, data("Bob").getBuffer(check), 1e-9, check);
        }
        for (String check : new String[] {"AutoJump", "BedLeave"}) {
            assertEquals(2.0, data("Alex").getViolation(check), 1e-9, check);
            assertEquals(0.0, data("Bob").getViolation(check), 1e-9, check);
        }
    }

    @Test
    void theRisingMovesOfOneJumpAreNotRepeatedJumps() {
        // The rises through 65.42, 65.75 and 66 are one jump, so none counts as a repeat.
        run("join Alex", "move Alex 0.5 65 0.6", "move Alex 0.5 65.42 0.5", "move Alex 0.5 65.75 0.5", "move Alex 0.5 66 0.5");
        assertEquals(0.0, data("Alex").getViolation("AutoJump"), 1e-9);
    }

    @Test
    void repeatsPastTheBufferAndFarBlockClicksAreFlagged() {
        // Three clicks on the distant stone add GhostHand violation.
        run("join Staff op", "join Alex", "give Alex mushroom_stew 4 0", "give Alex diamond_helmet 1 10", "setblock 20 -60 0 stone",
                "use Alex block 20 -60 0", "use Alex block 20 -60 0", "use Alex block 20 -60 0");
        // Four back-to-back eats and shots pass the buffers of AutoEat, AutoSoup and FastBow.
        for (int i = 0; i < 4; i++) run("eat Alex", "shoot Alex 1.0");
        // (i+1)%2 gives slots 1, 0, 1, 0 for four quick switches.
        for (int i = 0; i < 4; i++) run("held Alex " + (i + 1) % 2);
        for (int i = 0; i < 8; i++) run("click Alex 10"); // the helmet is on the cursor at every second click
        String alerts = received("Staff");
        for (String flag : new String[] {"AutoEat §8(§7fast-consume", "AutoSoup §8(§7fast-soup", "FastBow §8(§7fast-shot",
                "AutoTool §8(§7fast-switch", "AutoArmor §8(§7fast-click (diff=", "GhostHand §8(§7out-of-reach"}) {
            assertTrue(alerts.contains("Alex §7failed §b" + flag), flag);
        }
    }

    @Test
    void ghostHandSeesGroundBlocksBesideOthers() {
        // Alex clicks the top of two floor blocks in front of him
        run("join Alex", "use Alex block 1 64 0", "use Alex block 2 64 0");
        // Both clicks on adjacent floor blocks count as within reach.
        assertEquals(0.0, data("Alex").getViolation("GhostHand"), 1e-9);
    }

    @Test
    void maceHitsAboveTheFallScaledMaximumAndOutOfRangePitchRaiseBuffers() {
        // a charged mace hit deals 6
        run("join Alex", "join Bob", "give Alex mace 1 0", "give Bob mace 1 0", "tick 34");
        player("Bob").setFallDistance(10f); // 10 blocks allow up to 9 damage
        // Alex attacks with no fall distance, so his 6-damage hit exceeds the maximum; Bob's
        // 10-block fall allows 9, which covers his 6.
        run("attack Alex Bob", "attack Bob Alex");
        assertEquals(2.0, data("Alex").getBuffer("MaceDMG"), 1e-9);
        assertEquals(0.0, data("Bob").getBuffer("MaceDMG"), 1e-9);

        // Pitch 95 is past the vertical limit, so Alex's two moves bring InvalidPitch to 4, while
        // Bob's pitch of 90 raises nothing.
        run("move Alex 0.5 65 0.5 900 95", "move Alex 0.5 65 0.5 910 95", "move Bob 0.5 65 0.5 0 90", "move Bob 0.5 65 0.5 10 90");
        assertEquals(4.0, data("Alex").getViolation("InvalidPitch"), 1e-9);
        assertEquals(0.0, data("Bob").getViolation("InvalidPitch"), 1e-9);
        assertEquals(0.0, data("Alex").getViolation("InvalidYaw"), 1e-9); // any yaw is brought into range first
    }

    @Test
    void baritonePatternScoresAStraightEvenTrailNotAZigzag() {
        run("join Alex", "join Bob");
        // Alex advances 0.2 along x in a straight line; Bob advances the same but his z alternates
        // 0.3 apart, a zigzag.
        for (int i = 1; i <= 22; i++) run("move Alex " + (0.5 + 0.2 * i) + " 65 0.5", "move Bob " + (0.5 + 0.2 * i) + " 65 " + (0.5 + 0.3 * (i % 2)));
        assertTrue(data("Alex").getViolation("BaritonePattern") > 0);
        assertEquals(0.0, data("Bob").getViolation("BaritonePattern"), 1e-9);
    }

    @Test
    void aimAssistFlagsEvenOffGridTurnsInCombatNotUnevenOnes() {
        run("join Staff op", "join Alex", "join Bob", "attack Alex Bob", "attack Bob Alex");
        // Alex's yaw grows by exactly 0.3 degrees per step; Bob's steps alternate between 0.3 and
        // 0.5, since odd i add 0.1, for example 0.5, 0.8, 1.3.
        for (int i = 1; i <= 45; i++) run("move Alex 0.5 65 0.5 " + 0.3f * i + " 0", "move Bob 0.5 65 0.5 " + (0.4f * i + 0.1f * (i % 2)) + " 0");
        assertTrue(received("Staff").contains("Alex §7failed §bAimAssist §8(§7invalid-sensitivity-grid"));
        assertFalse(received("Staff").contains("Bob §7failed §bAimAssist §8(§7invalid-sensitivity-grid"));
    }

    @Test
    void rateLimitCancelsBreakAndPlaceBurstsPastTheBuffer() throws Exception {
        run("join Staff op", "join Alex", "join Bob");
        plugin.cancelEvents = false; // only the rate limit itself may cancel
        // Six breaks by Alex and six placements by Bob, a few milliseconds apart.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(3);
            run("setblock " + i + " 66 5 stone", "break Alex " + i + " 66 5", "place Bob " + i + " 66 8 stone " + i + " 64 8");
        }
        assertTrue(received("Staff").contains("Alex §7failed §bRateLimit §8(§7break-burst"));
        assertTrue(received("Staff").contains("Bob §7failed §bRateLimit §8(§7place-burst"));
        // the sixth of each burst crosses the buffer and is cancelled, the fifth is not
        assertEquals(Material.AIR, server.world().getBlockAt(4, 66, 5).getType());
        assertEquals(Material.STONE, server.world().getBlockAt(5, 66, 5).getType());
        assertEquals(Material.STONE, server.world().getBlockAt(4, 66, 8).getType());
        assertEquals(Material.AIR, server.world().getBlockAt(5, 66, 8).getType());
    }

    @Test
    void entityLimiterCutsRedstoneExplosionsAndHopperMovesPastTheirLimits() {
        // Of 121 redstone updates at one spot, the first 120 keep current 15 and the 121st is cut
        // to 0.
        for (int i = 0; i < 121; i++) run("redstone 100 65 100 15");
        List<String> currents = lines("current at 100 65 100: ");
        assertEquals(121, currents.size());
        assertTrue(currents.subList(0, 120).stream().allMatch(l -> l.endsWith(": 15")));
        assertTrue(currents.get(120).endsWith(": 0"));

        // Of eleven TNT in one chunk, ten explode and the eleventh's explosion is cancelled.
        run("spawn item 101 65 101");
        for (int i = 0; i < 11; i++) run("spawn tnt 102 65 102");
        run("tick 80");
        List<String> explosions = lines("TNT ");
        assertEquals(11, explosions.size());
        assertTrue(explosions.subList(0, 10).stream().allMatch(l -> l.endsWith(" exploded")));
        assertTrue(explosions.get(10).endsWith(" explosion cancelled"));
        assertTrue(server.world().getEntities().isEmpty()); // the TNT is gone and the item in the chunk is cleared

        // Shift-clicking slot 32 moves Alex's stone from his inventory view into the opened
        // hopper.
        run("join Alex", "give Alex stone 64", "setblock 100 65 100 hopper", "setblock 100 64 100 chest",
                "use Alex block 100 65 100", "click Alex 32 shift");
        // Of 21 transfers, only the last is cancelled, so the chest below ends with 20 stone.
        for (int i = 0; i < 21; i++) run("hopper 100 65 100");
        assertEquals(1, lines("hopper at 100 65 100: move cancelled").size());
        assertTrue(output().endsWith("hopper at 100 65 100: move cancelled\n"));
        run("use Alex block 100 64 100");
        assertTrue(received("Alex").contains("opened \"Chest\": 0=STONEx20"));
    }

    /**
     * Collects, in order, the console output lines that begin with the given prefix.
     */
    private List<String> lines(String start) {
        return output().lines().filter(l -> l.startsWith(start)).toList();
    }
}
