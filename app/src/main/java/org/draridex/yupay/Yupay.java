/*
 * Bukkit plugin entry point that builds a separate class loader through a LibraryLoader, creates
 * the core class reflectively from it, and forwards each lifecycle callback to that core through
 * YuPayCoreBridge. Every call into the core runs with the core loader set as the thread's context
 * class loader. onEnable only reaches the core if onLoad succeeded, and onDisable releases the
 * library loader.
 */
package org.draridex.yupay;

import app.loader.LibraryLoader;

import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.bootstrap.YuPayCoreBridge;

public final class Yupay extends JavaPlugin {

    /**
     * Set at the very start of onLoad, before the core exists, so the core's own onLoad can
     * already reach the plugin through getInstance.
     */
    private static Yupay instance;

    private LibraryLoader libraryLoader;
    private ClassLoader coreClassLoader;
    private YuPayCoreBridge core;

    @Override
    public void onLoad() {
        instance = this;
        getDataFolder().mkdirs();

        try {
            libraryLoader = new LibraryLoader(this);
            coreClassLoader = libraryLoader.createClassLoader();

            runWithClassLoader(coreClassLoader, () -> {
                Class<?> coreClass = Class.forName(
                        "org.draridex.yupay.internal.YuPayCore",
                        true,
                        coreClassLoader
                );

                // The local name shadows the static field; the check below rejects a core class
                // that loads but does not implement the bridge.
                Object instance = coreClass.getDeclaredConstructor().newInstance();
                if (!(instance instanceof YuPayCoreBridge)) {
                    throw new IllegalStateException(
                            "org.draridex.yupay.internal.YuPayCore 没有实现 " + YuPayCoreBridge.class.getName()
                    );
                }

                core = (YuPayCoreBridge) instance;
                core.onLoad(this);
            });

        } catch (Throwable e) {
            // Clearing core here makes onEnable log and disable the plugin instead of calling a
            // half-initialised core.
            core = null;
            throw new RuntimeException("无法启动 YuPay 核心！", e);
        }
    }

    @Override
    public void onEnable() {
        if (core == null) {
            getLogger().severe("YuPay 核心未初始化，插件将被禁用。");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            runWithClassLoader(coreClassLoader, () -> core.onEnable());
        } catch (Throwable e) {
            getLogger().severe("核心插件启用失败: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (core != null) {
            try {
                // Failures during core shutdown are swallowed so the library loader below is still
                // closed.
                runWithClassLoader(coreClassLoader, () -> core.onDisable());
            } catch (Throwable ignored) {
            }
        }

        if (libraryLoader != null) {
            libraryLoader.close();
        }
    }

    /**
     * 返回核心对象。
     */
    public Object getCore() {
        return core;
    }

    /**
     * 以桥接接口类型返回核心对象。
     */
    public YuPayCoreBridge getCoreBridge() {
        return core;
    }

    public static Yupay getInstance() {
        return instance;
    }

    /**
     * 以指定的上下文类加载器执行任务，结束后恢复原加载器。
     */
    private static void runWithClassLoader(ClassLoader loader, ThrowingRunnable runnable) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();

        try {
            // A null loader leaves the current context loader in place, and the finally block
            // restores the previous loader even if the task throws.
            if (loader != null) {
                thread.setContextClassLoader(loader);
            }
            runnable.run();
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    @FunctionalInterface
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
