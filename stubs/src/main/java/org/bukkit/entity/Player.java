// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.map.MapView;

public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();

    void sendMap(MapView map);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    @Override
    Spigot spigot();

    class Spigot extends org.bukkit.command.CommandSender.Spigot {
    }
}
