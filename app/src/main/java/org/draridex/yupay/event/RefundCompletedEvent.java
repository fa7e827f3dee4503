/*
 * Reports a finished refund, naming both the operator and the player whose order was refunded. It
 * is an immutable synchronous event that holds the refunded and original amounts side by side,
 * plus the redeemRefund flag. All values are fixed at construction.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RefundCompletedEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    /**
     * Operator and player identities are separate pairs, and the constructor accepts identical or
     * null UUIDs without checks.
     */
    private final UUID operatorUuid;
    private final String operatorName;
    private final String orderId;
    /**
     * The two amounts are stored with no comparison, so listeners derive any remainder themselves.
     * For example, refundAmount 30.0 against originalAmount 100.0 leaves 70.0.
     */
    private final double refundAmount;
    private final double originalAmount;
    private final UUID playerUuid;
    private final String playerName;
    private final boolean redeemRefund;

    public RefundCompletedEvent(UUID operatorUuid, String operatorName, String orderId,
                                double refundAmount, double originalAmount,
                                UUID playerUuid, String playerName, boolean redeemRefund) {
        // Synchronous, so it must be fired on the main server thread or Bukkit throws
        // IllegalStateException.
        super(false);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.orderId = orderId;
        this.refundAmount = refundAmount;
        this.originalAmount = originalAmount;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.redeemRefund = redeemRefund;
    }

    public UUID getOperatorUUID() {
        return operatorUuid;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isRedeemRefund() {
        return redeemRefund;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
