package payment;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds a player with the QR map in hand while an order is pending; LockManager works without
 * ProtocolLib, MapLockManager with it.
 */
public interface TransferHook {

    boolean onItemPayment(Player player, String orderId, ItemStack mapItem, int mapId);

    boolean onToggle(Player player, boolean removeMap);

    void setFlag(String orderId, boolean removeMap);

    boolean isEligible(Player player);

    void onReset();
}
