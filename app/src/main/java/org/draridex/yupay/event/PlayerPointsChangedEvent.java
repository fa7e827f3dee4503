/*
 * Notifies listeners that a player's balance in one economy type changed, as an immutable
 * synchronous event. It carries both the change and the resulting balance, so a listener gets both
 * without asking the economy again.
 */
package org.draridex.yupay.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerPointsChangedEvent extends Event {
    private static final HandlerList handlerList = new HandlerList();

    private final UUID playerUuid;
    private final String economyType;
    /**
     * delta and newBalance are stored independently. For example, the constructor would accept
     * delta 5.0 with newBalance 3.0 without checking them against any prior balance.
     */
    private final double delta;
    private final double newBalance;

    public PlayerPointsChangedEvent(UUID playerUuid, String economyType,
                                    double delta, double newBalance) {
        super(false);
        this.playerUuid = playerUuid;
        this.economyType = economyType;
        this.delta = delta;
        this.newBalance = newBalance;
    }

    public UUID getPlayerUUID() {
        return playerUuid;
    }

    public String getEconomyType() {
        return economyType;
    }

    public double getDelta() {
        return delta;
    }

    public double getNewBalance() {
        return newBalance;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

    public static HandlerList getHandlerList() {
        return handlerList;
    }
}
