package payment;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.draridex.yupay.Yupay;

/**
 * Hooks the economy that rewards are paid in: Vault's Economy service or the PlayerPoints API.
 * A plugin that is absent leaves its field null.
 */
public final class EconomyHooks {

    public final Yupay plugin;
    public String providerName;
    public Economy economy;
    public PlayerPointsAPI playerPoints;

    public EconomyHooks(Yupay plugin) {
        this.plugin = plugin;
    }

    public void hookVault() {
        // Without Vault loaded, economy stays null.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        // A Vault install with no registered Economy provider also leaves economy null.
        if (rsp != null) economy = rsp.getProvider();
    }

    public void hookPlayerPoints() {
        // PlayerPoints.getInstance is reached only when that plugin is loaded; otherwise
        // playerPoints stays null.
        if (Bukkit.getPluginManager().getPlugin("PlayerPoints") != null) playerPoints = PlayerPoints.getInstance().getAPI();
    }
}
