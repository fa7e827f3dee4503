/*
 * Lets listeners inspect, rewrite or veto a payment request before it goes ahead. Unlike the other
 * payment events it is mutable: every request field except the player has a setter, and the
 * Cancellable contract lets any listener stop it. Code that fires it can read the fields back
 * after Bukkit's callEvent returns and see whatever the last listener to run wrote.
 */
package org.draridex.yupay.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrePaymentEvent extends Event implements Cancellable {
    private static final HandlerList handlerList = new HandlerList();
    /**
     * Starts false. Listeners run in priority order, so a later listener can set it back to false
     * and undo an earlier cancellation.
     */
    private boolean cancelled = false;

    /**
     * Final with no setter, so listeners may change what is paid and how, but not who pays.
     */
    private final Player player;
    private double amount;
    private String payMethod;
    private String orderId;
    private boolean noReward;
    private String outputMode;
    /**
     * Null until a listener sets it. Setting it does not cancel the event, and cancelling does not
     * require it.
     */
    private String cancelReason;

    /**
     * 创建支付前事件
     */
    public PrePaymentEvent(Player player, double amount, String payMethod, String orderId,
                           boolean noReward, String outputMode) {
        // Synchronous: Bukkit rejects firing it from any thread other than the main server thread.
        super(false);
        this.player = player;
        this.amount = amount;
        this.payMethod = payMethod;
        this.orderId = orderId;
        this.noReward = noReward;
        this.outputMode = outputMode;
    }

    public Player getPlayer() {
        return player;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        // No range check is made, so zero, negative or NaN amounts are stored as given.
        this.amount = amount;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public boolean isNoReward() {
        return noReward;
    }

    public void setNoReward(boolean noReward) {
        this.noReward = noReward;
    }

    public String getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(String outputMode) {
        this.outputMode = outputMode;
    }

    @Nullable
    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
