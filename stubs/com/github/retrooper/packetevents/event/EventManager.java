// Stand-in for the PacketEvents library (com.github.retrooper.packetevents): registry of packet listeners, calling them in priority order, for building and running the plug-in without a Minecraft server.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    // a listener that already is a PacketListenerCommon is registered as itself, so unregisterListener(it) finds it
    public synchronized PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon common = listener instanceof PacketListenerCommon c ? c : new PacketListenerCommon() { };
        common.listener = listener;
        common.priority = priority;
        listeners.remove(common);
        listeners.add(common);
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority)); // stable: registration order within a priority
        return common;
    }

    public void unregisterListener(PacketListenerCommon listener) { listeners.remove(listener); }

    public void unregisterAllListeners() { listeners.clear(); }

    // every listener sees the event, cancelled or not; one listener's exception does not stop the others
    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerCommon l : listeners) {
            try {
                if (event instanceof PacketReceiveEvent r) l.listener.onPacketReceive(r);
                else l.listener.onPacketSend((PacketSendEvent) event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
