package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class CheckClassesTest extends PluginTestBase {

    private PlayerData data(String name) {
        return plugin.getPlayerData(player(name));
    }

    private boolean interact(Player player) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, null, BlockFace.SELF);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void dispatcherHandsEventsToChecksAndHonoursTheToggle() {
        run("join Alex", "give Alex bow 1 0", "give Alex stone 1 1", "setblock 20 -60 0 stone",
                "sneak Alex true", "sneak Alex false", "sneak Alex true",
                "shoot Alex 1.0", "shoot Alex 1.0",
                "held Alex 1", "held Alex 0",
                "use Alex block 20 -60 0");
        assertEquals(2.0, data("Alex").getViolation("AutoShift"), 1e-9);
        assertEquals(2.0, data("Alex").getBuffer("FastBow"), 1e-9);
        assertTrue(data("Alex").getBuffer("AutoTool") >= 2.0);
        assertTrue(data("Alex").getViolation("GhostHand") >= 2.0);

        plugin.getConfig().set("checks.movement.autoshift", false);
        run("sneak Alex false", "sneak Alex true", "sneak Alex false", "sneak Alex true");
        assertEquals(2.0, data("Alex").getViolation("AutoShift"), 1e-9);
    }

    @Test
    void slowActionsRaiseNoBuffer() {
        run("join Alex", "sneak Alex true", "sneak Alex false", "tick 3", "sneak Alex true");
        assertEquals(0.0, data("Alex").getViolation("AutoShift"), 1e-9);
    }

    @Test
    void chestStealerFlagsFastChestClicksOnly() throws Exception {
        run("join Staff op", "join Alex");
        player("Alex").openInventory(Bukkit.createInventory(null, 27, "Chest"));
        run("click Alex 0", "tick 2", "click Alex 1", "tick 2", "click Alex 2");
        assertFalse(received("Staff").contains("ChestStealer"));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(2);
            run("click Alex " + i);
        }
        assertTrue(received("Staff").contains("Alex §7failed §bChestStealer"));
    }

    @Test
    void autoTotemFlagsARefillRightAfterAPop() {
        run("join Staff op", "join Alex", "tick 21", "give Alex totem_of_undying 1 40");
        Bukkit.getPluginManager().callEvent(new EntityResurrectEvent(player("Alex")));
        run("click Alex 45", "click Alex 45", "click Alex 45");
        assertTrue(received("Staff").contains("Alex §7failed §bAutoTotem §8(§7Instant refill"));
    }

    @Test
    void fastEatFlagsEatingRightAfterSelectingFood() {
        run("join Staff op", "join Alex", "give Alex bread 8 1", "held Alex 1", "tick 30", "eat Alex");
        assertFalse(received("Staff").contains("FastEat"));
        for (int i = 0; i < 3; i++) run("held Alex 0", "held Alex 1", "tick 1", "eat Alex");
        assertTrue(received("Staff").contains("Alex §7failed §bFastEat"));
    }

    @Test
    void xrayFlagsARareOreHeavySampleNotAStoneOne() {
        run("join Staff op", "join Alex", "join Bob", "move Alex 0.5 -59 0.5", "move Bob 40.5 -59 0.5");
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
        for (int i = 0; i < 4; i++) {
            cancelled |= interact(player("Alex"));
            run("tick 2");
        }
        assertFalse(cancelled);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(3);
            cancelled |= interact(player("Alex"));
        }
        assertTrue(cancelled);
        assertTrue(received("Staff").contains("Alex §7failed §bRateLimit §8(§7interact-burst"));
    }

    @Test
    void entityLimiterCancelsSpawnsPastTheConfiguredChunkLimit() {
        plugin.getConfig().set("entity-limiter.spawn-limit", 3);
        plugin.saveConfig();
        plugin.reloadConfig();
        for (int i = 0; i < 5; i++) run("spawn zombie 100 -60 100");
        String[] spawns = output().lines().filter(l -> l.startsWith("spawned ZOMBIE")).toArray(String[]::new);
        assertEquals(5, spawns.length);
        for (int i = 0; i < 3; i++) assertFalse(spawns[i].endsWith("(cancelled)"));
        assertTrue(spawns[4].endsWith("(cancelled)"));
    }

    @Test
    void clearLagFromTheControlPanelRemovesItemsAndTnt() {
        run("join Staff op", "spawn item 5 -60 5", "spawn tnt 6 -60 6", "spawn zombie 7 -60 7",
                "cmd Staff /alphaac gui", "click Staff 22");
        assertTrue(received("Staff").contains("Removed §e2 §7lag-causing entities."));
        assertEquals(1, Bukkit.getWorlds().get(0).getEntities().stream().filter(e -> !(e instanceof Player)).count());
    }

    @Test
    void clientBrandMessageFillsBrandAndVerdictShownByInfo() {
        run("join Staff op", "join Alex", "brand Alex fabric", "cmd Staff /alphaac info Alex");
        assertEquals("fabric", data("Alex").clientBrand);
        assertEquals("Fabric", data("Alex").clientVerdict);
        assertTrue(received("Staff").contains("§fAlex §8(§bfabric§8)"));
    }

    @Test
    void bedrockChecksRunOnlyForBedrockPlayers() {
        run("join Staff op", "join Alex", "join Bob");
        data("Alex").bedrockPlayer = true;
        for (int i = 1; i <= 5; i++) run("move Alex " + (0.5 + i) + " -60 0.5", "move Bob " + (0.5 + i) + " -60 10.5");
        assertTrue(received("Staff").contains("Alex §7failed §bBedrockSpeed"));
        assertFalse(received("Staff").contains("Bob §7failed §bBedrock"));
    }

    @Test
    void reducedDebugTracksEligibleNonOpPlayersAfterTwoSeconds() {
        run("join Staff op", "join Alex", "tick 41");
        assertTrue(plugin.reducedDebugCheck.reducedDebugPlayers.contains(player("Alex").getUniqueId()));
        assertFalse(plugin.reducedDebugCheck.reducedDebugPlayers.contains(player("Staff").getUniqueId()));
    }
}
