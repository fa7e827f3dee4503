// STAND-IN: a plain console server for the plugin: loads the jars in plugins/, runs a main
// thread and an async pool, takes console lines from stdin (main) or from tests (Java API), and
// prints what players and the console receive. The lines of what players do in the world: Actions.
package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.comphenix.protocol.ProtocolLibrary;
import gateway.Gateway;
import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

public final class Host implements Server, ItemFactory {
    private static Host current;

    private final File dir;
    private final PrintStream originalOut = System.out;
    private final List<String> lines = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final Scheduler scheduler = new Scheduler();
    private final Plugins plugins = new Plugins(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<String, HostPlayer> known = new HashMap<>();
    private final Map<Integer, HostMap> maps = new HashMap<>();
    private final HostWorld world = new HostWorld();
    private final Console console = new Console();
    private Gateway gateway;

    private final class HostWorld implements World {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public void dropItemNaturally(Location location, ItemStack item) {
            // Only prints the drop and spawns no item entity, unlike Bukkit's World, whose method
            // also returns the dropped Item.
            print("[drop] " + item + " at " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[console] " + strip(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent component) {
                    print("[console] " + describe(component));
                }
            };
        }
    }

    /** Records every line written to stdout, then passes it on. */
    private final class Recorder extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            originalOut.write(b);
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                synchronized (lines) {
                    lines.add(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
                    lines.notifyAll();
                }
            } else {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            originalOut.flush();
        }
    }

    private Host(File dir) {
        this.dir = dir;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String source = record.getLoggerName() == null ? "Server" : record.getLoggerName();
                print("[" + source + "] " + record.getLevel() + " " + strip(formatter.formatMessage(record))
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts a server on the folder: stand-ins, then every plugin jar loaded and enabled. */
    public static synchronized Host start(File serverDir) throws Exception {
        if (current != null) throw new IllegalStateException("A host is already running");
        Host host = new Host(serverDir.getAbsoluteFile());
        current = host;
        System.setOut(new PrintStream(host.new Recorder(), true, StandardCharsets.UTF_8));
        Bukkit.setServer(host);
        try {
            host.boot();
        } catch (Exception | Error ex) {
            host.stop();
            throw ex;
        }
        return host;
    }

    private void boot() throws Exception {
        File pluginsDir = new File(dir, "plugins");
        File bStats = new File(pluginsDir, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.write(bStats.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(dir, "host.yml"));
        Map<String, Boolean> standins = new HashMap<>();
        for (String key : new String[]{"vault", "playerpoints", "placeholderapi", "protocollib"}) {
            standins.put(key, settings.getBoolean(key, true));
        }
        if (settings.getBoolean("gateway", false)) gateway = Gateway.start();
        File[] jars = pluginsDir.listFiles((d, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        scheduler.runSync(() -> {
            Standins.install(plugins, pluginsDir, standins);
            List<Plugin> loaded = new ArrayList<>();
            for (File jar : jars) {
                try {
                    Plugin plugin = plugins.loader.loadPlugin(jar);
                    if (plugins.getPlugin(plugin.getName()) != null) throw new IllegalStateException("Duplicate plugin " + plugin.getName());
                    loaded.add(plugin);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + pluginsDir.getPath() + "'", ex);
                }
            }
            for (Plugin plugin : order(loaded)) {
                plugins.add(plugin);
                registerCommands(plugin);
                try {
                    plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                    plugin.onLoad();
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, ex.getMessage() + " initializing " + plugin.getDescription().getFullName(), ex);
                }
            }
            for (Plugin plugin : order(loaded)) plugins.enablePlugin(plugin);
        });
        print("[host] Done: " + plugins.getPlugins().length + " plugins in " + dir);
    }

    /** Plugins after the ones they softdepend on (when those are among them). */
    private static List<Plugin> order(List<Plugin> loaded) {
        List<Plugin> out = new ArrayList<>();
        List<Plugin> left = new ArrayList<>(loaded);
        while (!left.isEmpty()) {
            // Only softdepend shapes the order here, while Bukkit also orders by depend and
            // loadbefore; when every plugin left waits on another, the first one left is taken, so
            // a cycle loads in jar-name order instead of being reported.
            Plugin next = left.stream().filter(p -> p.getDescription().getSoftDepend().stream().noneMatch(
                    d -> left.stream().anyMatch(o -> o != p && o.getName().equals(d)))).findFirst().orElse(left.get(0));
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    private void registerCommands(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Object aliases = entry.getValue().get("aliases");
            List<String> names = new ArrayList<>();
            if (aliases instanceof List) for (Object a : (List<?>) aliases) names.add(String.valueOf(a));
            else if (aliases != null) names.add(String.valueOf(aliases));
            if (entry.getValue().get("permission") != null) command.setPermission(String.valueOf(entry.getValue().get("permission")));
            commands.putIfAbsent(entry.getKey().toLowerCase(Locale.ENGLISH), command);
            commands.putIfAbsent(plugin.getName().toLowerCase(Locale.ENGLISH) + ":" + entry.getKey().toLowerCase(Locale.ENGLISH), command);
            for (String alias : names) commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
        }
    }

    public static void main(String[] args) throws Exception {
        Host host = start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; current == host && (line = in.readLine()) != null; ) {
            try {
                host.console(line);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        if (current == host) host.stop();
        System.exit(0);
    }

    /** Runs a console line as if typed, on the main thread (`paid` on the caller's thread). */
    public void console(String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("paid ") && !isPrimaryThread()) {
            handle(trimmed);
        } else {
            scheduler.runSync(() -> handle(trimmed));
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+", 3);
        String name = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "":
                return;
            case "stop":
                stop();
                return;
            case "join": {
                if (getPlayerExact(name) != null) {
                    print("[host] " + name + " is already online");
                    return;
                }
                // A player who was here before comes back with their inventory and place, as a
                // server keeps them in its player data.
                HostPlayer player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                        k -> new HostPlayer(this, name, new Location(world, 0.5, 64, 0.5)));
                player.op = words.length > 2 && words[2].trim().equals("op");
                player.online = true;
                synchronized (players) {
                    players.put(name.toLowerCase(Locale.ROOT), player);
                }
                plugins.callEvent(new PlayerJoinEvent(player));
                return;
            }
            case "quit": {
                HostPlayer player = (HostPlayer) getPlayerExact(name);
                if (player == null) {
                    print("[host] " + name + " is not online");
                    return;
                }
                plugins.callEvent(new PlayerQuitEvent(player));
                synchronized (players) {
                    players.remove(name.toLowerCase(Locale.ROOT));
                }
                player.online = false;
                return;
            }
            case "as": {
                HostPlayer player = (HostPlayer) getPlayerExact(name);
                if (player == null || words.length < 3) {
                    print("[host] usage: as <online player> <command line>");
                    return;
                }
                String command = words[2].startsWith("/") ? words[2] : "/" + words[2];
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command);
                plugins.callEvent(event);
                if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
                return;
            }
            case "papi":
                print("[papi] " + Standins.papi(name, words.length > 2 ? words[2] : ""));
                return;
            case "paid":
                print("[paid] " + (gateway == null ? "the gateway is off (host.yml gateway: true)" : gateway.markPaid(name)));
                return;
            default:
                if (!Actions.run(this, line)) dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    /** Plugin commands run by their plugin; any other command is printed as "[dispatch] ...". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] words = commandLine.trim().split(" ", -1);
        PluginCommand command = getPluginCommand(words[0].toLowerCase(Locale.ENGLISH));
        // An unknown command is printed and still reported as handled (true), whereas a Bukkit
        // server tells the sender the command is unknown and returns false.
        if (command == null) {
            print("[dispatch] " + (sender == console ? "" : sender.getName() + ": ") + commandLine.trim());
            return true;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getDescription().getFullName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Prints one line to stdout (and so to output()). */
    void print(String line) {
        System.out.println(line);
    }

    static String strip(String text) {
        return text == null ? "null" : text.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }

    /** A component as its plain text, each click action after it: "text [click: open_url https://...]". */
    static String describe(BaseComponent component) {
        StringBuilder text = new StringBuilder(component.toPlainText());
        List<String> clicks = new ArrayList<>();
        collectClicks(component, clicks);
        for (String click : clicks) text.append(" [click: ").append(click).append(']');
        return strip(text.toString());
    }

    private static void collectClicks(BaseComponent component, List<String> clicks) {
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            String entry = click.getAction().name().toLowerCase(Locale.ROOT) + " " + click.getValue();
            if (!clicks.contains(entry)) clicks.add(entry);
        }
        if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) collectClicks(extra, clicks);
    }

    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clearOutput() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Waits until some line (since start or the last clearOutput) contains the text. */
    public boolean awaitOutput(String contains, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            while (lines.stream().noneMatch(l -> l.contains(contains))) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) return false;
                try {
                    lines.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void runSync(Runnable r) {
        scheduler.runSync(r);
    }

    public Gateway gateway() {
        return gateway;
    }

    /** Disables the plugins, closes the gateway, stops the threads and clears Bukkit's static state. */
    public void stop() {
        synchronized (Host.class) {
            if (current != this) return;
            current = null;
        }
        try {
            scheduler.runSync(plugins::disableAll);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Error while disabling plugins", ex);
        }
        if (gateway != null) gateway.close();
        scheduler.shutdown();
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        ProtocolLibrary.setProtocolManager(null);
        Bukkit.setServer(null);
        print("[host] Stopped");
        System.setOut(originalOut);
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "Host";
    }

    @Override
    public String getVersion() {
        // The version strings are fixed here whatever the build, where a Bukkit server reports the
        // ones of its own build.
        return "host-1.0 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, whereas a Bukkit server returns its online-mode setting.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // A partial name gives the first online player, in join order, whose name starts with it,
        // whereas Bukkit picks the prefix match closest in length to the given name.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** A player who was here before (their own object, offline or not), else one known only by id. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (HostPlayer p : known.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
        };
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public MapView createMap(World world) {
        synchronized (maps) {
            HostMap map = new HostMap(mapCount());
            maps.put(map.getId(), map);
            try {
                Files.writeString(new File(dir, "maps.txt").toPath(), String.valueOf(map.getId() + 1));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return map;
        }
    }

    /** Map ids outlive a restart, as a server's saved maps do (blank until rendered again). */
    @Override
    public MapView getMap(int id) {
        synchronized (maps) {
            return id >= 0 && id < mapCount() ? maps.computeIfAbsent(id, HostMap::new) : null;
        }
    }

    private int mapCount() {
        try {
            File file = new File(dir, "maps.txt");
            return file.exists() ? Integer.parseInt(Files.readString(file.toPath()).trim()) : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Plugins getServicesManager() {
        return plugins;
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Every material but air gets the same plain meta, where Bukkit's item factory gives a
        // meta type matched to the material.
        return material == Material.AIR ? null : new HostItemMeta();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            return commands.get(name);
        }
    }
}
