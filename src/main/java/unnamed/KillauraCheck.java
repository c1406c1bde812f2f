package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Detects Killaura variants:
 * - NoSwing (attacking without arm animation)
 * - MultipleHit (attacking several times within the same tick)
 *
 * Each sub-check maintains its own violation counter.
 */
public final class KillauraCheck {

    private static final int maxHistory = 10;
    private static final int minHits = 2;
    /**
     * 50 ms is one server tick at 20 TPS.
     */
    private static final long hitWindowMs = 50L; // 1 tick

    private static void handlePacket(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Lagging or bypassed players skip everything, including the swing and dig timestamps,
        // which keep their older values.
        if (data.bypass || data.isLagging()) return;

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            // swung stays true until the next attack consumes it in checkAttack.
            recordAnimation(data);
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            handleInteract(player, data, event, plugin);
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            recordDigging(data, event);
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            recordUseItem(data);
            return;
        }
    }

    private static void recordAnimation(PlayerData data) {
        data.lastSwingTime = System.currentTimeMillis();
        data.swung = true;
    }

    private static void handleInteract(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
        WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
        long now = System.currentTimeMillis();
        // delta is the time since the last arm swing packet.
        long delta = now - data.lastSwingTime;

        // NoSwing — attacking without arm animation
        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            // NoSwing runs before MultipleHit, and both react only to ATTACK.
            checkAttack(player, data, delta, event, plugin);
        }

        // MultipleHit — attacking several times within the same tick
        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            checkMultiHit(player, data, now, event, plugin);
        }
    }

    private static void checkAttack(Player player, PlayerData data, long delta, PacketReceiveEvent event, Main plugin) {
        // Both conditions must hold. An attack with no swing since the previous attack still
        // passes if the last swing was under 100 ms ago.
        if (!data.swung && delta > 100) {
            // Attacked without swinging in the last 5 ticks (100ms)
            data.increaseViolation("NoSwing", 2.0);
            // At 2.0 per offence, the fifth one (10.0 > 8.0) flags and cancels the attack.
            // Removing 4.0 means two more offences are needed before the next flag.
            if (data.getViolation("NoSwing") > 8.0) {
                plugin.flag(player, "Killaura", "NoSwing (attack without animation)", null);
                data.reduceViolation("NoSwing", 4.0);
                event.setCancelled(true);
            }
        }
        // Player must animate again before the next attack
        data.swung = false;
    }

    public static void checkMultiHit(Player player, PlayerData data, long now, PacketReceiveEvent event, Main plugin) {
        List<Long> hits = data.recentHits;

        // Clean old hits outside window
        hits.removeIf(time -> now - time > 200);

        // Count hits in the last 1 tick (50ms)
        long recentHitCount = hits.stream().filter(time -> now - time < hitWindowMs).count();

        if (recentHitCount >= minHits) {
            data.increaseViolation("MultipleHit", 2.5);
            // At 2.5 per burst, the fifth reaches 12.5 > 10.0. Removing 5.0 leaves 7.5, so two
            // more bursts are needed.
            if (data.getViolation("MultipleHit") > 10.0) {
                plugin.flag(player, "Killaura", "MultipleHit (" + (recentHitCount + 1) + " attacks in same tick)", null);
                data.reduceViolation("MultipleHit", 5.0);
                event.setCancelled(true);
            }
        }

        // The current attack is appended only after counting, so it never counts itself.
        hits.add(now);
    }

    private static void recordDigging(PlayerData data, PacketReceiveEvent event) {
        WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
        if (digging.getAction() == DiggingAction.START_DIGGING
                || digging.getAction() == DiggingAction.CANCELLED_DIGGING
                || digging.getAction() == DiggingAction.FINISHED_DIGGING) {
            // Only start, cancel and finish update lastDiggingTime; other digging actions leave it
            // unchanged.
            data.lastDiggingTime = System.currentTimeMillis();
        }
    }

    private static void recordUseItem(PlayerData data) {
        data.lastUseItemTime = System.currentTimeMillis();
    }
}
