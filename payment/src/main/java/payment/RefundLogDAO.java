/*
 * Writes one refund audit row per call, binding operator, order, both amounts, pay method, redeem
 * flag, code and economy amount, then stamping the server clock in epoch milliseconds. An SQL
 * failure is logged with a [RefundLog] tag and swallowed, so the caller cannot tell whether the
 * row was written.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Refund-log persistence. Opens its own connection and logs SQL failures instead of throwing.
 */
public class RefundLogDAO {
    private final Yupay plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    public RefundLogDAO(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
        // The message manager comes from the YuPayCore instance at construction, so the core must
        // exist before this DAO is built.
        this.messages = YuPayCore.getInstance().getMessageManager();
    }

    /** A null economyDeducted is stored as 0, the column default. */
    public final void insertRecord(String operator, String orderId, double refundAmount, double originalAmount, String payMethod, boolean isRedeem, String code, Double economyDeducted) {
        String sql = "INSERT INTO " + database.refundLogsTable + " (operator, order_id, refund_amount, original_amount, pay_method, is_redeem, code, economy_deducted, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, operator);
            ps.setString(2, orderId);
            ps.setDouble(3, refundAmount);
            ps.setDouble(4, originalAmount);
            ps.setString(5, payMethod);
            // Stored as 1 or 0, the same convention RefundRequestDAO reads back for force_refund
            // with getInt != 0.
            ps.setInt(6, isRedeem ? 1 : 0);
            ps.setString(7, code);
            ps.setDouble(8, economyDeducted != null ? economyDeducted : 0);
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(messages.getPlainMessage("log-db-query-failed", "error", "[RefundLog] " + e.getMessage()));
        }
    }
}
