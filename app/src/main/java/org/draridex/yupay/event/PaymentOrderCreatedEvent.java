/*
 * Announces a newly created payment order with its amount, method, order id, QR code URL and
 * noReward flag. The event is synchronous and cannot be cancelled, and all fields are fixed at
 * construction. Every instance shares the class-wide static handler list that Bukkit looks up when
 * listeners register.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PaymentOrderCreatedEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final double amount;
    private final String payMethod;
    private final String orderId;
    /**
     * Held as a plain string; nothing here checks that it is a well-formed URL or non-null.
     */
    private final String qrCodeUrl;
    private final boolean noReward;

    public PaymentOrderCreatedEvent(UUID playerUuid, String playerName, double amount,
                                    String payMethod, String orderId, String qrCodeUrl,
                                    boolean noReward) {
        // Synchronous, so it must be fired on the main server thread.
        super(false);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.amount = amount;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.qrCodeUrl = qrCodeUrl;
        this.noReward = noReward;
    }

    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public double getAmount() {
        return amount;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public boolean isNoReward() {
        return noReward;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
