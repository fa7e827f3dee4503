/*
 * Stores payment orders in the table named by DatabaseManager. createPayment inserts an order as
 * PENDING, and markCompleted moves it to SUCCESS. Lookups return an order's player, amount and
 * status, its refund state or its channel. Sums add up successful amounts for one player, either
 * by UUID over all time or by name over a recent window.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Payment-order persistence. Each method opens and closes its own connection, logs SQL failures
 * and returns a neutral value (null, false or 0) instead of throwing.
 */
public class PaymentRepository {
    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public PaymentRepository(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        // Taken from the core at construction and used only to word failure logs.
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /** Records a new PENDING order; false when the row could not be written. */
    public final boolean createPayment(UUID uuid, String name, double amount, String orderId, String payMethod) {
        // Only the table name is concatenated; each value is bound as a parameter. The timestamp
        // is the insert time in epoch milliseconds, which the sums compare against.
        String sql = "INSERT INTO " + database.paymentsTable + " (player_uuid, player_name, amount, order_id, status, timestamp, pay_method) VALUES (?, ?, ?, ?, 'PENDING', ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setDouble(3, amount);
            ps.setString(4, orderId);
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, payMethod);
            // executeUpdate returns the count of inserted rows, so a written row gives true.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logFailure(e);
            return false;
        }
    }

    /** True only when a PENDING order became SUCCESS, so a repeated notification changes nothing. */
    public final boolean markCompleted(String orderId) {
        // The status check sits in the WHERE clause, so a second call for the same order matches
        // no PENDING row and returns false.
        String sql = "UPDATE " + database.paymentsTable + " SET status = 'SUCCESS' WHERE order_id = ? AND status = 'PENDING'";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logFailure(e);
            return false;
        }
    }

    @Nullable
    public final Map<String, Object> getOrder(String orderId) {
        // Returns the same map as getPayment.
        return getPayment(orderId);
    }

    @Nullable
    public final Map<String, Object> getPayment(String orderId) {
        String sql = "SELECT player_uuid, player_name, amount, status FROM " + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            // The ResultSet is not a try resource; JDBC closes it when the statement closes.
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("uuid", rs.getString("player_uuid"));
                row.put("name", rs.getString("player_name"));
                // A SQL NULL amount reads as 0.0.
                row.put("amount", rs.getDouble("amount"));
                row.put("status", rs.getString("status"));
                // Keys are uuid, name, amount and status. uuid holds the text form written by
                // createPayment.
                return row;
            }
        } catch (SQLException e) {
            logFailure(e);
        }
        // null covers both a missing order and a failed query.
        return null;
    }

    /** Sum of the player's SUCCESS orders of all time. */
    public final double getTotalAmount(String uuid) {
        // The bound of 0 admits every row with a non-negative timestamp, which lets this call
        // share sum's two-parameter form.
        return sum("SELECT SUM(amount) FROM " + database.paymentsTable + " WHERE status = 'SUCCESS' AND player_uuid = ? AND timestamp >= ?", uuid, 0L);
    }

    /** Sum of the player's SUCCESS orders created within the last millis milliseconds. */
    public final double getRecentAmount(String name, long millis) {
        // Matches by player name, not UUID. With millis 86400000 and a current time of
        // 1,000,000,000,000 it counts orders with timestamp of at least 999,913,600,000.
        return sum("SELECT SUM(amount) FROM " + database.paymentsTable + " WHERE status = 'SUCCESS' AND player_name = ? AND timestamp >= ?", name, System.currentTimeMillis() - millis);
    }

    @Nullable
    public final Map<String, Object> getRefundInfo(String orderId) {
        String sql = "SELECT refund_status, refund_amount FROM " + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("refund_status", rs.getString("refund_status"));
                // A NULL refund_amount reads as 0.0, while a NULL refund_status stays null in the
                // map.
                row.put("refund_amount", rs.getDouble("refund_amount"));
                return row;
            }
        } catch (SQLException e) {
            logFailure(e);
        }
        return null;
    }

    /**
     * The stored refund amount is replaced by total, not added to it. Failures are only logged.
     */
    public final void updateRefund(String orderId, String status, double total, long time) {
        String sql = "UPDATE " + database.paymentsTable + " SET refund_status = ?, refund_amount = ?, refund_time = ? WHERE order_id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setDouble(2, total);
            ps.setLong(3, time);
            ps.setString(4, orderId);
            ps.executeUpdate();
        } catch (SQLException e) {
            logFailure(e);
        }
    }

    /** The channel that created the order, or "unknown" when none is recorded. */
    public final String getPayMethod(String orderId) {
        String sql = "SELECT pay_method FROM " + database.paymentsTable + " WHERE order_id = ?";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orderId);
            ResultSet rs = ps.executeQuery();
            // A row whose pay_method is NULL gets "unknown", as a missing row does.
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        } catch (SQLException e) {
            logFailure(e);
        }
        return "unknown";
    }

    /**
     * Both callers bind the player as parameter 1 and the lower timestamp bound as parameter 2.
     */
    private double sum(String sql, String player, long since) {
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, player);
            ps.setLong(2, since);
            ResultSet rs = ps.executeQuery();
            // SUM over no rows is SQL NULL, which getDouble reads as 0.
            if (rs.next()) {
                return rs.getDouble(1);
            }
        } catch (SQLException e) {
            logFailure(e);
        }
        return 0;
    }

    private void logFailure(SQLException e) {
        // "[Payment]" is prepended to the driver's message before it fills the {error}
        // placeholder.
        plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[Payment] " + e.getMessage()));
    }
}
