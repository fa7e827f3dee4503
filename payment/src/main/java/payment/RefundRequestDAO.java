/*
 * Updates and reads refund requests by numeric id. review is a conditional update: the WHERE
 * clause also requires PENDING, so only the first of several reviews of one request matches a row
 * and later ones change nothing. findRequest returns the request's order, amount, force flag and
 * requester as an ordered map, or null.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Refund-request persistence. Each method opens its own connection, logs SQL failures and returns
 * false or null instead of throwing.
 */
public class RefundRequestDAO {
    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public RefundRequestDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /** True only when a PENDING request took the new status, so a request is reviewed once. */
    public final boolean review(long id, String reviewer, String status) {
        String sql = "UPDATE " + database.refundRequestsTable + " SET status = ?, reviewer = ?, review_time = ? WHERE id = ? AND status = 'PENDING'";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, reviewer);
            ps.setLong(3, System.currentTimeMillis());
            ps.setLong(4, id);
            // The row count decides the result: reviewing id 7 twice gives true then false, and an
            // unknown id gives false.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[RefundRequest] " + e.getMessage()));
            // An SQL error also returns false, the same as an already-reviewed or missing request.
            return false;
        }
    }

    @Nullable
    public final Map<String, Object> findRequest(long id) {
        String sql = "SELECT order_id, requested_amount, force_refund, requester FROM " + database.refundRequestsTable + " WHERE id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read.
            if (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("order_id", rs.getString("order_id"));
                // JDBC getDouble yields 0 for an SQL NULL amount.
                row.put("requested_amount", rs.getDouble("requested_amount"));
                // Any nonzero integer counts as forced, and 0 maps to false.
                row.put("force_refund", rs.getInt("force_refund") != 0);
                row.put("requester", rs.getString("requester"));
                return row;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[RefundRequest] " + e.getMessage()));
        }
        // Reached both when no row exists and after an SQL error, so null does not tell them
        // apart.
        return null;
    }
}
