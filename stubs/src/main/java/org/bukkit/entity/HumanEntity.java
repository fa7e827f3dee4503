// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();

    void closeInventory();
}
