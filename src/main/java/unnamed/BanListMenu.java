/*
 * Builds a 54-slot chest view of the punishment records stored under "bans" in the plugin's data
 * config and opens it for one player. openBanList first fills every slot with a gray pane. It then
 * places one item per record from slot 0 onward, with the icon and color chosen by the record's
 * type, and puts a back arrow in slot 49. Before each record item is placed, applyUnbanTarget
 * stores the record's key in it under "unban_target", so the item itself carries which record it
 * stands for.
 */
package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class BanListMenu {

    private final Main plugin;

    public BanListMenu(final Main plugin) {
        this.plugin = plugin;
    }

    public final void openBanList(final Player player) {
        // A null holder and 54 slots give a six-row chest with no block or entity behind it.
        Inventory inv = Bukkit.createInventory(null, 54, Main.getBanListTitle());

        // Every slot starts as a blank-named pane, so slots left without a record stay filled.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, Main.createItem(Material.GRAY_STAINED_GLASS_PANE, " ", ""));
        }

        int slot = 0;
        if (plugin.dataConfig.contains("bans")) {
            for (final String key : plugin.dataConfig.getConfigurationSection("bans").getKeys(false)) {
                // Records go only into slots 0–44, the top five rows, which leaves the bottom row
                // for panes and the back arrow. Keys after the 45th are not shown.
                if (slot >= 45) break;
                final String name = plugin.dataConfig.getString("bans." + key + ".name", "Unknown");
                final long time = plugin.dataConfig.getLong("bans." + key + ".time", 0);
                final String checks = plugin.dataConfig.getString("bans." + key + ".checks", "None");
                // Missing fields fall back to defaults: a record with no type shows as KICK, and
                // one with no time shows the date for epoch 0.
                final String type = plugin.dataConfig.getString("bans." + key + ".type", "KICK");
                final int punishments = plugin.dataConfig.getInt("bans." + key + ".punishments", 1);

                // The type picks the look: BAN gives a barrier in red (§c), COMMAND gives a
                // command block in gold (§6), and any other type gives a player head in yellow
                // (§e).
                Material mat = Material.PLAYER_HEAD;
                String colorPrefix = "§e";

                if (type.equals("BAN")) {
                    mat = Material.BARRIER;
                    colorPrefix = "§c";
                } else if (type.equals("COMMAND")) {
                    mat = Material.COMMAND_BLOCK;
                    colorPrefix = "§6";
                }

                ItemStack item = Main.createItem(mat, colorPrefix + name, "§7Type: " + colorPrefix + type, "§7Date: §e" + new java.util.Date(time), "§7Top Checks: §c" + checks, "§7Attempts: §b" + punishments);
                applyUnbanTarget(item, key);
                inv.setItem(slot++, item);
            }
        }

        inv.setItem(49, Main.createItem(Material.ARROW, "§7Back", ""));
        player.openInventory(inv);
    }

    /**
     * Stores the record key in the item's persistent data. For player heads whose key parses as a
     * UUID, it also sets the skull owner to that offline player. Any exception is swallowed, so
     * one bad record does not stop the menu from opening.
     */
    private void applyUnbanTarget(final ItemStack item, final String uuid) {
        try {
            final ItemMeta meta = item.getItemMeta();
            if (meta == null) return;

            // Only heads take an owner, so barrier and command block items skip this step. A key
            // that is not a UUID still gets the data tag below.
            if (meta instanceof SkullMeta) {
                try {
                    final java.util.UUID playerUUID = java.util.UUID.fromString(uuid);
                    ((SkullMeta) meta).setOwningPlayer(Bukkit.getOfflinePlayer(playerUUID));
                } catch (Exception ex) {
                    // Ignore - keys that are not valid UUIDs
                }
            }

            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "unban_target"), org.bukkit.persistence.PersistentDataType.STRING, uuid);
            // Bukkit hands out meta as a copy, so the owner and tag reach the item only when it is
            // written back here.
            item.setItemMeta(meta);
        } catch (Exception ex) {
            // Silent fail
        }
    }
}
