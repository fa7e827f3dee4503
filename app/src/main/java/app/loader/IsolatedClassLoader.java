/*
 * Loads classes and resources from a given set of jar URLs, searching those URLs before the parent
 * except for class names that match a fixed prefix list, which go to the parent first. loadClass
 * checks the already-loaded cache under a per-name lock, picks a direction from the prefixes, and
 * falls back to the other side when the first lookup misses. Single resources come from the own
 * URLs before the parent, and getResources returns the own matches followed by the parent's.
 */
package app.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 隔离类加载器，采用 <b>子优先(Child-First)</b> 策略加载类。
 *
 * <p>
 * 设计要点：
 * <ul>
 * <li>命中指定前缀的类交给父加载器优先加载，其余类优先由本加载器加载。</li>
 * <li>使用 {@link ClassLoader#getClassLoadingLock} 完成细粒度锁。</li>
 * </ul>
 */
public final class IsolatedClassLoader extends URLClassLoader {

    /**
     * Matched with startsWith, so an entry without a trailing dot covers any name that begins with
     * it, e.g. "b.b" also matches "b.bc.X".
     */
    private static final String[] parentPrefixes = {
            "java.",
            "javax.",
            "jakarta.",
            "sun.",
            "com.sun.",
            "jdk.",

            "org.bukkit.",
            "org.spigotmc.",
            "io.papermc.",
            "com.destroystokyo.paper.",
            "net.md_5.",
            "net.minecraft.",

            "net.milkbowl.vault.",
            "me.clip.placeholderapi.",
            "org.black_ixx.playerpoints.",
            "com.comphenix.protocol.",

            "org.draridex.yupay.Yupay",
            "org.draridex.yupay.bootstrap.",
            "b.b",
            "b.a",
    };

    static {
        // 仅注册并行能力，具体锁由 loadClass 提供。
        registerAsParallelCapable();
    }

    /**
     * 创建隔离类加载器。
     *
     * @param urls   要加载的 URL 列表
     * @param parent 父加载器
     */
    public IsolatedClassLoader(final URL[] urls, final ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * child-first 类加载逻辑。
     *
     * <ul>
     * <li>若命中 JVM / Bukkit / Paper / 第三方插件 等黑名单前缀 → 改为 <b>父优先</b>。
     * </li>
     * <li>其余一律 <b>子优先</b>。</li>
     * </ul>
     */
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve)
            throws ClassNotFoundException {
        // The per-name lock keeps two threads from both defining the same class, which would fail
        // with a LinkageError on the second definition.
        synchronized (getClassLoadingLock(name)) { // 并行锁
            Class<?> clazz = findLoadedClass(name);

            if (clazz == null) {
                boolean delegateParent = false;
                for (String prefix : parentPrefixes) {
                    if (name.equals(prefix) || name.startsWith(prefix)) {
                        delegateParent = true;
                        break;
                    }
                }

                // For example "org.bukkit.Server" goes to the parent, so the plugin and the server
                // share one Class object, while an unlisted name is first searched in this
                // loader's URLs.
                clazz = delegateParent ? loadFromParent(name) : loadFromSelf(name);
            }

            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
    }

    /** 父优先 */
    private Class<?> loadFromParent(String name) throws ClassNotFoundException {
        try {
            return getParent().loadClass(name);
        } catch (ClassNotFoundException ignore) {
            // A listed name the parent cannot find is still searched in this loader's URLs.
            return findClass(name);
        }
    }

    /** 子优先 */
    private Class<?> loadFromSelf(String name) throws ClassNotFoundException {
        try {
            return findClass(name);
        } catch (ClassNotFoundException ignore) {
            return getParent().loadClass(name);
        }
    }

    /** 自身优先，找不到时交给父加载器 */
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        // Resources bundled in the jars shadow same-named ones visible to the parent.
        return url != null ? url : getParent().getResource(name);
    }

    /** 合并自身与父加载器全部资源 */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> list = new ArrayList<>();
        // Own URLs come first in the combined list, so a caller taking the first element gets the
        // isolated copy.
        Enumeration<URL> e1 = findResources(name);
        while (e1.hasMoreElements())
            list.add(e1.nextElement());
        Enumeration<URL> e2 = getParent().getResources(name);
        while (e2.hasMoreElements())
            list.add(e2.nextElement());
        return Collections.enumeration(list);
    }
}
