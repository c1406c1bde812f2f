package unnamed;

import org.bukkit.entity.Player;

/**
 * Base interface for all anti-cheat checks.
 */
public interface Check {
    /**
     * Run the check.
     *
     * @param player The player being checked
     * @param data   The player's data store
     * @param event  The triggering event
     */
    void handle(Player player, PlayerData data, Object event);

    /** @return A short name for this check, e.g. "Speed". */
    String getName();

    /** @return The check's category, e.g. "combat": the config section that turns it on or off. */
    String getCategory();
}
