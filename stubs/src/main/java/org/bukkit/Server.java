// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    List<World> getWorlds();

    MapView createMap(World world);

    MapView getMap(int id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ItemFactory getItemFactory();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    Logger getLogger();

    PluginCommand getPluginCommand(String name);
}
