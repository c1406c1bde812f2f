// Stand-in for the Bukkit server API (org.bukkit.plugin): the loaded plug-ins, the defaults of their permissions and the event bus (@EventHandler methods found by reflection, called by priority), for building and running the plug-in without a Minecraft server.
package org.bukkit.plugin;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType, EventHandler info, long order) { }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Set<String> enabledNames = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;
    private final Map<Class<?>, java.util.Optional<Class<?>>> listClasses = new ConcurrentHashMap<>();
    /** host: the default of each permission the plug-ins declare (true, false, op); one not declared defaults to op. */
    public final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** host: makes a loaded plug-in known by its name. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }
    /** host: makes isPluginEnabled(name) true for a plug-in that is not loaded here (e.g. "floodgate"). */
    public void markEnabled(String name) { enabledNames.add(name.toLowerCase()); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null ? p.isEnabled() : enabledNames.contains(name.toLowerCase());
    }

    /** Registers every @EventHandler method (any visibility, also inherited) taking one Event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> found = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                found.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], info, registrations++));
            }
        handlers.addAll(found);
    }

    /** The class whose handler list an event of class c goes to: the nearest one declaring a static getHandlerList(), as in Bukkit; null when none does. */
    private static Class<?> listClass(Class<?> c) {
        for (; c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals("getHandlerList") && m.getParameterCount() == 0 && java.lang.reflect.Modifier.isStatic(m.getModifiers())) return c;
        return null;
    }
    private boolean receives(Handler h, Event event) {
        Class<?> own = listClasses.computeIfAbsent(event.getClass(), c -> java.util.Optional.ofNullable(listClass(c))).orElse(null);
        if (own == null) return h.eventType.isInstance(event);
        return listClasses.computeIfAbsent(h.eventType, c -> java.util.Optional.ofNullable(listClass(c))).orElse(null) == own;
    }

    /** Calls the handlers registered for the event's handler list (without handler lists: its class and superclasses), LOWEST to MONITOR, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        List<Handler> todo = new ArrayList<>();
        for (Handler h : handlers) if (receives(h, event)) todo.add(h);
        todo.sort(Comparator.comparingInt((Handler h) -> h.info.priority().ordinal()).thenComparingLong(Handler::order));
        for (Handler h : todo) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (h.plugin != null && !h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.logError("Could not pass event " + event.getClass().getSimpleName() + " to " + (h.plugin == null ? "?" : h.plugin.getName()), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
