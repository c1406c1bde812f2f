/*
 * Handles the /alphaac command and its tab completion for in-game players. It dispatches on the
 * first argument to open panels, reload the config, reset or show a player's flags, start or stop
 * spectating, or hand out a ban hammer. Each reply reads its text from the plugin config with a
 * built-in default, fills placeholders such as %prefix% and %player%, and translates '&' color
 * codes before sending. Spectating keeps its state in the caller's PlayerData (spectatingPlayer,
 * savedLocation, savedGameMode). Entry pairs saveInventory, vanish and setSpectatorTarget with
 * restoreInventory, leaveSpectatorView and unvanish on exit. Unknown or incomplete input falls
 * through to a fixed help listing.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Serves as both executor and completer for the command; every onCommand path returns true, so
 * Bukkit never prints the command's usage line.
 */
public final class AlphaAcCommand implements CommandExecutor, TabCompleter {

    /**
     * Null after the no-argument constructor until setPlugin assigns it; onCommand reads config
     * and opens panels through it on nearly every branch.
     */
    private Main plugin;

    public AlphaAcCommand() {}

    public AlphaAcCommand(Main plugin) {
        this.plugin = plugin;
    }

    private void setPlugin(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any non-player sender gets no reply at all, and returning true keeps the usage text from
        // appearing.
        if (!(sender instanceof Player p)) {
            return true;
        }

        // Outer gate: the caller passes if Main.hasAccess or any one of the three permission nodes
        // holds, and subcommands then apply narrower checks. For example, a player holding only
        // alphaac.banhammer passes here but is refused at the gui branch.
        if (!Main.hasAccess(p) && !p.hasPermission("alphaac.gui") && !p.hasPermission("alphaac.banhammer")
                && !p.hasPermission("alphaac.spectate")) {
            String msg =
                    plugin.getConfig().getString("messages.no_permission", "&cNo permission.");
            p.sendMessage(
                    ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            return true;
        }

        // An empty argument list opens the control panel just like "gui"; the || short-circuits,
        // so args[0] is never read from an empty array.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (!Main.hasAccess(p) && !p.hasPermission("alphaac.gui")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            plugin.openControlPanel(p);
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("reports")) {
            plugin.openReports(p);
            return true;
        }

        // reloadConfig runs before the message is read, so an edited messages.reload text already
        // shows in this reply.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            String msg =
                    plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.");
            p.sendMessage(
                    ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            return true;
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            plugin.openAlerts(p);
            return true;
        }

        // Needs a player name: "/alphaac reset" alone has length 1, skips this branch and ends at
        // the help listing. Only Main.hasAccess grants it, with no permission alternative.
        if (args.length > 1 && args[0].equalsIgnoreCase("reset")) {
            if (!Main.hasAccess(p)) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            // Looks up an online player by name; a null result leads to the player_not_found
            // message rather than an error.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getPlayerData(target);
                data.resetFlags();
                String msg = plugin
                        .getConfig()
                        .getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%");
                p.sendMessage(ChatColor.translateAlternateColorCodes(
                        '&',
                        msg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
            } else {
                String msg = plugin.getConfig()
                        .getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                p.sendMessage(
                        ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
            return true;
        }

        // Sends four lines (header with client brand, violation level, ping, punishment count),
        // each from its own configurable template.
        if (args.length > 1 && args[0].equalsIgnoreCase("info")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getPlayerData(target);
                // "Vanilla" stands in for the brand when the target has no PlayerData.
                String brand = (data != null) ? data.clientBrand : "Vanilla";
                // The defaults already carry § codes; the '&' translation only matters for
                // templates overridden in the config.
                p.sendMessage(ChatColor.translateAlternateColorCodes(
                        '&',
                        plugin.getConfig()
                                .getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)")
                                .replace("%player%", target.getName())
                                .replace("%client%", brand)));

                p.sendMessage(ChatColor.translateAlternateColorCodes(
                        '&',
                        plugin.getConfig()
                                .getString("messages.info_vl", "§7VL: §e%violations%")
                                .replace("%violations%", String.valueOf(data.violations))));

                p.sendMessage(ChatColor.translateAlternateColorCodes(
                        '&',
                        plugin.getConfig()
                                .getString("messages.info_ping", "§7Ping: §b%ping%ms")
                                .replace("%ping%", String.valueOf(data.getPing()))));

                p.sendMessage(ChatColor.translateAlternateColorCodes(
                        '&',
                        plugin.getConfig()
                                .getString("messages.info_punishments", "§7Punishments: §c%punishments%")
                                .replace("%punishments%", String.valueOf(data.punishments))));
            } else {
                String msg = plugin.getConfig()
                        .getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                p.sendMessage(
                        ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
            return true;
        }

        // Three aliases for leaving spectate. There is no extra permission check, but it only acts
        // when the caller's own PlayerData shows an active session.
        if (args.length > 0
                && (args[0].equalsIgnoreCase("unspectate")
                        || args[0].equalsIgnoreCase("unspec")
                        || args[0].equalsIgnoreCase("stopspect"))) {
            // With no PlayerData for the caller, nothing is sent and the command still returns
            // true.
            PlayerData data = plugin.getPlayerData(p);
            if (data != null) {
                // A session counts as active if either field is set, so restoration still runs
                // when only savedLocation remains.
                if (data.spectatingPlayer != null || data.savedLocation != null) {
                    // Restores the mode saved at entry, with SURVIVAL as the fallback when none
                    // was stored.
                    p.setGameMode(
                            data.savedGameMode != null
                                    ? data.savedGameMode
                                    : GameMode.SURVIVAL);
                    if (data.savedLocation != null) {
                        p.teleport(data.savedLocation);
                    }
                    // Teardown order: leave the spectator view, give back the saved inventory,
                    // clear both session fields, then unvanish. Clearing the fields sends a
                    // repeated unspectate to the not-spectating reply.
                    plugin.leaveSpectatorView(p);
                    plugin.restoreInventory(p);
                    data.spectatingPlayer = null;
                    data.savedLocation = null;
                    plugin.unvanish(p);

                    String msg = plugin
                            .getConfig()
                            .getString(
                                    "messages.spectate_stop",
                                    "%prefix% &8» &aStopped spectating and removed from vanish.");
                    p.sendMessage(
                            ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));

                    // Notifies every online op or alphaac.alerts holder except the caller, with no
                    // sound or cooldown, unlike the start announcement.
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (staff.isOp() || staff.hasPermission("alphaac.alerts")) {
                            if (!staff.equals(p)) {
                                staff.sendMessage(Main.getPrefix()
                                        + " §8» §8[§6Staff§8] §f"
                                        + p.getName()
                                        + " §7is no longer spectating.");
                            }
                        }
                    }
                    return true;
                } else {
                    String msg = plugin
                            .getConfig()
                            .getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                    p.sendMessage(
                            ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                }
            }
            return true;
        }

        // Handles entering spectate and, when no player name is given, leaving it; either needs
        // hasAccess or alphaac.spectate.
        if (args.length > 0
                && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            if (!Main.hasAccess(p) && !p.hasPermission("alphaac.spectate")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            PlayerData data = plugin.getPlayerData(p);
            if (data != null) {
                // Without a name this mirrors the unspectate branch step for step, so a change to
                // one teardown should be made to both.
                if (args.length == 1) {
                    if (data.spectatingPlayer != null || data.savedLocation != null) {
                        p.setGameMode(
                                data.savedGameMode != null
                                        ? data.savedGameMode
                                        : GameMode.SURVIVAL);
                        if (data.savedLocation != null) {
                            p.teleport(data.savedLocation);
                        }
                        plugin.leaveSpectatorView(p);
                        plugin.restoreInventory(p);
                        data.spectatingPlayer = null;
                        data.savedLocation = null;
                        plugin.unvanish(p);

                        String msg = plugin
                                .getConfig()
                                .getString(
                                        "messages.spectate_stop",
                                        "%prefix% &8» &aStopped spectating and removed from vanish.");
                        p.sendMessage(
                                ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));

                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if (staff.isOp() || staff.hasPermission("alphaac.alerts")) {
                                if (!staff.equals(p)) {
                                    staff.sendMessage(Main.getPrefix()
                                            + " §8» §8[§6Staff§8] §f"
                                            + p.getName()
                                            + " §7is no longer spectating.");
                                }
                            }
                        }
                        return true;
                    }
                    String msg = plugin
                            .getConfig()
                            .getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                    p.sendMessage(
                            ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                    return true;
                }

                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    // Self-targeting is refused before any state is touched.
                    if (target.equals(p)) {
                        String msg = plugin
                                .getConfig()
                                .getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.");
                        p.sendMessage(
                                ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                        return true;
                    }

                    // Spectating the current target again only teleports to them; inventory,
                    // vanish and saved state stay as they are.
                    if (data.spectatingPlayer != null
                            && data.spectatingPlayer.getUniqueId().equals(target.getUniqueId())) {
                        p.teleport(target.getLocation());
                        p.sendMessage(
                                Main.getPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                        return true;
                    }

                    // Saved state is captured only on first entry. When switching targets, only
                    // the old spectator view is left and the original mode, location and inventory
                    // are kept, so unspectate later returns the player to where they started.
                    if (data.spectatingPlayer == null) {
                        data.savedGameMode = p.getGameMode();
                        data.savedLocation = p.getLocation();
                        plugin.saveInventory(p);
                        // After saving, clears the main inventory, the armor (an array of four
                        // nulls empties every slot) and the off hand, so the spectator carries
                        // none of their own items.
                        p.getInventory().clear();
                        p.getInventory().setArmorContents(new ItemStack[4]);
                        p.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                    } else {
                        plugin.leaveSpectatorView(p);
                    }

                    data.spectatingPlayer = target;
                    // Uses CREATIVE rather than SPECTATOR mode, then moves onto the target's
                    // current location.
                    p.setGameMode(GameMode.CREATIVE);
                    p.teleport(target.getLocation());

                    // Only staff or alphaac.spectate holders get this far, and each is vanished.
                    plugin.vanish(p);
                    plugin.setSpectatorTarget(p, target);

                    String msg = plugin
                            .getConfig()
                            .getString(
                                    "messages.spectate_start",
                                    "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)");
                    p.sendMessage(ChatColor.translateAlternateColorCodes(
                            '&', msg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));

                    // Lists the target's active potion effects to the spectator; if there are
                    // none, not even the header is sent.
                    Collection<PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        String header = plugin
                                .getConfig()
                                .getString(
                                        "messages.spectate_effects_header",
                                        "%prefix% &8» &d&lActive effects on &e%player%&d&l:");
                        p.sendMessage(ChatColor.translateAlternateColorCodes(
                                '&',
                                header.replace("%prefix%", Main.getPrefix())
                                        .replace("%player%", target.getName())));

                        for (PotionEffect effect : effects) {
                            // The amplifier is zero-based, so amplifier 1 prints as level 2;
                            // duration is in ticks at 20 per second, so 610 ticks prints 30 after
                            // integer division.
                            int level = effect.getAmplifier() + 1;
                            int durationSeconds = effect.getDuration() / 20;
                            p.sendMessage(ChatColor.translateAlternateColorCodes(
                                    '&',
                                    plugin.getConfig()
                                            .getString(
                                                    "messages.spectate_effect_item",
                                                    "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)")
                                            .replace("%effect%", effect.getType().getName())
                                            .replace("%amplifier%", String.valueOf(level))
                                            .replace("%duration%", String.valueOf(durationSeconds))));
                        }
                    }

                    // One timestamp serves the whole loop, so every staff member sounded in this
                    // pass gets the same cooldown start.
                    long nowMs = System.currentTimeMillis();
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (staff.isOp() || staff.hasPermission("alphaac.alerts")) {
                            if (!staff.equals(p)) {
                                staff.sendMessage(Main.getPrefix()
                                        + " §8» §8[§6Staff§8] §f"
                                        + p.getName()
                                        + " §7is now spectating §e"
                                        + target.getName());

                                // The chat line always goes out, but the level-up sound plays only
                                // if more than 60000 ms have passed since that staff member's last
                                // stored sound time in plugin.alertCooldowns. A missing entry
                                // counts as 0, so the first one plays. With the last sound at
                                // 100000 and now at 150000, the gap is 50000: no sound, and the
                                // stored time stays.
                                long lastAlert = plugin.alertCooldowns.getOrDefault(staff.getUniqueId(), 0L);
                                if (nowMs - lastAlert > 60000) {
                                    staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                                    plugin.alertCooldowns.put(staff.getUniqueId(), nowMs);
                                }
                            }
                        }
                    }
                    return true;
                }

                // Reached when no online player matches; offline records are keyed by lower-cased
                // name, while the typed spelling goes to openOfflineInspect unchanged.
                Main.InspectRecord record = plugin.offlineRecords.get(args[1].toLowerCase());
                if (record != null) {
                    Main.openOfflineInspect(p, args[1], record);
                    p.sendMessage(
                            Main.getPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                } else {
                    p.sendMessage(Main.getPrefix()
                            + " §8» §cPlayer not found online or in offline records.");
                }
            }
            return true;
        }

        // Granted by hasAccess or alphaac.banhammer; no further arguments are read.
        if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            if (!Main.hasAccess(p) && !p.hasPermission("alphaac.banhammer")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            plugin.giveBanHammer(p);
            p.sendMessage(Main.getPrefix() + " §8» §aYou received a generic Ban Hammer!");
            return true;
        }

        // Fallback for unrecognised subcommands and for reset or info given without a player name.
        p.sendMessage("§b§l----------------------------------------------------");
        p.sendMessage("§e/alphaac gui §7- Open control panel");
        p.sendMessage("§e/alphaac alerts §7- Configure alert sounds");
        p.sendMessage("§e/alphaac reload §7- Reload config");
        p.sendMessage("§e/alphaac spectate <player> §7- Spectate a suspect");
        p.sendMessage("§e/alphaac unspectate §7- Exit spectator mode");
        p.sendMessage("§e/alphaac reset <player> §7- Reset player flags");
        p.sendMessage("§e/alphaac reports §7- Manage player reports");
        p.sendMessage("§e/alphaac info <player> §7- View player info");
        p.sendMessage("§e/alphaac banhammer §7- Get a generic ban hammer");
        p.sendMessage("§b§l----------------------------------------------------");
        return true;
    }

    /**
     * Suggests only to players with Main.hasAccess; players admitted by a permission node alone
     * get an empty list.
     */
    @Override
    public final List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        if (sender instanceof Player p && Main.hasAccess(p)) {
            if (args.length == 1) {
                String input = args[0].toLowerCase();
                // Case-insensitive prefix match on the subcommand names, so "re" offers reload,
                // reset and reports; aliases such as spec or unspec are never offered.
                for (String opt : new String[] {
                    "gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer", "reports"
                }) {
                    if (opt.startsWith(input)) {
                        completions.add(opt);
                    }
                }
            } else if (args.length == 2) {
                String sub = args[0].toLowerCase();
                // Only subcommands that take a player name get suggestions; the match ignores
                // case, but names are returned with their real casing.
                if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                    for (Player target : Bukkit.getOnlinePlayers()) {
                        if (target.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(target.getName());
                        }
                    }
                }
            }
        }
        // An empty list rather than null, so the client shows no suggestions instead of Bukkit's
        // default player names.
        return completions;
    }
}
