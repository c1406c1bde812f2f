package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks players who appear to have reducedDebugInfo enabled.
 * Each joining player without the bypass permission is checked every 40 ticks from 40 ticks after
 * joining until the player quits.
 */
public final class ReducedDebugCheck implements Listener {

    final Main plugin;
    /**
     * Entries are keyed by UUID and removed on quit, so a rejoining player's streak starts again
     * from zero.
     */
    final Set<UUID> reducedDebugPlayers = ConcurrentHashMap.newKeySet();
    final Map<UUID, Integer> reducedDebugCounts = new ConcurrentHashMap<>();

    public ReducedDebugCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("alphaac.bypass.debug")) return;
        scheduleCheck(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        reducedDebugPlayers.remove(uuid);
        reducedDebugCounts.remove(uuid);
    }

    private void scheduleCheck(Player player) {
        try {
            // Ops are excluded here as well as holders of the bypass permission already checked at
            // join. Any exception silently skips scheduling.
            if (player.isOp() || player.hasPermission("alphaac.bypass.debug")) return;
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            // The task runs every 40 ticks from 40 ticks on and stops once the player is offline.
            new ReducedDebugTask(this, player, data).runTaskTimer(plugin, 40L, 40L); // 2 seconds
        } catch (Exception ignored) {}
    }

    boolean isEligible(Player player) {
        try {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return false;
            // Ping is truncated to an int, so 4.9 passes. A null PlayerData or any exception
            // counts as not eligible.
            return (int) data.getPing() < 5 && data.getTickCount() < 100;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isTracked(UUID uuid) {
        return reducedDebugPlayers.contains(uuid);
    }
}
