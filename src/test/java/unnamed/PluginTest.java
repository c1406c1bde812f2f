/*
 * Checks that the plug-in enables, writes config.yml and creates player data on join, and that a
 * flag alerts only staff with alerts, counts one violation, cancels the event passed in only while
 * cancelEvents is set, and applies to operators too.
 */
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
        // A null event leaves nothing to cancel.
        plugin.flag(player("Cheater"), "Speed", "test", null);
        assertTrue(received("Staff").contains("Cheater §7failed §bSpeed"));
        assertFalse(received("Guest").contains("failed"));
        assertEquals(1, plugin.getPlayerData(player("Cheater")).violations);
    }

    @Test
    void operatorsAreChecked() {
        // After 20 ticks, a 5-block move one tick after another still flags ClickTP even though
        // Steve is an operator.
        run("join Steve op", "tick 20", "move Steve 0.7 65 0.5", "tick 1", "move Steve 5.7 65 0.5");
        assertTrue(received("Steve").contains("Steve §7failed §bClickTP"));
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
