// STAND-IN: the host's plugin manager (plugins, events) and services manager.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class Plugins implements PluginManager, ServicesManager {
    private final Host host;
    final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    Plugins(Host host) {
        this.host = host;
        this.loader = new JavaPluginLoader(host);
    }

    synchronized void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() ? host.isPrimaryThread() : !host.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                host.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }

    /** Every method marked @EventHandler taking one event, registered with the event's HandlerList. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(eventClass, listener, handler.priority(), (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // A disabled plugin gets an IllegalStateException here, where Bukkit throws its
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event.getName() + " while not enabled");
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The HandlerList of the event class or of the nearest superclass declaring getHandlerList(). */
    private static HandlerList handlerList(Class<?> event) {
        for (Class<?> c = event; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + event.getName()
                + ". Static getHandlerList method required!");
    }

    void enablePlugin(Plugin plugin) {
        loader.enablePlugin(plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        loader.disablePlugin(plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        services.values().removeIf(r -> r.getPlugin() == plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    void disableAll() {
        List<Plugin> all = new ArrayList<>(Arrays.asList(getPlugins()));
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<?> current = services.get(service);
        // Only one provider is kept per service, whereas Bukkit keeps every registration, listed
        // by priority. Here an equal or higher priority replaces the held one and a lower one is
        // dropped: with Normal held and Low offered, Normal.compareTo(Low) is above zero, so
        // nothing is stored.
        if (current == null || current.getPriority().compareTo(priority) <= 0) {
            services.put(service, new RegisteredServiceProvider<>(provider, priority, plugin));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
