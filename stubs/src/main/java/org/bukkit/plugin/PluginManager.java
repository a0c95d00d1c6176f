/*
 * Paper server stand-in (not the real Bukkit API): keeps the plug-ins and their listeners, and calls
 * each @EventHandler method of a matching event type, lowest priority first, skipping cancelled
 * events for handlers that ignore them.
 */
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handlers are collected at registration, then filtered and sorted again on every callEvent. A
 * listener added or removed takes effect at the next event, and handlers of equal priority keep
 * their registration order.
 */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException when a disabled plug-in registers listeners;
        // this stub registers at any time. It also looks only at public methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public <E extends Event> E callEvent(E event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info().priority()))
                .toList();
        for (Handler h : matching) {
            if (h.info().ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                StringWriter trace = new StringWriter();
                cause.printStackTrace(new PrintWriter(trace));
                server.print("[Server] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName() + ": " + trace);
            }
        }
        return event;
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) {
            server.disablePlugin(java);
        }
    }
}
