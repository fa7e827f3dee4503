package payment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads YAML files and turns configuration sections into plain maps.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /**
     * Bukkit's loader logs read or parse errors and returns an empty configuration instead of
     * throwing, so a missing file reads as no keys.
     */
    public static FileConfiguration loadFile(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Nested sections become nested maps, so ConfigValues can walk dotted paths through them.
     */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        // LinkedHashMap keeps the key order of the file.
        Map<String, Object> map = new LinkedHashMap<>();
        // Only direct children are listed here; the recursion below covers the deeper levels.
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }
        return map;
    }
}
