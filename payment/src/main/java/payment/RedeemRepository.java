/*
 * Stores and queries redeem codes and their redemption log in two tables named by DatabaseManager.
 * Each method opens its own connection in try-with-resources and catches SQLException. On failure
 * it logs a severe message and returns a fallback: null, false, 0 or an empty list, so callers
 * cannot tell an error from "nothing found". Rows come back as LinkedHashMaps keyed by column
 * name, with boxed types that later methods cast back. A code starts ACTIVE and becomes DISABLED,
 * EXPIRED or DEPLETED. EXPIRED and DEPLETED are only written when validateCode or incrementUsed
 * notices the condition.
 */
package payment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public class RedeemRepository {
    private final Yupay plugin;
    private final YuPayCore core;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final boolean mysql;

    public RedeemRepository(Yupay plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.database = database;
        this.messages = core.getMessageManager();
        String dbType = plugin.getConfig().getString("database.type", "sqlite");
        this.mysql = "mysql".equalsIgnoreCase(dbType);
    }

    /**
     * Returns the code on success, the string "DUPLICATE" on a unique-key clash, and null on any
     * other error, so callers must check all three. New rows start with used_count 0 and status
     * ACTIVE.
     */
    public final String insertCode(String code, double amount, String economyType, double economyAmount, int maxUses, long expireTime, String commands, String remark, String createdBy) {
        String sql = "INSERT INTO " + this.database.redeemCodesTable + " (code, amount, economy_type, economy_amount, max_uses, used_count, expire_time, commands, remark, created_by, created_time, status) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, 'ACTIVE')";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            ps.setDouble(2, amount);
            ps.setString(3, economyType);
            ps.setDouble(4, economyAmount);
            ps.setInt(5, maxUses);
            ps.setLong(6, expireTime);
            ps.setString(7, commands);
            ps.setString(8, remark);
            ps.setString(9, createdBy);
            // created_time is in epoch milliseconds, the same unit validateCode compares
            // expire_time against.
            ps.setLong(10, System.currentTimeMillis());
            ps.executeUpdate();
            return code;
        } catch (SQLException e) {
            // Duplicates are recognised only by the driver's message text containing UNIQUE or
            // Duplicate.
            if (e.getMessage() != null && (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate"))) {
                return "DUPLICATE";
            }
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 创建卡密失败: " + e.getMessage()));
            return null;
        }
    }

    /**
     * Returns null both when no row matches and when the query fails.
     */
    @Nullable
    public final Map<String, Object> findCode(String code) {
        String sql = "SELECT * FROM " + this.database.redeemCodesTable + " WHERE code = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return readCodeRow(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 查询卡密失败: " + e.getMessage()));
        }
        return null;
    }

    /**
     * True whenever a row with this code exists, even if it was already disabled; false for an
     * unknown code or an error.
     */
    public final boolean disableCode(String code) {
        String sql = "UPDATE " + this.database.redeemCodesTable + " SET status = 'DISABLED' WHERE code = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 禁用卡密失败: " + e.getMessage()));
            return false;
        }
    }

    public final boolean updateCode(String code, String field, Object value) {
        // The field name is concatenated into the SQL because column names cannot be bound as
        // parameters. This whitelist is the only thing limiting which columns can be written, and
        // code, used_count and the created columns are not in it.
        HashSet<String> allowedFields = new HashSet<>(Arrays.asList("amount", "economy_type", "economy_amount", "max_uses", "expire_time", "commands", "remark", "status"));
        if (!allowedFields.contains(field)) {
            return false;
        }
        String sql = "UPDATE " + this.database.redeemCodesTable + " SET " + field + " = ? WHERE code = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // Binds by runtime type, and any other type is sent as its string form, e.g. a Boolean
            // true becomes "true".
            if (value instanceof String) {
                ps.setString(1, (String)value);
            } else if (value instanceof Integer) {
                ps.setInt(1, (Integer)value);
            } else if (value instanceof Long) {
                ps.setLong(1, (Long)value);
            } else if (value instanceof Double) {
                ps.setDouble(1, (Double)value);
            } else {
                ps.setString(1, String.valueOf(value));
            }
            ps.setString(2, code);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 更新卡密失败: " + e.getMessage()));
            return false;
        }
    }

    /**
     * The page size is fixed at 10, newest first. The offset counts rows, not pages, so the third
     * page needs offset 20.
     */
    public final List<Map<String, Object>> listCodes(int offset) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        int limit = 10;
        String sql = "SELECT * FROM " + this.database.redeemCodesTable + " ORDER BY created_time DESC LIMIT ? OFFSET ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(readCodeRow(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 查询卡密列表失败: " + e.getMessage()));
        }
        return result;
    }

    /**
     * Returns 0 when the table is empty and also when the query fails.
     */
    public final int countCodes() {
        String sql = "SELECT COUNT(*) FROM " + this.database.redeemCodesTable;
        try (Connection conn = this.database.getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 统计卡密失败: " + e.getMessage()));
        }
        return 0;
    }

    /**
     * Counts the stored status only, so a code past its expiry still counts until validateCode
     * marks it EXPIRED.
     */
    public final int countActiveCodes() {
        String sql = "SELECT COUNT(*) FROM " + this.database.redeemCodesTable + " WHERE status = 'ACTIVE'";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 统计活跃卡密失败: " + e.getMessage()));
        }
        return 0;
    }

    /**
     * Returns null when the code can be redeemed, otherwise a message key. Checks run in order:
     * existence, stored status, then expiry, then use count. It does not check whether this player
     * already redeemed; hasRedeemed does that.
     */
    @Nullable
    public final String validateCode(String code) {
        Map<String, Object> data = this.findCode(code);
        if (data == null) {
            return "redeem-code-lookup-not-found";
        }
        String status = (String)data.get("status");
        if ("DISABLED".equals(status)) {
            return "redeem-code-disabled";
        }
        if ("DEPLETED".equals(status)) {
            return "redeem-code-depleted";
        }
        if ("EXPIRED".equals(status)) {
            return "redeem-code-expired";
        }
        // These unboxing casts depend on readCodeRow storing Long and Integer values. An
        // expire_time of 0 or below means the code never expires.
        long expireTime = (Long)data.get("expire_time");
        if (expireTime > 0L && System.currentTimeMillis() > expireTime) {
            this.updateCode(code, "status", "EXPIRED");
            return "redeem-code-expired";
        }
        // A max_uses of 0 or below means unlimited. For example, max_uses 5 with used_count 5
        // writes DEPLETED and returns the depleted key.
        int maxUses = (Integer)data.get("max_uses");
        int usedCount = (Integer)data.get("used_count");
        if (maxUses > 0 && usedCount >= maxUses) {
            this.updateCode(code, "status", "DEPLETED");
            return "redeem-code-depleted";
        }
        return null;
    }

    /**
     * Counts log rows for this code and player. It returns false when none exist and also when the
     * query fails.
     */
    public final boolean hasRedeemed(String code, String playerUuid) {
        String sql = "SELECT COUNT(*) FROM " + this.database.redeemLogsTable + " WHERE code = ? AND player_uuid = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            ps.setString(2, playerUuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 检查玩家核销记录失败: " + e.getMessage()));
        }
        return false;
    }

    /**
     * Increments first, then re-reads the row through findCode on a separate connection to decide
     * depletion. For example, with max_uses 3 the third call leaves used_count 3 and marks the
     * code DEPLETED.
     */
    public final boolean incrementUsed(String code) {
        String sql = "UPDATE " + this.database.redeemCodesTable + " SET used_count = used_count + 1 WHERE code = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            int updated = ps.executeUpdate();
            Map<String, Object> data = this.findCode(code);
            if (data != null) {
                int maxUses = (Integer)data.get("max_uses");
                int usedCount = (Integer)data.get("used_count");
                if (maxUses > 0 && usedCount >= maxUses) {
                    this.updateCode(code, "status", "DEPLETED");
                }
            }
            // The result reflects only whether the increment matched a row, not the depletion
            // update.
            return updated > 0;
        } catch (SQLException e) {
            this.plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 更新核销次数失败: " + e.getMessage()));
            return false;
        }
    }

    /**
     * Returns nothing and only logs failures, so a caller cannot tell whether the log row was
     * written.
     */
    public final void insertLog(String code, String playerUuid, String playerName, double amountPaid, String economyType, double economyAmount, String commands, String payOrderId) {
        String sql = "INSERT INTO " + this.database.redeemLogsTable + " (code, player_uuid, player_name, amount_paid, economy_type, economy_amount, commands, order_id, redeem_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            ps.setString(2, playerUuid);
            ps.setString(3, playerName);
            ps.setDouble(4, amountPaid);
            ps.setString(5, economyType);
            ps.setDouble(6, economyAmount);
            ps.setString(7, commands);
            ps.setString(8, payOrderId);
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 写入核销日志失败: " + e.getMessage()));
        }
    }

    public final List<Map<String, Object>> findLogs(String codeOrNull, int offset) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        int limit = 10;
        // A null or empty code selects logs for all codes; any other value filters by exact code.
        String sql = codeOrNull != null && !codeOrNull.isEmpty() ? "SELECT * FROM " + this.database.redeemLogsTable + " WHERE code = ? ORDER BY redeem_time DESC LIMIT ? OFFSET ?" : "SELECT * FROM " + this.database.redeemLogsTable + " ORDER BY redeem_time DESC LIMIT ? OFFSET ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The parameter index moves because the optional WHERE shifts LIMIT and OFFSET. With a
            // code they bind at 1, 2 and 3; without one, limit and offset bind at 1 and 2.
            int idx = 1;
            if (codeOrNull != null && !codeOrNull.isEmpty()) {
                ps.setString(idx++, codeOrNull);
            }
            ps.setInt(idx++, limit);
            ps.setInt(idx, offset);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                LinkedHashMap<String, Object> log = new LinkedHashMap<>();
                log.put("id", rs.getInt("id"));
                log.put("code", rs.getString("code"));
                log.put("player_uuid", rs.getString("player_uuid"));
                log.put("player_name", rs.getString("player_name"));
                log.put("amount_paid", rs.getDouble("amount_paid"));
                log.put("economy_type", rs.getString("economy_type"));
                log.put("economy_amount", rs.getDouble("economy_amount"));
                log.put("commands", rs.getString("commands"));
                log.put("order_id", rs.getString("order_id"));
                log.put("redeem_time", rs.getLong("redeem_time"));
                result.add(log);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 查询核销日志失败: " + e.getMessage()));
        }
        return result;
    }

    public final int countLogs(String codeOrNull) {
        // Uses the same null-or-empty rule as findLogs, so the two stay consistent for paging.
        String sql = codeOrNull != null && !codeOrNull.isEmpty() ? "SELECT COUNT(*) FROM " + this.database.redeemLogsTable + " WHERE code = ?" : "SELECT COUNT(*) FROM " + this.database.redeemLogsTable;
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (codeOrNull != null && !codeOrNull.isEmpty()) {
                ps.setString(1, codeOrNull);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 统计核销日志失败: " + e.getMessage()));
        }
        return 0;
    }

    /**
     * The boxed types chosen here (Integer for counts and id, Long for times, Double for amounts)
     * are what validateCode and incrementUsed cast back. Changing a getter here breaks those casts
     * at runtime.
     */
    private static Map<String, Object> readCodeRow(ResultSet rs) throws SQLException {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("id", rs.getInt("id"));
        row.put("code", rs.getString("code"));
        row.put("amount", rs.getDouble("amount"));
        row.put("economy_type", rs.getString("economy_type"));
        row.put("economy_amount", rs.getDouble("economy_amount"));
        row.put("max_uses", rs.getInt("max_uses"));
        row.put("used_count", rs.getInt("used_count"));
        row.put("expire_time", rs.getLong("expire_time"));
        row.put("commands", rs.getString("commands"));
        row.put("remark", rs.getString("remark"));
        row.put("created_by", rs.getString("created_by"));
        row.put("created_time", rs.getLong("created_time"));
        row.put("status", rs.getString("status"));
        return row;
    }

    @Nullable
    public final Map<String, Object> findLogById(long logId) {
        String sql = "SELECT * FROM " + this.database.redeemLogsTable + " WHERE id = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, logId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                // The id is stored as Long here but as Integer in findLogs, so code comparing ids
                // from the two methods must allow for the type difference.
                row.put("id", rs.getLong("id"));
                row.put("code", rs.getString("code"));
                row.put("player_uuid", rs.getString("player_uuid"));
                row.put("player_name", rs.getString("player_name"));
                row.put("amount_paid", rs.getDouble("amount_paid"));
                row.put("economy_type", rs.getString("economy_type"));
                row.put("economy_amount", rs.getDouble("economy_amount"));
                row.put("commands", rs.getString("commands"));
                row.put("order_id", rs.getString("order_id"));
                row.put("redeem_time", rs.getLong("redeem_time"));
                return row;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 查询核销日志失败: " + e.getMessage()));
        }
        return null;
    }

    /**
     * Undoes one use by adding -1. The clamp runs on the same connection right after it. For
     * example, used_count 0 becomes -1, is reset to 0, and the method still returns true because
     * the first update matched a row.
     */
    public final boolean releaseCode(String code) {
        String sql = "UPDATE " + this.database.redeemCodesTable + " SET used_count = used_count + ? WHERE code = ?";
        try (Connection conn = this.database.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, -1);
            ps.setString(2, code);
            int updated = ps.executeUpdate();
            // Clamp the counter so it never goes below zero
            String fixSql = "UPDATE " + this.database.redeemCodesTable + " SET used_count = 0 WHERE code = ? AND used_count < 0";
            try (PreparedStatement psFix = conn.prepareStatement(fixSql)) {
                psFix.setString(1, code);
                psFix.executeUpdate();
            }
            // The status column is not changed here.
            return updated > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe(this.messages.getPlainMessage("log-db-query-failed", "error", "[RedeemCode] 更新核销次数失败: " + e.getMessage()));
            return false;
        }
    }
}
