package payment;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Picks the lock implementation: the packet-based one when ProtocolLib is present.
 */
public final class PacketSenderFactory {

    public final Yupay plugin;
    public final YuPayCore core;

    public PacketSenderFactory(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    public TransferHook createLockManager() {
        return Bukkit.getPluginManager().getPlugin("ProtocolLib") != null ? new MapLockManager(plugin) : new LockManager(plugin);
    }
}
