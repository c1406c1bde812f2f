package unnamed;

import com.alpha.alphaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages player trust levels, stored in trust.yml.
 */
public final class TrustManager {

    private final Main plugin;
    private final Map<UUID, Double> trustLevels = new ConcurrentHashMap<>();

    // Trust range: 0.1 (very suspicious) to 2.0 (very trusted)
    // Default: 1.0 (neutral)

    public TrustManager(Main plugin) {
        this.plugin = plugin;
        loadTrust(); // Load saved data on init
    }

    /**
     * Get player's trust level.
     * 
     * @return Trust level (0.1 to 2.0)
     */
    public final double getTrust(Player player) {
        return trustLevels.getOrDefault(player.getUniqueId(), 1.0);
    }

    /**
     * Set player's trust level.
     */
    private void setTrust(Player player, double trust) {
        // Clamp to valid range
        trust = Math.max(0.1, Math.min(2.0, trust));
        trustLevels.put(player.getUniqueId(), trust);
    }

    /**
     * Increase trust.
     */
    private void increaseTrust(Player player, double amount) {
        double current = getTrust(player);
        // The clamp in setTrust caps the result, e.g. 1.9 + 0.5 is stored as 2.0; decreases
        // likewise stop at 0.1.
        setTrust(player, current + amount);
    }

    /**
     * Decrease trust.
     */
    private void decreaseTrust(Player player, double amount) {
        double current = getTrust(player);
        setTrust(player, current - amount);
    }

    /**
     * Get threshold multiplier based on trust.
     * Higher trust gives a lower multiplier.
     * 
     * @return Multiplier for check thresholds (0.5 to 2.0)
     */
    private double getTrustMultiplier(Player player) {
        double trust = getTrust(player);

        // Upper tiers are tested before lower ones; e.g. 1.3 gives 0.8, 0.4 gives 1.5, 0.1 gives
        // 2.0, and anything above 0.5 and below 1.2 gives 1.0.
        if (trust >= 1.5)
            return 0.5; // Very trusted
        if (trust >= 1.2)
            return 0.8; // Trusted
        if (trust <= 0.2)
            return 2.0; // Very suspicious
        if (trust <= 0.5)
            return 1.5; // Suspicious

        return 1.0; // Neutral
    }

    /**
     * Initialize trust for new player.
     */
    public final void initTrust(Player player) {
        // Only fills in a missing entry, so a loaded or earlier value is kept.
        if (!trustLevels.containsKey(player.getUniqueId())) {
            trustLevels.put(player.getUniqueId(), 1.0);
        }
    }

    /**
     * Save trust data to disk.
     */
    public final void saveTrust() {
        org.bukkit.configuration.file.FileConfiguration config = new org.bukkit.configuration.file.YamlConfiguration();

        for (Map.Entry<UUID, Double> entry : trustLevels.entrySet()) {
            // Each UUID is a top-level key, which is what loadTrust reads back with
            // getKeys(false).
            config.set(entry.getKey().toString(), entry.getValue());
        }

        try {
            config.save(new java.io.File(plugin.getDataFolder(), "trust.yml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load trust data from disk.
     */
    private void loadTrust() {
        java.io.File file = new java.io.File(plugin.getDataFolder(), "trust.yml");
        // With no file, the map stays empty and every player reads as 1.0.
        if (!file.exists())
            return;

        org.bukkit.configuration.file.FileConfiguration config = org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(file);

        for (String key : config.getKeys(false)) {
            try {
                // fromString throws on a key that is not a UUID; that key alone is skipped and the
                // rest still load.
                UUID uuid = UUID.fromString(key);
                double trust = config.getDouble(key);
                trustLevels.put(uuid, trust);
            } catch (Exception e) {
                // Ignore invalid entries
            }
        }
    }
}
