// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;

    /**
     * Unlike Bukkit, this keeps no food level and has no getFoodLevel.
     */
    public FoodLevelChangeEvent(HumanEntity what) {
        super(what);
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
