// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plugin jar in its own class loader (parent: the server's) and enables and disables it. */
public final class JavaPluginLoader {
    private static final Map<ClassLoader, JavaPluginLoader.Pending> pending = new ConcurrentHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    final Server server;

    /** A plugin's loader: the server's classes, then its own jar, then the other loaded plugins' jars. */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar) {
            super(new URL[]{jar}, JavaPluginLoader.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException ex) {
                for (PluginClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.ownClass(name);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }
                throw ex;
            }
        }

        Class<?> ownClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    private static final class Pending {
        final Server server;
        final PluginDescriptionFile description;
        final File dataFolder;

        Pending(Server server, PluginDescriptionFile description, File dataFolder) {
            this.server = server;
            this.description = description;
            this.dataFolder = dataFolder;
        }
    }

    public JavaPluginLoader(Server instance) {
        server = instance;
    }

    public PluginDescriptionFile getPluginDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException ex) {
            // Bukkit passes the IOException itself as the cause; here only its toString text is
            // kept.
            throw new InvalidDescriptionException(ex.toString());
        }
    }

    public Plugin loadPlugin(File file) throws InvalidPluginException {
        PluginClassLoader loader = null;
        try {
            // Bukkit first fails on a missing file and on an unloaded depend entry; this stub
            // checks neither before reading plugin.yml.
            PluginDescriptionFile description = getPluginDescription(file);
            loader = new PluginClassLoader(file.toURI().toURL());
            loaders.add(loader);
            pending.put(loader, new Pending(server, description, new File(file.getParentFile(), description.getName())));
            return Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (Throwable ex) {
            loaders.remove(loader);
            throw new InvalidPluginException(ex);
        } finally {
            if (loader != null) pending.remove(loader);
        }
    }

    static void initialize(JavaPlugin plugin) {
        Pending init = pending.get(plugin.getClass().getClassLoader());
        if (init == null) throw new IllegalStateException("JavaPlugin requires " + JavaPluginLoader.class.getName());
        plugin.init(init.server, init.description, init.dataFolder, plugin.getClass().getClassLoader());
    }

    /**
     * Bukkit rejects a non-JavaPlugin with IllegalArgumentException and fires PluginEnableEvent
     * after enabling; here the failed cast is only logged and no event is fired.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // Bukkit fires PluginDisableEvent before disabling; this stub fires none.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        ClassLoader loader = plugin.getClass().getClassLoader();
        if (loader != getClass().getClassLoader() && loader instanceof URLClassLoader) {
            loaders.remove(loader);
            try {
                ((URLClassLoader) loader).close();
            } catch (IOException ignored) {
            }
        }
    }
}
