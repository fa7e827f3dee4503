package payment;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * Picks the lock implementation: the packet-based one when ProtocolLib is present.
 */
public final class PacketSenderFactory {

    public final Yupay plugin;

    public PacketSenderFactory(Yupay plugin) {
        this.plugin = plugin;
    }

    public TransferHook createLockManager() {
        // Each call creates a new manager, chosen by whether ProtocolLib is installed.
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null ? new MapLockManager(plugin) : new LockManager(plugin);
    }
}
