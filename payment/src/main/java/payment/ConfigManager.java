/*
 * Holds the path of config.yml in the plugin's data folder. load re-reads the Bukkit config, then
 * asks the core to reload its config wrapper. flatten walks a section into dotted keys.
 */
package payment;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Keeps the plugin's config.yml and the core's ConfigValues in step.
 */
public class ConfigManager {

    public final Yupay plugin;
    public final File configFile;

    public ConfigManager(Yupay plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    public final void load() {
        // Re-reads config.yml from disk before the core's wrapper is reloaded.
        plugin.reloadConfig();
        YuPayCore.getInstance().loadConfigWrapper();
    }

    /**
     * Writes every leaf value as "a.b.c" -> text; sections themselves are not written.
     */
    public final void flatten(ConfigurationSection section, String prefix, Map<String, String> out) {
        for (String key : section.getKeys(false)) {
            // Top-level keys get no leading dot. Key min-amount under prefix "pay" gives
            // "pay.min-amount".
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection) {
                flatten((ConfigurationSection) value, path, out);
            } else {
                // String.valueOf turns a null value into "null" and a list into its toString text.
                out.put(path, String.valueOf(value));
            }
        }
    }
}
