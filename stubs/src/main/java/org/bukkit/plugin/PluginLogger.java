// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Names every record after its plugin and hands it to the server's logger. */
public class PluginLogger extends Logger {
    private final String pluginName;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        pluginName = context.getDescription().getName();
        setParent(context.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        // Renames the record; Bukkit prefixes its message instead.
        logRecord.setLoggerName(pluginName);
        super.log(logRecord);
    }
}
