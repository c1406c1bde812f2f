/*
 * Drives the plugin's staff commands, menus, spectating and punishments through host commands. It
 * checks what each player is sent, which inventory opens, and what ends up in data.yml and the
 * server's name ban list. Players join as op or with one narrow permission to show which commands
 * each can reach. Menus are navigated by clicking slot numbers, and their contents are read from
 * the "opened" lines players receive or from the open inventory itself.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 3: staff commands, spectating, menus, ban hammer, ban list and punishment. */
class CommandsTest extends PluginTestBase {

    private String last(String name) {
        // Returns the latest message sent to the player; get(-1) throws if they have received
        // none.
        return player(name).received.get(player(name).received.size() - 1);
    }

    private YamlConfiguration dataFile() {
        // Reads data.yml from disk on every call, so each assert sees whatever the plugin has
        // written by then.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "data.yml"));
    }

    @Test
    void commandsNeedStaffAndConsoleGetsNoReply() {
        run("join Guest", "cmd Guest /alpha info Guest", "cmd Guest /alphaac reports", "alphaac reload");
        // Two player commands are denied and the console reload is answered with nothing, so
        // exactly two no-permission lines appear and the console's list stays empty.
        assertEquals("§cNo permission.\n§cNo permission.", received("Guest"));
        assertTrue(server.server.getConsoleSender().received.isEmpty());
        // AlphaAcCommand also lets in holders of a narrower permission, but still checks gui itself
        run("perm Guest alphaac.spectate", "cmd Guest /alphaac gui");
        assertEquals("§cNo permission.", last("Guest"));
        run("tab Guest /alphaac re");
        // Guest lacks the full staff permission, so completion offers nothing and the line ends
        // right after "tab: ".
        assertTrue(output().contains("[Guest] tab: \n"));
    }

    @Test
    void narrowerPermissionsNeitherResetFlagsNorSpectateUnhidden() {
        run("join Hammer", "perm Hammer alphaac.banhammer", "join Watcher", "perm Watcher alphaac.spectate", "join Cheater");
        // One flag gives Cheater one violation, which the denied reset must leave unchanged.
        plugin.flag(player("Cheater"), "Speed", "", null);
        run("cmd Hammer /alphaac reset Cheater");
        assertEquals("§cNo permission.", last("Hammer"));
        assertEquals(1, plugin.getPlayerData(player("Cheater")).violations);
        run("cmd Hammer /alphaac spectate Cheater");
        assertEquals("§cNo permission.", last("Hammer"));
        assertEquals(GameMode.SURVIVAL, player("Hammer").getGameMode());
        // the spectate permission spectates, hidden as staff are
        run("cmd Watcher /alphaac spectate Cheater");
        // Spectating switches the watcher to creative and hides them from the target.
        assertEquals(GameMode.CREATIVE, player("Watcher").getGameMode());
        assertFalse(player("Cheater").canSee(player("Watcher")));
    }

    @Test
    void controlPanelLeadsToBanListReportsAndAlertSettings() {
        run("join Staff op", "cmd Staff /alphaac");
        assertTrue(last("Staff").startsWith("opened \"§8AlphaAC Panel\""));
        // From the panel, slot 11 opens the ban list, 13 the reports and 15 the alert settings;
        // slot 49 in the ban list leads back to the panel.
        run("click Staff 11");
        assertTrue(last("Staff").startsWith("opened \"§8Ban List\""));
        run("click Staff 49");
        assertTrue(last("Staff").startsWith("opened \"§8AlphaAC Panel\""));
        run("click Staff 13");
        assertTrue(last("Staff").startsWith("opened \"§8Reports\""));
        run("cmd Staff /alpha gui", "click Staff 15");
        assertTrue(last("Staff").startsWith("opened \"§8Alert Settings\""));
    }

    @Test
    void reportsListFlaggedPlayersWithTheirLevel() {
        run("join Staff op", "join Cheater", "join Clean");
        plugin.flag(player("Cheater"), "Speed", "", null);
        run("cmd Staff /alphaac reports");
        // Clean was never flagged and is absent, so the menu holds only Cheater's head, in slot 0.
        assertEquals("opened \"§8Reports\": 0=PLAYER_HEAD \"§eCheater\"", last("Staff"));
        assertEquals("§7VL: §c1", player("Staff").getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore().get(0));
    }

