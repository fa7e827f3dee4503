// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
