package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects auto-eat by looking for item consumptions that follow each other
 * suspiciously fast.
 */
public final class AutoEatCheck implements Check {

    private static final long EAT_WINDOW_MS = 100L;
    private static final int EAT_MAX_VIOLATIONS = 3;

    @Override
    public String getName() {
        return "AutoEat";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemConsumeEvent)) return;
        final long now = System.currentTimeMillis();
        final long last = data.lastConsumeTime;
        // A time of 0 means no earlier consumption, so the first one is only recorded.
        if (last > 0) {
            final long diff = now - last;
            // Two consumptions under 100 ms apart add 2, and past 5 the consumption is flagged and
            // the buffer returns to 2. Slower pairs decay it by 0.1.
            if (diff < EAT_WINDOW_MS) {
                data.increaseBuffer(getName(), 2.0);
                if (data.getBuffer(getName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getName(), String.format("fast-consume (diff=%dms)", diff), null);
                    data.setBuffer(getName(), 2.0);
                }
            } else {
                data.decreaseBuffer(getName(), 0.1);
            }
        }
        data.lastConsumeTime = now;
    }
}
