/*
 * Keeps a table of banned player UUIDs: ban and unban write to it on a Bukkit async task, while
 * isBanned and getBanReason query it on the calling thread. Each method opens its own connection
 * from DatabaseManager and reads the table name from it at call time. SQL errors are logged using
 * MessageManager text and turn into a default result. Because writes are queued, a check made
 * right after ban or unban may still see the old state.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * UUID封禁管理器。
 */
public class BanManager {

    private final Yupay plugin;
    private final YuPayCore core;
    private final DatabaseManager database;
    private final MessageManager messages;

    /**
     * The core singleton must already exist, since its message manager is fetched here once and
     * reused.
     */
    public BanManager(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.database = database;
        this.messages = core.getMessageManager();
    }

    public final boolean isBanned(String uniqueId) {
        // A row whose UUID is the literal '*' counts as a ban for every player, so one such row
        // makes this true for any argument.
        String sql = "SELECT COUNT(*) FROM " + database.bannedPlayersTable + " WHERE player_uuid = ? OR player_uuid = '*'";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uniqueId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", e.getMessage()));
        }
        // Reached when no count row comes back or the query fails, so a database error reads as
        // not banned.
        return false;
    }

    public final void ban(String uniqueId, String reason) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "INSERT OR IGNORE INTO " + database.bannedPlayersTable + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";

            // MySQL when the config names mysql; otherwise the SQLite "INSERT OR IGNORE" form is kept.
            boolean isMySQL = "mysql".equalsIgnoreCase(plugin.getConfig().getString("database.type"));

            if (isMySQL) {
                // MySQL lacks the "OR IGNORE" form; both variants skip a row the table rejects as
                // a duplicate, so a repeat ban on a keyed UUID keeps its first time and reason.
                sql = "INSERT IGNORE INTO " + database.bannedPlayersTable + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)";
            }

            try (Connection conn = database.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setString(1, uniqueId);
                // Ban time is stored as epoch milliseconds.
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, reason);
                ps.executeUpdate();
                // Logged even when the insert was ignored, because the update count is not
                // checked.
                plugin.getLogger().info(messages.getPlainMessage("log-ban-success", "uuid", uniqueId, "reason", reason));

            } catch (SQLException e) {
                plugin.getLogger().severe(messages.getPlainMessage("log-ban-failed", "error", e.getMessage()));
            }
        });
    }

    public final void unban(String uniqueId) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "DELETE FROM " + database.bannedPlayersTable + " WHERE player_uuid = ?";
            try (Connection conn = database.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uniqueId);
                int rowsAffected = ps.executeUpdate();
                // Only an actual deletion is logged; unbanning a UUID with no row stays silent,
                // and the '*' row goes only when "*" is passed.
                if (rowsAffected > 0) {
                    plugin.getLogger().info(messages.getPlainMessage("log-unban-success", "uuid", uniqueId));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe(messages.getPlainMessage("log-unban-failed", "error", e.getMessage()));
            }
        });
    }

    public final String getBanReason(String uniqueId) {
        // Matches the exact UUID only, so a player banned solely by the '*' row gets null here.
        String sql = "SELECT reason FROM " + database.bannedPlayersTable + " WHERE player_uuid = ?";
        try (Connection conn = database.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uniqueId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("reason");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-get-ban-reason-failed", "error", e.getMessage()));
        }
        // null covers both no exact row and a failed query.
        return null;
    }
}
