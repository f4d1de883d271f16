package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Paper API and the server: registers @EventHandler methods and calls them when an event fires. */
public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers a listener class's own
        // non-public handlers; the plugin argument is unused.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                handlers.add(new Handler(listener, m, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** Calls each handler whose parameter fits, by priority, then in registration order; once cancelled, skips ignoreCancelled ones. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.print("[error] could not pass " + event.getClass().getSimpleName() + " to "
                        + h.listener().getClass().getSimpleName() + ": " + cause);
            }
        }
    }
}
