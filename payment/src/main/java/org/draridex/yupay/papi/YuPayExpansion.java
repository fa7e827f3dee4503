/*
 * Serves PlaceholderAPI placeholders under the identifier "yupay". A request is answered only when
 * its parameter is "total" (case ignored) and a player is given. The answer is that player's total
 * paid amount from the core's payment DAO, looked up by UUID string. Author and version are read
 * from the plugin description.
 */
package org.draridex.yupay.papi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * PlaceholderAPI placeholders: %yupay_total% is the player's total paid amount.
 */
public final class YuPayExpansion extends PlaceholderExpansion {

    private final Yupay plugin;

    public YuPayExpansion(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "yupay";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Any other parameter, or a null player, returns null, which PlaceholderAPI treats as an
        // unknown placeholder.
        if (player == null || !params.equalsIgnoreCase("total")) return null;
        // Formats to two decimals, for example 12.5 becomes "12.50". %.2f follows the default
        // locale, so the decimal separator can differ between servers.
        return String.format("%.2f", YuPayCore.getInstance().getPaymentDAO().getTotalAmount(player.getUniqueId().toString()));
    }
}
