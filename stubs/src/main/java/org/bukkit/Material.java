// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit;

public enum Material {
    AIR, MAP, FILLED_MAP, DIAMOND;

    public static Material matchMaterial(String name) {
        try {
            // Other non-word characters stay in the name here, where Bukkit strips them before
            // lookup.
            return valueOf(name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
