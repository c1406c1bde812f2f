package unnamed;

import com.alpha.alphaac.Main;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

public final class CrystalAuraCheck {
    private final Main plugin;

    CrystalAuraCheck(Main plugin) {
        this.plugin = plugin;
    }


    /**
     * Records a crystal action and flags when five recorded actions are too close together.
     */
    void checkPlacement(Player player, PlayerData data, long now) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        // The current action is stored before the size test, so the first four actions are
        // recorded without being judged.
        data.addCrystalTime(now);

        // A read-only view of the player's list, not a copy.
        List<Long> times = Collections.unmodifiableList(data.crystalTimes);
        if (times.size() < 5) return;

        // Time span between the first and the fifth recorded entry
        long recent = times.get(0);
        long oldest = times.get(4);
        // The difference between the first and the fifth stored entries.
        long delta = recent - oldest;


        // Spans under 150ms are treated as too fast for human input
        if (delta < 150 && !data.exempt) {
            data.addBuffer("CrystalAura", 2.0);
            if (data.getBuffer("CrystalAura") > 5.0) {
                plugin.flag(player, "CrystalAura",
                        "Inhuman placement/break speed (diff=" + delta + "ms)", null);
                // Resetting to 3.0 means two more fast spans (7.0) are needed before the next
                // flag.
                data.resetBuffer("CrystalAura", 3.0);
            }
        } else {
            data.decreaseBuffer("CrystalAura", 0.5);
        }
    }

}
