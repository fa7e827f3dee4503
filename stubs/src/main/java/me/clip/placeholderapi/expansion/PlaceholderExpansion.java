// STAND-IN: PlaceholderAPI expansion base, only the members the project calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        // Registers at once, without PlaceholderAPI's canRegister() check.
        return PlaceholderAPI.registerExpansion(this);
    }
}
