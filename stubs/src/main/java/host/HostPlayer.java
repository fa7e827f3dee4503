// STAND-IN: a player of the host: what it receives is printed as "[to <name>] ..."; maps and
// packets and sounds sent to it are kept for tests (inventory changes reach it as SET_SLOT /
// WINDOW_ITEMS packets when the ProtocolLib stand-in is present).
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

public final class HostPlayer implements Player {
    private final Host host;
    private final String name;
    private final UUID id;
    volatile boolean op;
    volatile boolean online;
    private volatile Location location;
    private final HostInventory inventory = new HostInventory(this);
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    /** Ids of the maps sent to this player, in order. */
    public final List<Integer> maps = new CopyOnWriteArrayList<>();
    /** Packets that reached this player (those no sending listener cancelled), in order. */
    public final List<PacketContainer> packets = new CopyOnWriteArrayList<>();
    /** Sounds played to this player (enum constant or key), in order. */
    public final List<String> sounds = new CopyOnWriteArrayList<>();

    HostPlayer(Host host, String name, Location location) {
        this.host = host;
        this.name = name;
        this.id = uuid(name);
        this.location = location;
    }

    /** The offline-mode UUID of a name, as servers without authentication give it. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Ops have every permission; others a permission's plugin.yml default (undeclared: op only). */
    @Override
    public boolean hasPermission(String permission) {
        // Permission attachments and child permissions are not consulted in this stub, unlike
        // Bukkit, which resolves both.
        if (op) return true;
        for (Plugin plugin : host.getPluginManager().getPlugins()) {
            for (Permission p : plugin.getDescription().getPermissions()) {
                if (p.getName().equalsIgnoreCase(permission)) return p.getDefault().getValue(false);
            }
        }
        return Permission.DEFAULT_PERMISSION.getValue(false);
    }

    @Override
    public void sendMessage(String message) {
        host.print("[to " + name + "] " + Host.strip(message));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                host.print("[to " + name + "] " + Host.describe(component));
            }
        };
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * No PlayerTeleportEvent is fired and the teleport always succeeds here, unlike Bukkit, where
     * a listener can cancel it.
     */
    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing in this stub; Bukkit closes the open inventory view and fires
     * InventoryCloseEvent.
     */
    @Override
    public void closeInventory() {
    }

    /** With the ProtocolLib stand-in present: the whole inventory window as the server sends it. */
    @Override
    public void updateInventory() {
        ProtocolManager manager = ProtocolLibrary.getProtocolManager();
        if (manager == null || !online) return;
        PacketContainer packet = manager.createPacket(PacketType.Play.Server.WINDOW_ITEMS);
        packet.getItemListModifier().write(0, inventory.window());
        manager.sendServerPacket(this, packet);
    }

    /** With the ProtocolLib stand-in present: one slot of the inventory window (its Bukkit index) changed. */
    void sendSlot(int index, ItemStack item) {
        ProtocolManager manager = ProtocolLibrary.getProtocolManager();
        if (manager == null || !online) return;
        PacketContainer packet = manager.createPacket(PacketType.Play.Server.SET_SLOT);
        packet.getIntegers().write(2, HostInventory.windowSlot(index));
        packet.getItemModifier().write(0, item);
        manager.sendServerPacket(this, packet);
    }

    /**
     * Does nothing in this stub; Bukkit removes the effect from the player.
     */
    @Override
    public void removePotionEffect(PotionEffectType type) {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
    }

    /** Renders the map (its canvas keeps the pixels) and records that this player got it. */
    @Override
    public void sendMap(MapView map) {
        ((HostMap) map).render(this);
        maps.add(map.getId());
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + name + "}";
    }
}
