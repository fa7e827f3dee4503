// STAND-IN: the plugins a server would have beside the project's (Vault with an in-memory economy,
// PlayerPoints, PlaceholderAPI, ProtocolLib), and static calls for tests to read and set balances.
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class Standins {
    private Standins() {
    }

    /** A plugin with nothing of its own to do: present and enabled under its name. */
    static final class Present extends JavaPlugin {
        Present(JavaPluginLoader loader, PluginDescriptionFile description, File dataFolder) {
            super(loader, description, dataFolder, null);
        }
    }

    /** Vault's economy: balances by player id, every change printed with the new balance. */
    static final class Vault implements Economy {
        final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(0, balances.getOrDefault(player.getUniqueId(), 0.0),
                        EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            System.out.printf("[vault] %s +%.2f -> %.2f%n", player.getName(), amount, balance);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    /** ProtocolLib's manager: packets pass through the listeners whitelisting their type, by priority. */
    static final class Protocol implements ProtocolManager {
        private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void addPacketListener(PacketListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removePacketListener(PacketListener listener) {
            listeners.remove(listener);
        }

        @Override
        public PacketContainer createPacket(PacketType type) {
            return new PacketContainer(type);
        }

        @Override
        public void sendServerPacket(Player receiver, PacketContainer packet) {
            PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
            pass(event, PacketListener::getSendingWhitelist, PacketListener::onPacketSending);
            // An uncancelled packet is only added to the receiver's packets list, where
            // ProtocolLib would write it to the client's connection.
            if (!event.isCancelled()) ((HostPlayer) receiver).packets.add(packet);
        }

        @Override
        public void receiveClientPacket(Player sender, PacketContainer packet) {
            // Only the receiving listeners see the packet and their verdict is dropped, while
            // ProtocolLib hands an uncancelled packet on to the server to process.
            receive(sender, packet);
        }

        /** True when no receiving listener cancelled the packet, so the server goes on to handle it. */
        boolean receive(Player sender, PacketContainer packet) {
            PacketEvent event = PacketEvent.fromClient(this, packet, sender);
            pass(event, PacketListener::getReceivingWhitelist, PacketListener::onPacketReceiving);
            return !event.isCancelled();
        }

        private void pass(PacketEvent event, Function<PacketListener, ListeningWhitelist> whitelist,
                          java.util.function.BiConsumer<PacketListener, PacketEvent> handler) {
            List<PacketListener> matching = new ArrayList<>();
            for (PacketListener l : listeners) if (whitelist.apply(l).getTypes().contains(event.getPacketType())) matching.add(l);
            matching.sort(Comparator.comparing(l -> whitelist.apply(l).getPriority()));
            for (PacketListener l : matching) {
                try {
                    handler.accept(l, event);
                } catch (Throwable ex) {
                    l.getPlugin().getLogger().log(Level.SEVERE, "Packet listener failed on " + event.getPacketType(), ex);
                }
            }
        }
    }

    /** Adds the stand-ins host.yml asks for (all by default), enabled, before the server's own plugins. */
    static void install(Plugins plugins, File pluginsDir, Map<String, Boolean> wanted) {
        for (String name : new String[]{"Vault", "PlayerPoints", "PlaceholderAPI", "ProtocolLib"}) {
            if (!wanted.get(name.toLowerCase())) continue;
            PluginDescriptionFile description = new PluginDescriptionFile(name, "host", Standins.class.getName());
            File folder = new File(pluginsDir, name);
            JavaPlugin plugin = name.equals("PlayerPoints")
                    ? new PlayerPoints(plugins.loader, description, folder, null)
                    : new Present(plugins.loader, description, folder);
            plugins.add(plugin);
            plugins.enablePlugin(plugin);
            if (name.equals("Vault")) plugins.register(Economy.class, new Vault(), plugin, ServicePriority.Normal);
            if (name.equals("ProtocolLib")) com.comphenix.protocol.ProtocolLibrary.setProtocolManager(new Protocol());
        }
    }

    private static Vault vault() {
        return (Vault) Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    public static double vaultBalance(String player) {
        return vault().balances.getOrDefault(HostPlayer.uuid(player), 0.0);
    }

    public static void setVaultBalance(String player, double balance) {
        vault().balances.put(HostPlayer.uuid(player), balance);
    }

    public static int points(String player) {
        return PlayerPoints.getInstance().getAPI().look(HostPlayer.uuid(player));
    }

    public static void setPoints(String player, int points) {
        PlayerPoints.getInstance().getAPI().set(HostPlayer.uuid(player), points);
    }

    /** What PlaceholderAPI makes of the text for the player (online or not). */
    public static String papi(String player, String text) {
        Player online = Bukkit.getPlayerExact(player);
        OfflinePlayer who = online != null ? online : new OfflinePlayer() {
            @Override
            public String getName() {
                return player;
            }

            @Override
            public UUID getUniqueId() {
                return HostPlayer.uuid(player);
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
        return me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(who, text);
    }
}
