// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    void dropItemNaturally(Location location, ItemStack item);
}
