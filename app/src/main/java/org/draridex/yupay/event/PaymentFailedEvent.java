/*
 * Reports a payment that did not complete, as an immutable synchronous Bukkit event carrying the
 * player, the order id, the payment method and a free-text reason. Fields are set once in the
 * constructor and only read afterwards.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PaymentFailedEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final String orderId;
    /**
     * Stored exactly as passed, with no null or empty check, so listeners should handle either.
     */
    private final String reason;
    private final String payMethod;

    public PaymentFailedEvent(UUID playerUuid, String playerName, String orderId,
                              String reason, String payMethod) {
        // Synchronous, so firing it from a thread other than the main thread makes Bukkit throw
        // IllegalStateException.
        super(false);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.orderId = orderId;
        this.reason = reason;
        this.payMethod = payMethod;
    }

    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getReason() {
        return reason;
    }

    public String getPayMethod() {
        return payMethod;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
