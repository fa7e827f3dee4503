/*
 * Reports a redeem code moving from one status to another, as an immutable synchronous Bukkit
 * event. Statuses are plain strings, interpreted only by listeners.
 */
package org.draridex.yupay.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class RedeemCodeLifetimeEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final String code;
    private final String oldStatus;
    private final String newStatus;

    public RedeemCodeLifetimeEvent(String code, String oldStatus, String newStatus) {
        // Synchronous, so it must be fired on the main server thread. Nothing checks that
        // oldStatus and newStatus differ or are non-null.
        super(false);
        this.code = code;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    /**
     * 获取兑换码
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取旧状态
     */
    public String getOldStatus() {
        return oldStatus;
    }

    /**
     * 获取新状态
     */
    public String getNewStatus() {
        return newStatus;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
