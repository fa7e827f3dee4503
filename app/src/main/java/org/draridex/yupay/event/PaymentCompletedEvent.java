/*
 * Carries the details of one finished payment to Bukkit listeners as an immutable, synchronous
 * event. Every value is fixed in the constructor and read back through getters. getPlayer is the
 * one exception: it asks the server for the live player each time it is called. The static handler
 * list is shared by every instance, as Bukkit's event registration requires.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PaymentCompletedEvent extends Event {
    /**
     * There is one list per event class. Bukkit finds it through the static getHandlerList, and
     * getHandlers must return this same object so registered listeners receive each instance.
     */
    private static final HandlerList handlerList = new HandlerList();

    private final UUID playerUuid;
    private final String playerName;
    private final double amountRmb;
    private final double pointsEarned;
    private final String payMethod;
    private final String orderId;
    private final boolean noReward;
    private final long timestamp;
    /**
     * This is a snapshot fixed by whoever builds the event. It does not follow later joins or
     * quits, unlike getPlayer.
     */
    private final boolean playerOnline;

    public PaymentCompletedEvent(UUID playerUuid, String playerName, double amountRmb,
                                 double pointsEarned, String payMethod, String orderId,
                                 boolean noReward, long timestamp, boolean playerOnline) {
        // Passing false marks the event as synchronous, so Bukkit's plugin manager throws
        // IllegalStateException if it is fired off the main server thread.
        super(false);
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.amountRmb = amountRmb;
        this.pointsEarned = pointsEarned;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.noReward = noReward;
        this.timestamp = timestamp;
        this.playerOnline = playerOnline;
    }

    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public double getAmountRmb() {
        return amountRmb;
    }

    public double getPointsEarned() {
        return pointsEarned;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isNoReward() {
        return noReward;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPlayerOnline() {
        return playerOnline;
    }

    @Nullable
    public Player getPlayer() {
        Player player = Bukkit.getPlayer(playerUuid);
        // Bukkit.getPlayer gives null for a player who is not connected, so this returns null when
        // the payer is offline at the moment of the call, even if playerOnline was true when the
        // event was built.
        return (player != null && player.isOnline()) ? player : null;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
