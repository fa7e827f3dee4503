package payment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.draridex.yupay.Yupay;

/**
 * Brings the YAML files in the data folder up to date with the copies bundled in the plugin jar.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * A missing file is copied out of the jar. A file whose version is lower than the bundled one
     * gets the bundled keys it lacks and the bundled version; values the admin set are kept.
     * When a message manager is given it is reloaded before it reports the update, so the new
     * texts are already there.
     */
    public static void updateConfig(Yupay plugin, File file, String resource, String versionKey, MessageManager messages) {
        // A freshly copied file already matches the bundle, so no merge or message follows.
        if (!file.exists()) {
            plugin.saveResource(resource, false);
            return;
        }
        InputStream in = plugin.getResource(resource);
        // With no bundled copy there is nothing to compare against, so the file stays as it is.
        if (in == null) return;
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        FileConfiguration current = ConfigLoader.loadFile(file);
        // Versions compare as doubles, with 0 for a missing key. Current 1.2 against bundled 1.3
        // updates; equal or higher returns here.
        if (current.getDouble(versionKey, 0) >= bundled.getDouble(versionKey, 0)) return;
        // getKeys(true) lists every depth. Sections are skipped because setting a leaf creates its
        // parents, and values already present are never overwritten.
        for (String key : bundled.getKeys(true)) {
            if (!bundled.isConfigurationSection(key) && !current.contains(key)) current.set(key, bundled.get(key));
        }
        current.set(versionKey, bundled.get(versionKey));
        // When the save fails, messages are not reloaded and no update is logged.
        if (!save(plugin, current, file)) return;
        if (messages != null) {
            messages.reloadConfigs();
            plugin.getLogger().info(messages.getPlainMessage("config-updated", "file", file.getName(), "version", bundled.getString(versionKey)));
        }
    }

    public static boolean setConfigValueInFile(Yupay plugin, File file, String path, Object value) {
        FileConfiguration config = ConfigLoader.loadFile(file);
        config.set(path, value);
        // Only the file changes; a configuration already loaded in memory keeps the old value
        // until it is reloaded.
        return save(plugin, config, file);
    }

    private static boolean save(Yupay plugin, FileConfiguration config, File file) {
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, file.getPath(), e);
            return false;
        }
    }
}