    @Test
    void alertsAreSwitchedByCommandAndMenu() {
        // The /alpha alerts toggle turns Staff's alerts off, as the missing alert for the next
        // flag shows; slot 11 of the settings menu turns them back on.
        run("join Staff op", "join Cheater", "cmd Staff /alpha alerts");
        plugin.flag(player("Cheater"), "Speed", "", null);
        assertFalse(received("Staff").contains("failed"));
        run("cmd Staff /alphaac alerts", "click Staff 11");
        assertTrue(last("Staff").contains("11=LIME_DYE \"§bAlerts: §aON\""));
        plugin.flag(player("Cheater"), "Speed", "", null);
        // The second flag shows VL 2, followed by the level-up sound while the sound setting is
        // on.
        assertTrue(received("Staff").endsWith("§7VL: §c2\nsound ENTITY_PLAYER_LEVELUP"));
        run("click Staff 15");
        assertTrue(last("Staff").contains("15=GRAY_DYE \"§bAlert sound: §cOFF\""));
        plugin.flag(player("Cheater"), "Speed", "", null);
        // With the sound switched off, the alert itself is now the last thing Staff receives.
        assertTrue(last("Staff").endsWith("§7VL: §c3"));
    }

    @Test
    void reloadReadsConfigAgain() throws Exception {
        run("join Staff op");
        File config = new File(plugin.getDataFolder(), "config.yml");
        // The reload message is changed on disk, so the reply proves that reload read the file
        // again.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("Configuration reloaded.", "Fresh."));
        run("cmd Staff /alpha reload");
        assertEquals("§8[§bAlphaAC§8] §8» §aFresh.", last("Staff"));
    }

    @Test
    void resetAndInfoReadPlayerDataAndAnswerUnknownNames() {
        run("join Staff op", "join Cheater", "ping Cheater 80");
        PlayerData data = plugin.getPlayerData(player("Cheater"));
        data.clientBrand = "fabric";
        data.punishments = 2;
        plugin.flag(player("Cheater"), "Speed", "", null);
        run("cmd Staff /alphaac info Cheater");
        // The expected ping comes from getPing rather than the 80 set above.
        assertTrue(received("Staff").endsWith("§b§lAlphaAC Info §7- §fCheater §8(§bfabric§8)\n§7VL: §e1\n§7Ping: §b"
                + data.getPing() + "ms\n§7Punishments: §c2"));
        run("cmd Staff /alpha reset Cheater");
        assertEquals("§8[§bAlphaAC§8] §8» §aReset flags for Cheater", last("Staff"));
        assertEquals(0, data.violations);
        // Both reset and info answer an unknown name with the same not-found line.
        run("cmd Staff /alpha reset Nobody");
        assertEquals("§8[§bAlphaAC§8] §8» §cPlayer not found.", last("Staff"));
        run("cmd Staff /alphaac info Nobody");
        assertEquals("§8[§bAlphaAC§8] §8» §cPlayer not found.", last("Staff"));
    }

    @Test
    void spectateSavesHidesAndRestores() {
        // Staff has 3 diamonds in slot 4, survival mode and a spot at 5.5, 5.5, so every part of
        // the saved state can be compared after unspectating.
        run("join Staff op", "join Other op", "join Target", "give Staff DIAMOND 3 4", "gamemode Staff survival",
                "effect Target SPEED 1 30", "move Staff 5.5 65 5.5");
        Player staff = player("Staff");
        org.bukkit.Location start = staff.getLocation();
        run("cmd Staff /alphaac spectate Target");
        assertEquals(GameMode.CREATIVE, staff.getGameMode());
        assertEquals(player("Target").getLocation().getX(), staff.getLocation().getX(), 1e-9);
        assertFalse(player("Target").canSee(staff));
        // While spectating, slot 0 holds a mace and slot 4 is empty, so the staff inventory has
        // been replaced.
        assertEquals(Material.MACE, staff.getInventory().getItem(0).getType());
        assertNull(staff.getInventory().getItem(4));
        // Target's Speed effect at amplifier 1 is listed as level 2, with 30s remaining.
        assertTrue(received("Staff").endsWith("§8[§bAlphaAC§8] §8» §d§lActive effects on §eTarget§d§l:\n  §8» §dSPEED §72 §8(§e30s§8)"));
        assertTrue(received("Other").endsWith("§fStaff §7is now spectating §eTarget\nsound ENTITY_PLAYER_LEVELUP"));
        // a second session within the minute tells other staff again, without the sound
        run("cmd Staff /alpha spectate", "cmd Staff /alpha spectate Target");
        assertTrue(received("Other").endsWith("§7is no longer spectating.\n§8[§bAlphaAC§8] §8» §8[§6Staff§8] §fStaff §7is now spectating §eTarget"));

        // Unspectating restores mode, position, visibility and inventory, with the diamonds back
        // in slot 4 and slot 0 empty.
        run("cmd Staff /alphaac unspec");
        assertEquals(GameMode.SURVIVAL, staff.getGameMode());
        assertEquals(start.getX(), staff.getLocation().getX(), 1e-9);
        assertTrue(player("Target").canSee(staff));
        assertEquals(Material.DIAMOND, staff.getInventory().getItem(4).getType());
        assertNull(staff.getInventory().getItem(0));
        run("cmd Staff /alpha unspectate");
        assertEquals("§8[§bAlphaAC§8] §8» §cYou are not spectating anyone.", last("Staff"));
        run("cmd Staff /alpha spectate Staff");
        assertEquals("§8[§bAlphaAC§8] §8» §cYou cannot spectate yourself.", last("Staff"));
    }

