// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, main, version, commands (with aliases), softdepend, permissions (with default). */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<String> authors = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e.getMessage());
        }
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("name or main is not defined");
        }
        // Only spaces are changed; Bukkit also rejects names using characters other than letters,
        // digits, _ . and -.
        name = String.valueOf(map.get("name")).replace(' ', '_');
        // A missing version becomes the text "null"; Bukkit rejects the file instead.
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map) {
            ((Map<String, Object>) map.get("commands")).forEach((command, props) -> commands.put(command,
                    props instanceof Map ? (Map<String, Object>) props : new LinkedHashMap<>()));
        }
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        if (map.get("authors") instanceof List) {
            for (Object o : (List<?>) map.get("authors")) authors.add(String.valueOf(o));
        }
        if (map.get("softdepend") instanceof List) {
            for (Object o : (List<?>) map.get("softdepend")) softDepend.add(String.valueOf(o));
        }
        // An unknown default falls back to OP here, where Bukkit throws; the default-permission
        // key is ignored.
        if (map.get("permissions") instanceof Map) {
            ((Map<String, Object>) map.get("permissions")).forEach((perm, props) -> permissions.add(new Permission(perm,
                    props instanceof Map && ((Map<?, ?>) props).get("default") != null
                            ? PermissionDefault.getByName(String.valueOf(((Map<?, ?>) props).get("default"))) : null)));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
