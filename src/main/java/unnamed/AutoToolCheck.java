package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects auto-tool by checking for impossibly fast successive PlayerItemHeldEvent
 * calls.
 */
public final class AutoToolCheck implements Check {

    private static final long TOOL_SWITCH_WINDOW_MS = 50L;

    @Override
    public String getName() {
        return "AutoTool";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemHeldEvent)) return;
        final long now = System.currentTimeMillis();
        final long last = data.lastSlotSwitchTime;
        // A time of 0 means no earlier switch, so the first one is only recorded.
        if (last > 0) {
            final long diff = now - last;
            // Two slot switches under 50 ms apart add 2, and past 5 the switch is flagged and the
            // buffer returns to 2. Slower switches decay it by 0.1.
            if (diff < TOOL_SWITCH_WINDOW_MS) {
                data.increaseBuffer(getName(), 2.0);
                if (data.getBuffer(getName()) > 5.0) {
                    JavaPlugin.getPlugin(Main.class).flag(player, getName(), String.format("fast-switch (diff=%dms)", diff), null);
                    data.setBuffer(getName(), 2.0);
                }
            } else {
                data.decreaseBuffer(getName(), 0.1);
            }
        }
        data.lastSlotSwitchTime = now;
    }
}