    @Test
    void vanishedStaffStayHiddenFromPlayersWhoJoinLater() {
        run("join Staff op", "join Target", "cmd Staff /alpha spectate Target", "join Late");
        // A player who joins after the spectate starts must not see the hidden staff member.
        assertFalse(player("Late").canSee(player("Staff")));
    }

    @Test
    void spectateOfAnOfflineNameOpensTheRecordOfTheirQuit() {
        run("join Staff op", "join Gone");
        plugin.flag(player("Gone"), "Speed", "", null);
        // GONE in capitals finds the record kept under the lower-case key "gone", so the lookup
        // ignores case.
        run("quit Gone", "cmd Staff /alphaac spectate GONE");
        assertTrue(received("Staff").contains("opened \"§8Offline: GONE\": 13=PLAYER_HEAD \"§eGone\""));
        assertEquals(1, plugin.offlineRecords.get("gone").violations);
        run("cmd Staff /alpha spectate Never");
        assertEquals("§8[§bAlphaAC§8] §8» §cPlayer not found online or in offline records.", last("Staff"));
    }

    @Test
    void banHammerBansTheHitPlayerAndTheBanListUnbans() {
        // Before the ban hammer is switched on, a hit by staff bans nobody.
        run("join Staff op", "join Cheater", "attack Staff Cheater");
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Cheater"));
        // The tick follows the hammer hit before the ban and the player's removal are checked.
        run("cmd Staff /alpha banhammer", "attack Staff Cheater", "tick 1");
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Cheater"));
        assertNull(player("Cheater"));
        // The first key under bans is taken as the ban this hit just recorded.
        String key = dataFile().getConfigurationSection("bans").getKeys(false).iterator().next();
        assertEquals("BAN", dataFile().getString("bans." + key + ".type"));

        run("cmd Staff /alpha gui", "click Staff 11");
        assertTrue(last("Staff").contains("0=BARRIER \"§cCheater\""));
        // Clicking the barrier unbans Cheater, deletes the data.yml entry and leaves a grey pane
        // in slot 0.
        run("click Staff 0");
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Cheater"));
        assertFalse(dataFile().contains("bans." + key));
        assertTrue(last("Staff").contains("0=GRAY_STAINED_GLASS_PANE"));
    }

    @Test
    void violationLimitPunishesWithTheConfiguredType() {
        // A limit of 2 means the second flag on a player triggers the punishment.
        plugin.getConfig().set("punishment.max-violations", 2);
        run("join Kicked", "join Banned", "join Commanded");
        plugin.flag(player("Kicked"), "Speed", "", null);
        assertFalse(received("Kicked").contains("kicked"));
        plugin.flag(player("Kicked"), "Speed", "", null);
        assertTrue(received("Kicked").contains("kicked: §cUnfair advantage"));
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Kicked"));

        plugin.getConfig().set("punishment.type", "BAN");
        for (int i = 0; i < 2; i++) plugin.flag(player("Banned"), "Fly", "", null);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Banned"));

        plugin.getConfig().set("punishment.type", "COMMAND");
        run("move Commanded 5.7 65 0.5"); // Speed, then ClickTP
        assertTrue(output().contains("[CONSOLE] Kicked Commanded: Unfair advantage\n")); // the console ran the server's kick
        assertTrue(received("Commanded").contains("kicked: Unfair advantage"));
        assertEquals(1, plugin.getPlayerData(player("Commanded")).punishments);

        YamlConfiguration data = dataFile();
        assertEquals("KICK", data.getString("bans." + player("Kicked").getUniqueId() + ".type"));
        assertEquals("BAN", data.getString("bans." + player("Banned").getUniqueId() + ".type"));
        // The record names only ClickTP, the check whose flag reached the limit.
        assertEquals("ClickTP", data.getString("bans." + player("Commanded").getUniqueId() + ".checks"));
        assertEquals("COMMAND", data.getString("bans." + player("Commanded").getUniqueId() + ".type"));
    }

    @Test
    void helpTextAndTabCompletion() {
        run("join Staff op", "join Steve", "cmd Staff /alphaac what");
        // The eighth message, index 7, is the reports line of the help shown for an unknown
        // subcommand.
        assertEquals("§e/alphaac reports §7- Manage player reports", player("Staff").received.get(7));
        run("tab Staff /alphaac re", "tab Staff /alpha re", "tab Staff /alpha info st");
        // /alphaac completes "re" to reload, reset and reports, but /alpha only to reload and
        // reset; names complete case-insensitively, so "st" matches Staff and Steve.
        assertTrue(output().contains("tab: reload, reset, reports\n"));
        assertTrue(output().contains("tab: reload, reset\n"));
        assertTrue(output().contains("tab: Staff, Steve\n"));
    }
}
