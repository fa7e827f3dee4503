// STAND-IN: PlayerPoints API: an in-memory points store that prints every change with the new
// balance.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Points live only in this in-memory map and each change is printed to standard output, unlike the
 * PlayerPoints plugin, which keeps balances in its storage.
 */
public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) return false;
        print(playerId, "+" + amount, points.merge(playerId, amount, Integer::sum));
        return true;
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    public boolean set(UUID playerId, int amount) {
        if (amount < 0) return false;
        points.put(playerId, amount);
        print(playerId, "=" + amount, amount);
        return true;
    }

    private static void print(UUID playerId, String change, int balance) {
        OfflinePlayer player = Bukkit.getPlayer(playerId);
        System.out.println("[points] " + (player == null ? playerId : player.getName()) + " " + change + " -> " + balance);
    }
}
