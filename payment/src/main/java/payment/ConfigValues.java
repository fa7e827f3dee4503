package payment;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A snapshot of config.yml as nested maps, read through dotted paths such as "pay.min-amount".
 */
public class ConfigValues {

    /**
     * The map passed in is held directly, so later changes to it show through every getter.
     */
    public final Map<String, Object> values;

    public ConfigValues(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Returns null when a part of the path is missing or is not a section.
     */
    private Object find(String path) {
        Object current = values;
        // Splits on a literal dot. "pay.min-amount" looks up "pay" and then "min-amount", so a key
        // that itself contains a dot can never be reached.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    public final String getString(String path, String def) {
        Object value = find(path);
        // A path that ends on a section gives the default rather than the map's text.
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    /** 0 when absent, as Bukkit's getInt(path). */
    public final int getInt(String path) {
        Object value = find(path);
        // intValue() truncates, so 2.9 reads as 2; a number stored as text reads as 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public final double getDouble(String path, double def) {
        Object value = find(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public final boolean getBoolean(String path, boolean def) {
        Object value = find(path);
        // Only real booleans count; the text "true" falls back to the default.
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Nested maps become nested sections of the target.
     */
    @SuppressWarnings("unchecked")
    public final void copyToSection(ConfigurationSection section, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map) {
                // createSection replaces any value that is already at that key.
                copyToSection(section.createSection(entry.getKey()), (Map<String, Object>) entry.getValue());
            } else {
                section.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
