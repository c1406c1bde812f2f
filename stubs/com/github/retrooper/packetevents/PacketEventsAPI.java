// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): lifecycle, listener registry and packet delivery, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;
import org.bukkit.entity.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketEventsAPI<T> {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager();
    private volatile boolean loaded, initialized;
    private record Answer(long due, Object player, PacketWrapper<?> packet) { }
    private final List<Answer> answers = new CopyOnWriteArrayList<>();

    /**
     * Only sets a flag in this stub, unlike the real library, where load() prepares the platform
     * injection before init().
     */
    public void load() { loaded = true; }
    public boolean isLoaded() { return loaded; }

    public void init() {
        load();
        initialized = true;
    }

    public boolean isInitialized() { return initialized; }

    // like the real library, terminating drops every listener and user
    public void terminate() {
        initialized = loaded = false;
        eventManager.unregisterAllListeners();
        playerManager.clear();
    }

    public EventManager getEventManager() { return eventManager; }
    public PlayerManager getPlayerManager() { return playerManager; }

    // packets travel only between init() and terminate()
    boolean receive(Object player, PacketWrapper<?> packet) {
        if (!initialized) return false;
        PacketReceiveEvent event = new PacketReceiveEvent(player, playerManager.getUser(player), packet);
        eventManager.callEvent(event);
        return event.isCancelled();
    }

    boolean send(Object player, PacketWrapper<?> packet) {
        if (!initialized) return false;
        PacketSendEvent event = new PacketSendEvent(player, playerManager.getUser(player), packet);
        eventManager.callEvent(event);
        if (event.isCancelled()) return true;
        // the stand-in client answers what a client answers; a pong or a confirmation once the player's ping (round trip) has passed
        if (packet instanceof WrapperPlayServerPing ping) {
            // The real library answers nothing itself, since a pong or confirmation comes from the
            // actual client over the network; this stub queues one itself, due getPing()
            // milliseconds later (getPing() 50 gives 50,000,000 ns), and answerDue() delivers it.
            answers.add(new Answer(System.nanoTime() + ((Player) player).getPing() * 1_000_000L, player, new PacketWrapper<>(PacketType.Play.Client.PONG, ping.getId())));
        } else if (packet instanceof WrapperPlayServerWindowConfirmation c) {
            answers.add(new Answer(System.nanoTime() + ((Player) player).getPing() * 1_000_000L, player, new PacketWrapper<>(PacketType.Play.Client.WINDOW_CONFIRMATION, c.getWindowId(), c.getActionId(), true)));
        }
        return false;
    }

    long answerDue() {
        long next = Long.MAX_VALUE;
        for (Answer a : answers) {
            if (a.due - System.nanoTime() > 0) next = Math.min(next, a.due);
            else if (answers.remove(a)) receive(a.player, a.packet);
        }
        return next;
    }
}
