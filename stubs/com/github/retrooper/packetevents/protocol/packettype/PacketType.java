// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): the packet types of the play phase, one singleton constant each, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION, INTERACT_ENTITY, ANIMATION,
            PLAYER_DIGGING, USE_ITEM, PLAYER_BLOCK_PLACEMENT, PONG, WINDOW_CONFIRMATION, CLIENT_STATUS, CLICK_WINDOW,
            CLOSE_WINDOW, HELD_ITEM_CHANGE
        }

        public enum Server implements PacketTypeCommon {
            PING, WINDOW_CONFIRMATION, PLUGIN_MESSAGE, ENTITY_TELEPORT, ENTITY_RELATIVE_MOVE, ENTITY_RELATIVE_MOVE_AND_ROTATION,
            ENTITY_ROTATION, ENTITY_VELOCITY
        }
    }
}
