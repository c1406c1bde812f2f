package unnamed;

import com.alpha.alphaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import org.bukkit.entity.Player;

/**
 * Detects invalid packets including:
 * - Movement packets while in a vehicle (B)
 * - Digging or block placement while a GUI is open (C)
 */
public final class BadPacketsCheck {

    /**
     * Nothing is checked unless the movement/badpackets toggle is enabled.
     */
    static void checkPacket(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;

        PacketTypeCommon packetType = event.getPacketType();

        // B: Movement packets while in vehicle
        if (packetType.equals(PacketType.Play.Client.PLAYER_FLYING) ||
            packetType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
            packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
            packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            
            // Each flying-type packet while riding adds 1.0, so the fourth in a row (4.0 > 3.0)
            // flags. Packets sent while not riding decay the count by 0.1.
            if (player.isInsideVehicle()) {
                data.increaseViolation("BadPackets (B)", 1.0);
                if (data.getViolation("BadPackets (B)") > 3.0) {
                    plugin.flag(player, "BadPackets (B)", "Movement packets while in vehicle", null);
                    data.setViolation("BadPackets (B)", 0.0);
                }
            } else {
                data.decayViolation("BadPackets (B)", 0.1);
            }
        }

        // C: Digging or block placement while GUI open
        if (packetType.equals(PacketType.Play.Client.PLAYER_DIGGING) ||
            packetType.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            // Variant C has no violation buffer: one dig or place packet flags when inventoryOpen is
            // set and getInventoryOpenTicks is below 2.
            if (data.getInventoryOpenTicks() < 2 && data.inventoryOpen) {
                plugin.flag(player, "BadPackets (C)", "Interact while GUI opened", null);
            }
        }
    }

}
