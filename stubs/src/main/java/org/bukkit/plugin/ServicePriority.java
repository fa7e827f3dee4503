// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
