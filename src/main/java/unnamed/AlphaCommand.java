/*
 * Handles the staff command (no subcommand or "gui", reload, alerts, reset, info,
 * spectate/unspectate, banhammer) and its tab completion for players only, gated once by
 * Main.hasAccess. The first argument picks a branch that mostly delegates to the plugin: opening
 * the control panel, reloading config, toggling alerts, resetting flags or giving a ban hammer.
 * Spectating keeps its state in the caller's PlayerData (target, saved game mode, saved location)
 * plus an inventory saved by the plugin, so starting and stopping must pair saveInventory with
 * restoreInventory. Most replies come from "messages." config keys with built-in defaults, "&"
 * colour codes translated and %prefix%/%player% placeholders filled in.
 */
package unnamed;

import com.alpha.alphaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public final class AlphaCommand implements CommandExecutor, TabCompleter {
    private final Main plugin;

    public AlphaCommand(Main plugin) { this.plugin = plugin; }

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get no output; returning true means Bukkit does not print the
        // command's usage text.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;

        // This single check covers every subcommand below, so none of the branches repeats a
        // permission test of its own.
        if (!Main.hasAccess(player)) {
            String msg = plugin.getConfig().getString("messages.no_permission", "&cNo permission.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            return true;
        }

        // A bare command and "gui" both open the panel; because the empty case is handled here,
        // the args.length > 0 tests in later branches always hold.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.openControlPanel(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            String msg = plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            plugin.toggleAlerts(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
            // Bukkit.getPlayer searches only online players, so an offline name lands in the
            // not-found reply.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                plugin.getPlayerData(target).resetFlags();
                String msg = plugin.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
            } else {
                String msg = plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getPlayerData(target);
                // The client brand falls back to "Vanilla" when no PlayerData is stored for the
                // target.
                String brand = data != null ? data.clientBrand : "Vanilla";
                // The default formats use § codes, which pass through translateAlternateColorCodes
                // unchanged, while config values may use & instead.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_header", "§b§lAlphaAC Info §7- §f%player% §8(§b%client%§8)").replace("%player%", target.getName()).replace("%client%", brand)));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.violations))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.punishments))));
            } else {
                String msg = plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.");
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
            PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                // Either field being set counts as spectating, so a session with a saved location
                // but no target can still be ended.
                if (data.spectatingPlayer != null || data.savedLocation != null) {
                    // Game mode is restored first, falling back to SURVIVAL when none was saved,
                    // then the player is teleported back, detached from the target's view,
                    // unvanished and given back the saved inventory.
                    player.setGameMode(data.savedGameMode != null ? data.savedGameMode : org.bukkit.GameMode.SURVIVAL);
                    if (data.savedLocation != null) player.teleport(data.savedLocation);
                    plugin.leaveSpectatorView(player);
                    plugin.unvanish(player);
                    // Clearing both fields makes a repeated unspectate take the "not spectating"
                    // branch instead of restoring twice.
                    data.spectatingPlayer = null;
                    data.savedLocation = null;
                    plugin.restoreInventory(player);
                    String msg = plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.");
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                    // Other staff (ops or holders of alphaac.alerts) are told the player stopped;
                    // the player is skipped because they already got their own message.
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (online.isOp() || online.hasPermission("alphaac.alerts")) {
                            if (!online.equals(player)) online.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                        }
                    }
                } else {
                    String msg = plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                }
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                // With no name given, "spectate" acts exactly like unspectate.
                if (args.length == 1) {
                    if (data.spectatingPlayer != null || data.savedLocation != null) {
                        player.setGameMode(data.savedGameMode != null ? data.savedGameMode : org.bukkit.GameMode.SURVIVAL);
                        if (data.savedLocation != null) player.teleport(data.savedLocation);
                        plugin.leaveSpectatorView(player);
                        plugin.unvanish(player);
                        data.spectatingPlayer = null;
                        data.savedLocation = null;
                        plugin.restoreInventory(player);
                        String msg = plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (online.isOp() || online.hasPermission("alphaac.alerts")) {
                                if (!online.equals(player)) online.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                            }
                        }
                    } else {
                        String msg = plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.");
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                    }
                } else {
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target != null) {
                        if (target.equals(player)) {
                            String msg = plugin.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.");
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix())));
                        } else {
                            // Re-spectating the current target only teleports to them again and
                            // leaves all saved state untouched.
                            if (data.spectatingPlayer != null && data.spectatingPlayer.getUniqueId().equals(target.getUniqueId())) {
                                player.teleport(target.getLocation());
                                player.sendMessage(Main.getPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                            } else {
                                // Game mode, location and inventory are saved only when no target
                                // is set, so switching targets keeps the state from before any
                                // spectating and unspectate returns the player there; a switch
                                // only detaches from the previous target's view.
                                if (data.spectatingPlayer == null) {
                                    data.savedGameMode = player.getGameMode();
                                    data.savedLocation = player.getLocation();
                                    plugin.saveInventory(player);
                                    player.getInventory().clear();
                                    // A fresh four-slot array clears all armour slots, and the
                                    // off-hand is set to air because clear() is not relied on to
                                    // empty it here.
                                    player.getInventory().setArmorContents(new ItemStack[4]);
                                    player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                                } else {
                                    plugin.leaveSpectatorView(player);
                                }
                                data.spectatingPlayer = target;
                                player.setGameMode(org.bukkit.GameMode.CREATIVE);
                                player.teleport(target.getLocation());

                                // Repeats the access check from the top of the method before
                                // vanishing the player and attaching them to the target's view.
                                if (Main.hasAccess(player)) {
                                    plugin.vanish(player);
                                    plugin.setSpectatorTarget(player, target);
                                }
                                String msg = plugin.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)");
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
                                java.util.Collection<PotionEffect> effects = target.getActivePotionEffects();
                                if (!effects.isEmpty()) {
                                    String headerMsg = plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:");
                                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', headerMsg.replace("%prefix%", Main.getPrefix()).replace("%player%", target.getName())));
                                    for (PotionEffect effect : effects) {
                                        // The amplifier is zero-based and duration is in ticks:
                                        // amplifier 1 with 610 ticks shows as level 2 lasting 30s,
                                        // the division truncating.
                                        int level = effect.getAmplifier() + 1;
                                        int duration = effect.getDuration() / 20;
                                        String itemMsg = plugin.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)");
                                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', itemMsg.replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(level)).replace("%duration%", String.valueOf(duration))));
                                    }
                                }
                                // One timestamp is taken for the whole loop, so every staff
                                // member's cooldown is compared against the same instant.
                                long now = System.currentTimeMillis();
                                for (Player online : Bukkit.getOnlinePlayers()) {
                                    if (online.isOp() || online.hasPermission("alphaac.alerts")) {
                                        if (!online.equals(player)) {
                                            online.sendMessage(Main.getPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is now spectating §e" + target.getName());
                                            // The chat line is sent every time, but the level-up
                                            // sound plays for each recipient at most once per
                                            // 60000 ms, tracked in the plugin's shared
                                            // alertCooldowns map; with no entry, last is 0 and the
                                            // sound plays, and a second spectate 30 s later sends
                                            // only the message.
                                            long last = plugin.alertCooldowns.getOrDefault(online.getUniqueId(), 0L);
                                            if (now - last > 60000L) {
                                                online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                                                plugin.alertCooldowns.put(online.getUniqueId(), now);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Offline records are keyed by lowercased name, so the lookup ignores the
                        // case of what was typed.
                        Main.InspectRecord record = plugin.offlineRecords.get(args[1].toLowerCase());
                        if (record != null) {
                            Main.openOfflineInspect(player, args[1], record);
                            player.sendMessage(Main.getPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                        } else {
                            player.sendMessage(Main.getPrefix() + " §8» §cPlayer not found online or in offline records.");
                        }
                    }
                }
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            plugin.giveBanHammer(player);
            player.sendMessage(Main.getPrefix() + " §8» §aYou received a generic Ban Hammer!");
        } else {
            // Reached for unknown subcommands and for reset or info without a player name.
            player.sendMessage("§b§l” ” ” ” ” ” ”  AlphaAC Commands ” ” ” ” ” ” ” ");
            player.sendMessage("§e/alphaac gui §7- Open control panel");
            player.sendMessage("§e/alphaac alerts §7- Configure alert sounds");
            player.sendMessage("§e/alphaac reload §7- Reload config");
            player.sendMessage("§e/alphaac spectate <player> §7- Spectate a suspect");
            player.sendMessage("§e/alphaac unspectate §7- Exit spectator mode");
            player.sendMessage("§e/alphaac reset <player> §7- Reset player flags");
            player.sendMessage("§e/alphaac info <player> §7- View player info");
            player.sendMessage("§e/alphaac banhammer §7- Get a generic ban hammer");
            player.sendMessage("§b§l” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ” ");
        }

        return true;
    }

    @Override
    public final List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // An empty list, rather than null, is returned for non-players and players without access,
        // so Bukkit offers no default player-name completions to them.
        List<String> completions = new ArrayList<>();
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!Main.hasAccess(player)) return completions;
            if (args.length == 1) {
                // Only the primary names are suggested; the aliases spec, unspec and stopspect
                // still work when typed but are never offered.
                String[] subCommands = {"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"};
                for (String sub : subCommands) {
                    // Prefix match on the lowercased input: "re" yields both "reload" and "reset".
                    if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
                }
                return completions;
            }
            // Player names are suggested as the second argument only after spectate, reset or
            // info, so the "spec" alias gets no name completions.
            if (args.length == 2 && (args[0].toLowerCase().equals("spectate") || args[0].toLowerCase().equals("reset") || args[0].toLowerCase().equals("info"))) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(online.getName());
                }
                return completions;
            }
        }
        return completions;
    }
}
