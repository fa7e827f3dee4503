// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        synchronized (allLists) {
            allLists.add(this);
        }
    }

    public static void unregisterAll() {
        synchronized (allLists) {
            for (HandlerList list : allLists) {
                synchronized (list) {
                    list.handlers.clear();
                    list.baked = null;
                }
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (allLists) {
            for (HandlerList list : allLists) list.unregister(plugin);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // The same listener can be added twice here and then runs twice, whereas Bukkit's register
        // throws IllegalStateException for a listener that is already registered.
        handlers.add(listener);
        baked = null;
    }

    public static void unregisterAll(Listener listener) {
        synchronized (allLists) {
            for (HandlerList list : allLists) list.unregister(listener);
        }
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(l -> l.getPlugin() == plugin)) baked = null;
    }

    public synchronized void unregister(Listener listener) {
        if (handlers.removeIf(l -> l.getListener() == listener)) baked = null;
    }

    /** Listeners in priority order, LOWEST first. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] out = baked;
        if (out != null) return out;
        synchronized (this) {
            List<RegisteredListener> sorted = new ArrayList<>(handlers);
            sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
            return baked = sorted.toArray(new RegisteredListener[0]);
        }
    }
}
