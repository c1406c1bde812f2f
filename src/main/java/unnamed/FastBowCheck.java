package unnamed;

import com.alpha.alphaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.plugin.java.JavaPlugin;

// flags if a bow is fired too quickly after the last shot
public final class FastBowCheck implements Check {

    private static final long WINDOW_MS = 200;
    private static final long FAST_SHOT_COUNT = 4;

    @Override
    public final String getName()        { return "FastBow"; }

    @Override
    public final String getCategory() { return "combat"; }

    @Override
    public final void handle(Player player, PlayerData data, Object event) {
        if (!(event instanceof EntityShootBowEvent bowEvent)) return;

        long now = System.currentTimeMillis();

        // ignore weak shots
        if (bowEvent.getForce() < 0.2) return;

        long lastShotTime = data.lastBowShot;

        // A zero lastBowShot means no earlier shot, so the first shot never counts.
        if (lastShotTime > 0 && now - lastShotTime < WINDOW_MS) {
            data.addBuffer("FastBow", 2);
            // Once it passes 5 the shot is flagged and the buffer goes back to 2.
            if (data.getBuffer("FastBow") > 5.0) {
                JavaPlugin.getPlugin(Main.class).flag(player, "FastBow", String.format("fast-shot (diff=%dms)", now - lastShotTime), null);
                data.setBuffer("FastBow", 2);
            }
        } else {
            data.decayBuffer("FastBow", 0.1);
        }

        data.lastBowShot = now;
    }
}
