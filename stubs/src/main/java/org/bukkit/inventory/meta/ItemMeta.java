// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    ItemMeta clone();
}
