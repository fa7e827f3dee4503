/*
 * Records one use of a redeem code by a player. It carries the amount paid, an economy type with
 * its amount, whether commands are attached, and the linked order id. The event is immutable and
 * synchronous: everything is fixed in the constructor, and the static handler list is shared by
 * all instances so Bukkit can route them to registered listeners.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RedeemCodeRedeemedEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final String code;
    private final UUID playerUuid;
    private final String playerName;
    /**
     * amountPaid and economyAmount are separate values, and this class does no conversion between
     * them.
     */
    private final double amountPaid;
    private final String economyType;
    private final double economyAmount;
    /**
     * Only a flag; the commands themselves are not part of the event.
     */
    private final boolean hasCommands;
    /**
     * Stored as passed, with no check, so it may be null or empty if the caller supplies that.
     */
    private final String orderId;

    /**
     * 创建兑换码已兑换事件
     */
    public RedeemCodeRedeemedEvent(String code, UUID playerUuid, String playerName,
                                   double amountPaid, String economyType, double economyAmount,
                                   boolean hasCommands, String orderId) {
        // Synchronous: firing it off the main server thread makes Bukkit's plugin manager throw
        // IllegalStateException.
        super(false);
        this.code = code;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.amountPaid = amountPaid;
        this.economyType = economyType;
        this.economyAmount = economyAmount;
        this.hasCommands = hasCommands;
        this.orderId = orderId;
    }

    /**
     * 获取兑换码
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取兑换码使用者UUID
     */
    public UUID getPlayerUUID() {
        return playerUuid;
    }

    /**
     * 获取兑换码使用者名称
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * 获取付款金额
     */
    public double getAmountPaid() {
        return amountPaid;
    }

    /**
     * 获取经济类型
     */
    public String getEconomyType() {
        return economyType;
    }

    /**
     * 获取经济金额
     */
    public double getEconomyAmount() {
        return economyAmount;
    }

    /**
     * 是否有命令
     */
    public boolean hasCommands() {
        return hasCommands;
    }

    /**
     * 获取关联的订单号
     */
    public String getOrderId() {
        return orderId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
