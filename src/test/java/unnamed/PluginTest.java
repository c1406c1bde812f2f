package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PluginTest extends PluginTestBase {

    @Test
    void enablesFromPluginYml() {
        assertTrue(plugin.isEnabled());
        assertTrue(plugin.getDataFolder().toPath().resolve("config.yml").toFile().isFile());
        run("join Steve");
        assertNotNull(plugin.getPlayerData(player("Steve")));
    }

    @Test
    void flagAlertsStaffWithAlertsOnOnly() {
        run("join Staff op", "join Guest", "join Cheater");
        plugin.flag(player("Cheater"), "Speed", "test", null);
        assertTrue(received("Staff").contains("Cheater §7failed §bSpeed"));
        assertFalse(received("Guest").contains("failed"));
        assertEquals(1, plugin.getPlayerData(player("Cheater")).violations);
    }

    @Test
    void flagCancelsOnlyWhenCancelOnFlagIsSet() {
        run("join Cheater");
        org.bukkit.event.player.PlayerMoveEvent move = new org.bukkit.event.player.PlayerMoveEvent(player("Cheater"),
                player("Cheater").getLocation(), player("Cheater").getLocation());
        plugin.cancelEvents = false;
        plugin.flag(player("Cheater"), "Fly", "", move);
        assertFalse(move.isCancelled());
        plugin.cancelEvents = true;
        plugin.flag(player("Cheater"), "Fly", "", move);
        assertTrue(move.isCancelled());
    }
}
