// STAND-IN: the host's console lines for what a player does in the world. With the ProtocolLib
// stand-in present the client's packet passes its receiving listeners first (a cancelled packet goes
// no further, as on a server); then the Bukkit event fires, and only an event left uncancelled takes
// effect. Each line prints "[event] <event> <player> passed|cancelled".
package host;

import java.util.Locale;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;

final class Actions {
    private Actions() {
    }

    /**
     * move <name> <x> <y> <z> | slot <name> <0-8> | hold <name> [material] | click | drag | open |
     * drop | interact | interact-entity | damage | hit <name> <target> | hunger | pickup | bed | fish
     * <name>. False when the line is none of these.
     */
    static boolean run(Host host, String line) {
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        if (!verb.matches("move|slot|hold|click|drag|open|drop|interact|interact-entity|damage|hit|hunger|pickup|bed|fish")) return false;
        HostPlayer p = w.length > 1 ? (HostPlayer) host.getPlayerExact(w[1]) : null;
        if (p == null) {
            host.print("[host] usage: " + verb + " <online player> ...");
            return true;
        }
        switch (verb) {
            case "move": {
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
                if (packet(host, p, PacketType.Play.Client.POSITION, null) && fire(host, p, event)) p.teleport(event.getTo());
                Location at = p.getLocation();
                host.print("[host] " + p.getName() + " is at " + at.getX() + " " + at.getY() + " " + at.getZ());
                return true;
            }
            case "slot": {
                int slot = Integer.parseInt(w[2]);
                if (packet(host, p, PacketType.Play.Client.HELD_ITEM_SLOT, slot) && fire(host, p, new PlayerItemHeldEvent(p))) {
                    p.getInventory().setHeldItemSlot(slot);
                }
                printHeld(host, p);
                return true;
            }
            case "hold": {
                Material material = w.length > 2 ? Material.matchMaterial(w[2]) : null;
                if (material != null) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), new ItemStack(material));
                printHeld(host, p);
                return true;
            }
            case "click":
                if (packet(host, p, PacketType.Play.Client.WINDOW_CLICK, null)) fire(host, p, new InventoryClickEvent(p));
                return true;
            case "drag":
                if (packet(host, p, PacketType.Play.Client.WINDOW_CLICK, null)) fire(host, p, new InventoryDragEvent(p));
                return true;
            case "open":
                if (packet(host, p, PacketType.Play.Client.CLIENT_COMMAND, EnumWrappers.ClientCommand.OPEN_INVENTORY_ACHIEVEMENT)) {
                    fire(host, p, new InventoryOpenEvent(p));
                }
                return true;
            case "drop": {
                // The held item leaves the inventory and lands at the player's feet.
                int held = p.getInventory().getHeldItemSlot();
                ItemStack item = p.getInventory().getItem(held);
                // Drops the whole held stack, which a server does only for the drop-all action; a
                // single drop takes one item and leaves the rest in the slot.
                if (packet(host, p, PacketType.Play.Client.BLOCK_DIG, null) && fire(host, p, new PlayerDropItemEvent(p)) && item != null) {
                    p.getInventory().setItem(held, null);
                    p.getWorld().dropItemNaturally(p.getLocation(), item);
                }
                return true;
            }
            case "interact":
                if (packet(host, p, PacketType.Play.Client.USE_ITEM, null)) fire(host, p, new PlayerInteractEvent(p));
                return true;
            case "interact-entity":
                // Fires without the packet stage, whereas on a server this arrives as the client's
                // USE_ENTITY packet, which ProtocolLib's receiving listeners see and may cancel
                // first.
                fire(host, p, new PlayerInteractEntityEvent(p));
                return true;
            case "damage":
                fire(host, p, new EntityDamageEvent(p));
                return true;
            case "hit": {
                HostPlayer target = w.length > 2 ? (HostPlayer) host.getPlayerExact(w[2]) : null;
                if (target == null) host.print("[host] usage: hit <online player> <online target>");
                else fire(host, p, new EntityDamageByEntityEvent(p, target));
                return true;
            }
            case "hunger":
                fire(host, p, new FoodLevelChangeEvent(p));
                return true;
            case "pickup":
                fire(host, p, new PlayerPickupItemEvent(p));
                return true;
            case "bed":
                fire(host, p, new PlayerBedEnterEvent(p));
                return true;
            default:
                fire(host, p, new PlayerFishEvent(p));
                return true;
        }
    }

    /** The client's packet through the receiving listeners; false (printed) when one cancelled it. */
    private static boolean packet(Host host, HostPlayer p, PacketType type, Object field) {
        Standins.Protocol manager = (Standins.Protocol) ProtocolLibrary.getProtocolManager();
        if (manager == null) return true;
        PacketContainer packet = manager.createPacket(type);
        if (field instanceof Integer) packet.getIntegers().write(0, (Integer) field);
        if (field instanceof EnumWrappers.ClientCommand) packet.getClientCommands().write(0, (EnumWrappers.ClientCommand) field);
        if (manager.receive(p, packet)) return true;
        host.print("[packet] " + type + " " + p.getName() + " cancelled");
        return false;
    }

    private static boolean fire(Host host, HostPlayer p, Event event) {
        host.getPluginManager().callEvent(event);
        boolean cancelled = ((Cancellable) event).isCancelled();
        host.print("[event] " + event.getEventName() + " " + p.getName() + (cancelled ? " cancelled" : " passed"));
        return !cancelled;
    }

    private static void printHeld(Host host, HostPlayer p) {
        int held = p.getInventory().getHeldItemSlot();
        host.print("[host] " + p.getName() + " holds slot " + held + ": " + p.getInventory().getItem(held));
    }
}
