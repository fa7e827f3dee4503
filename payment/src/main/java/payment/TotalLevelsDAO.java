/*
 * Keeps one row per cumulative reward level that a player UUID has reached, together with the time
 * it was recorded. isTriggered asks whether any row exists for the pair, and markTriggered adds
 * one. Callers check isTriggered before calling markTriggered so that a level already recorded is
 * skipped.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Records which cumulative-total reward levels each player has already received. Each method
 * opens its own connection and logs SQL failures instead of throwing.
 */
public class TotalLevelsDAO {
    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public TotalLevelsDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    public final boolean isTriggered(String uuid, int level) {
        // COUNT(*) returns exactly one row even with no matches, so rs.next() is true on any
        // successful query.
        String sql = "SELECT COUNT(*) FROM " + database.totalLevelsTable + " WHERE player_uuid = ? AND total_level = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            ps.setInt(2, level);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // The test is more than zero, so duplicate rows for a level still read as
                // triggered.
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[TotalLevels] " + e.getMessage()));
        }
        // An SQL error lands here too, so a failed lookup reports the level as not yet triggered.
        return false;
    }

    public final void markTriggered(String uuid, int level) {
        String sql = "INSERT INTO " + database.totalLevelsTable + " (player_uuid, total_level, executed_time) VALUES (?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            ps.setInt(2, level);
            // executed_time is in epoch milliseconds.
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[TotalLevels] " + e.getMessage()));
        }
    }
}
