// STAND-IN: Bukkit API (org.bukkit.configuration.file): YAML files through snakeyaml, nested maps
// as sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        dump.setWidth(4096);
        return new Yaml(dump);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        String body = values.isEmpty() ? "" : yaml().dump(values);
        if (options.header == null) return body;
        StringBuilder out = new StringBuilder();
        for (String line : options.header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return out.append('\n').append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        // Unlike Bukkit, the file's leading comment block is not read back into the header, so a
        // later save drops it.
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : new ArrayList<>(((Map<?, ?>) loaded).entrySet())) set(String.valueOf(e.getKey()), e.getValue());
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
        reader.close();
        loadFromString(text.toString());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
