// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): holder of the API instance plus the host hooks that feed packets to the listeners, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import org.bukkit.entity.Player;

public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api = new PacketEventsAPI<>();

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() { return api; }

    public static void setAPI(PacketEventsAPI<?> instance) { api = instance; } // a fresh instance resets everything (tests)

    // host hook: the client of `player` sends the packet named by `type` (a PacketType.Play.Client constant);
    // returns whether a listener cancelled it. Arguments per type:
    //   PLAYER_FLYING onGround | PLAYER_POSITION x y z onGround | PLAYER_ROTATION yaw pitch onGround
    //   PLAYER_POSITION_AND_ROTATION x y z yaw pitch onGround | INTERACT_ENTITY entityId ATTACK|INTERACT|INTERACT_AT
    //   PLAYER_DIGGING action x y z | PONG id | WINDOW_CONFIRMATION windowId actionId accepted | CLIENT_STATUS action
    //   ANIMATION, USE_ITEM, PLAYER_BLOCK_PLACEMENT, CLICK_WINDOW, CLOSE_WINDOW, HELD_ITEM_CHANGE: none read (extra ones ignored)
    public static boolean receive(Player player, String type, String... args) {
        PacketType.Play.Client t = PacketType.Play.Client.valueOf(type);
        return api.receive(player, new PacketWrapper<>(t, fields(t, args)));
    }

    // host hook: the server sends `wrapper` to `player`; returns whether a listener cancelled it
    public static boolean send(Player player, PacketWrapper<?> wrapper) { return api.send(player, wrapper); }

    // host hook: the clients' delayed answers (pongs, confirmations) that are due by now reach the listeners; returns the System.nanoTime() the next is due (Long.MAX_VALUE: none)
    public static long answerDue() { return api.answerDue(); }

    private static Object[] fields(PacketType.Play.Client t, String[] a) {
        int need = switch (t) {
            case PLAYER_POSITION_AND_ROTATION -> 6;
            case PLAYER_DIGGING, PLAYER_POSITION -> 4;
            case PLAYER_ROTATION, WINDOW_CONFIRMATION -> 3;
            case INTERACT_ENTITY -> 2;
            case PONG, CLIENT_STATUS, PLAYER_FLYING -> 1;
            default -> 0;
        };
        if (a.length < need) throw new IllegalArgumentException(t + " needs " + need + " arguments");
        return switch (t) {
            case PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION -> {
                for (int i = 0; i < need - 1; i++) Double.parseDouble(a[i]); // coordinates and angles: checked; no reader asks for them
                yield new Object[] {bool(a[need - 1])};
            }
            case INTERACT_ENTITY -> new Object[] {Integer.parseInt(a[0]), WrapperPlayClientInteractEntity.InteractAction.valueOf(a[1])};
            case PLAYER_DIGGING -> new Object[] {DiggingAction.valueOf(a[0]), new Vector3i(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]))};
            case PONG -> new Object[] {Integer.parseInt(a[0])};
            case WINDOW_CONFIRMATION -> new Object[] {Integer.parseInt(a[0]), Short.parseShort(a[1]), bool(a[2])};
            case CLIENT_STATUS -> new Object[] {WrapperPlayClientClientStatus.Action.valueOf(a[0])};
            default -> new Object[0];
        };
    }

    private static boolean bool(String s) {
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException("not true/false: " + s);
        return s.equals("true");
    }
}
