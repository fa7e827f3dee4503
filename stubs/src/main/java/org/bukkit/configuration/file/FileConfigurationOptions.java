// STAND-IN: Bukkit API (org.bukkit.configuration.file), only the members the project and bStats call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    protected final FileConfiguration configuration;
    String header;

    protected FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults(value);
        return this;
    }

    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
