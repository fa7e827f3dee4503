package payment;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds a player with the QR map in hand while an order is pending; LockManager works without
 * ProtocolLib, MapLockManager with it.
 */
public interface TransferHook {

    boolean lock(Player player, String orderId, ItemStack mapItem, int mapId);

    /**
     * removeMap chooses whether the QR map also leaves the inventory when the lock ends.
     */
    boolean unlock(Player player, boolean removeMap);

    void unlockOrder(String orderId, boolean removeMap);

    boolean isLocked(Player player);

    void shutdown();
}
