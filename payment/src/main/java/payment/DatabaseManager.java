/*
 * Opens database connections for the plugin, on MySQL or SQLite, and brings the plugin's tables,
 * columns and indexes into shape at startup. The constructor only reads the type and the table
 * names from config. initialize then either builds a HikariCP pool or tests a direct connection,
 * and afterwards runs all table work through getConnection. getConnection hands out pooled
 * connections once dataSource is set, and otherwise opens a new DriverManager connection on each
 * call through openConnection. Both the pooled and the direct MySQL paths build their URL through
 * buildMysqlUrl, and both SQLite paths point at the same data.db file in the plugin's data folder.
 */
package payment;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public class DatabaseManager {
    
    public final Yupay plugin;
    private final YuPayCore core;
    public final MessageManager messages;
    /**
     * Compared case-insensitively everywhere. openConnection, the AUTO_INCREMENT choice and the
     * index branches treat any value other than "mysql" as SQLite. The pooled path in initialize
     * instead throws for anything other than "mysql" or "sqlite".
     */
    private final String databaseType;
    public HikariDataSource dataSource;
    
    /**
     * Each name is the prefix followed by the configured or default name. These names are spliced
     * into SQL text and into index names as they are, so each must be usable as a bare identifier.
     */
    String paymentsTable;
    String totalLevelsTable;
    String bannedPlayersTable;
    String playerLangTable;
    String redeemCodesTable;
    String redeemLogsTable;
    String refundLogsTable;
    String refundRequestsTable;
    private String tablePrefix;
    
    public DatabaseManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
        // Defaults to "sqlite" when the key is absent.
        this.databaseType = plugin.getConfig().getString("database.type", "sqlite");
        
        this.tablePrefix = plugin.getConfig().getString("database.table-names.prefix", "");
        // Without this guard, string concatenation would put the text "null" in front of every
        // table name.
        if (this.tablePrefix == null) {
            this.tablePrefix = "";
        }
        // With prefix "srv1_" and no payments override, this yields "srv1_yu_payments". With the
        // default empty prefix it is just "yu_payments".
        this.paymentsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.payments", "yu_payments");
        this.totalLevelsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.total-levels", "yu_total_levels");
        this.bannedPlayersTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.banned-players", "yu_banned_players");
        this.playerLangTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.player-lang", "yu_player_lang");
        this.redeemCodesTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.redeem-codes", "yu_redeem_codes");
        this.redeemLogsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.redeem-logs", "yu_redeem_logs");
        this.refundLogsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.refund-logs", "yu_refund_logs");
        this.refundRequestsTable = this.tablePrefix + plugin.getConfig().getString("database.table-names.refund-requests", "yu_refund_requests");
        // The message manager receives the message key followed by name/value pairs, one pair for
        // each resolved table name listed here.
        plugin.getLogger().info(messages.getPlainMessage("log-db-table-names",
            "payments", paymentsTable, "totalLevels", totalLevelsTable, "banned", bannedPlayersTable,
            "redeemCodes", redeemCodesTable, "redeemLogs", redeemLogsTable, "refundLogs", refundLogsTable,
            "refundRequests", refundRequestsTable));
    }
    

    /**
     * Runs the connectivity test before any table work, so a bad configuration fails here with
     * SQLException. It also throws if a CREATE TABLE fails. Column and index failures are only
     * logged, so a successful return does not mean every column and index exists.
     */
    public final void initialize() throws SQLException {

        // Pooling is off unless the config turns it on. In that case every getConnection call
        // opens a new physical connection.
        boolean poolEnabled = plugin.getConfig().getBoolean("database.connection-pool.enabled", false);
        
        if (poolEnabled) {
            HikariConfig hikariConfig = new HikariConfig();

            if (databaseType.equalsIgnoreCase("mysql")) {
                hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
                // Username and password are read without defaults, so an absent key gives null
                // credentials to the pool.
                String jdbcUrl = buildMysqlUrl();
                String username = plugin.getConfig().getString("database.mysql.username");
                String password = plugin.getConfig().getString("database.mysql.password");
                hikariConfig.setJdbcUrl(jdbcUrl);
                hikariConfig.setUsername(username);
                hikariConfig.setPassword(password);
            } else if (databaseType.equalsIgnoreCase("sqlite")) {
                hikariConfig.setDriverClassName("org.sqlite.JDBC");
                File dataFolder = plugin.getDataFolder();
                // The data folder is created before the URL is used, so that the SQLite file can
                // be created inside it on first start.
                if (!dataFolder.exists()) {
                    dataFolder.mkdirs();
                }
                // Same file as openConnection uses, so switching pooling on or off keeps the same
                // data.
                File dbFile = new File(dataFolder, "data.db");
                hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                // SQLite connections take no credentials.
                hikariConfig.setUsername(null);
                hikariConfig.setPassword(null);
                hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
                hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
                hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            } else {
                throw new SQLException(messages.getPlainMessage("db-type-not-supported", "type", databaseType));
            }

            // Defaults allow up to 10 connections and keep 5 idle. The three timeouts are in
            // milliseconds: 30000 is 30 seconds to wait for a connection, 600000 is 10 minutes
            // idle, and 1800000 is 30 minutes of maximum lifetime.
            hikariConfig.setMaximumPoolSize(plugin.getConfig().getInt("database.connection-pool.max-pool-size", 10));
            hikariConfig.setMinimumIdle(plugin.getConfig().getInt("database.connection-pool.min-idle", 5));
            hikariConfig.setConnectionTimeout(plugin.getConfig().getLong("database.connection-pool.connection-timeout", 30000L));
            hikariConfig.setIdleTimeout(plugin.getConfig().getLong("database.connection-pool.idle-timeout", 600000L));
            hikariConfig.setMaxLifetime(plugin.getConfig().getLong("database.connection-pool.max-lifetime", 1800000L));

            hikariConfig.setConnectionTestQuery("SELECT 1");
            // A connection held out of the pool for longer than 60000 ms, one minute, is reported
            // by HikariCP as a possible leak.
            hikariConfig.setLeakDetectionThreshold(60000L);
            
            // The test connection is taken right after the pool is built, so an unreachable server
            // surfaces from initialize rather than from the first real query. try-with-resources
            // returns it to the pool.
            this.dataSource = new HikariDataSource(hikariConfig);
            try (Connection testConn = dataSource.getConnection();
                 Statement testStmt = testConn.createStatement()) {
                testStmt.execute("SELECT 1");
            }

            plugin.getLogger().info(messages.getPlainMessage("log-db-pool-init-success", "type", databaseType.toUpperCase()));
        } else {
            // Direct mode: this connection is opened only for the test and closed at once.
            // dataSource stays null, so later work goes through openConnection.
            try (Connection testConn = openConnection();
                 Statement testStmt = testConn.createStatement()) {
                testStmt.execute("SELECT 1");
            }
            plugin.getLogger().info(messages.getPlainMessage("log-db-direct-test-success", "type", databaseType.toUpperCase()));
        }
        
        // MySQL spells the keyword AUTO_INCREMENT and SQLite AUTOINCREMENT. With MySQL the id
        // column reads "id INTEGER PRIMARY KEY AUTO_INCREMENT".
        String autoIncrement = databaseType.equalsIgnoreCase("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // The CREATE lists only the base columns. refund_status, refund_amount, refund_time
            // and pay_method exist only in the column map below, so a freshly created payments
            // table also gets them through ALTER TABLE.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + paymentsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "amount DOUBLE NOT NULL," +
                    "order_id VARCHAR(64) NOT NULL," +
                    "status VARCHAR(20) NOT NULL," +
                    "timestamp BIGINT NOT NULL)");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS " + totalLevelsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "total_level INTEGER NOT NULL," +
                    "executed_time BIGINT NOT NULL)");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS " + bannedPlayersTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "player_uuid VARCHAR(36) NOT NULL UNIQUE," +
                    "banned_time BIGINT NOT NULL," +
                    "reason VARCHAR(255))");

            // player_uuid is the primary key, so each player has at most one language row.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + playerLangTable + " (" +
                    "player_uuid VARCHAR(36) PRIMARY KEY," +
                    "lang VARCHAR(10) NOT NULL DEFAULT 'zh_cn')");

            // code is UNIQUE, so inserting a second row with the same code fails. expire_time
            // defaults to -1 and status to 'ACTIVE'.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + redeemCodesTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "code VARCHAR(64) NOT NULL UNIQUE," +
                    "amount DOUBLE DEFAULT 0," +
                    "economy_type VARCHAR(20) DEFAULT 'none'," +
                    "economy_amount DOUBLE DEFAULT 0," +
                    "max_uses INT DEFAULT 1," +
                    "used_count INT DEFAULT 0," +
                    "expire_time BIGINT DEFAULT -1," +
                    "commands TEXT," +
                    "remark VARCHAR(255)," +
                    "created_by VARCHAR(36)," +
                    "created_time BIGINT NOT NULL," +
                    "status VARCHAR(20) DEFAULT 'ACTIVE')");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS " + redeemLogsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "code VARCHAR(64) NOT NULL," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "amount_paid DOUBLE DEFAULT 0," +
                    "economy_type VARCHAR(20)," +
                    "economy_amount DOUBLE DEFAULT 0," +
                    "commands TEXT," +
                    "order_id VARCHAR(64)," +
                    "redeem_time BIGINT NOT NULL)");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS " + refundLogsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "operator VARCHAR(36) NOT NULL," +
                    "order_id VARCHAR(64) NOT NULL," +
                    "refund_amount DOUBLE NOT NULL," +
                    "original_amount DOUBLE NOT NULL," +
                    "pay_method VARCHAR(20)," +
                    "is_redeem TINYINT(1) DEFAULT 0," +
                    "code VARCHAR(64)," +
                    "economy_deducted DOUBLE DEFAULT 0," +
                    "reason TEXT," +
                    "timestamp BIGINT NOT NULL)");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS " + refundRequestsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "requester VARCHAR(36) NOT NULL," +
                    "order_id VARCHAR(64) NOT NULL," +
                    "requested_amount DOUBLE NOT NULL," +
                    "original_amount DOUBLE NOT NULL," +
                    "force_refund TINYINT(1) DEFAULT 0," +
                    "status VARCHAR(20) DEFAULT 'PENDING'," +
                    "reviewer VARCHAR(36)," +
                    "review_time BIGINT DEFAULT 0," +
                    "reason TEXT," +
                    "created_time BIGINT NOT NULL)");
            
            // Add columns missing from tables created by older versions
            Map<String, String> paymentsColumns = new LinkedHashMap<>();
            // Each map pairs a column name with its SQL definition, and LinkedHashMap keeps the
            // listed order for the ALTERs. Columns that the CREATE above already made are found as
            // present and left alone.
            paymentsColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
            paymentsColumns.put("player_name", "VARCHAR(16) NOT NULL");
            paymentsColumns.put("amount", "DOUBLE NOT NULL");
            paymentsColumns.put("order_id", "VARCHAR(64) NOT NULL");
            paymentsColumns.put("status", "VARCHAR(20) NOT NULL");
            paymentsColumns.put("timestamp", "BIGINT NOT NULL");
            // These four columns appear in no CREATE TABLE, so this map is the only place they are
            // defined.
            paymentsColumns.put("refund_status", "VARCHAR(20) DEFAULT 'NONE'");
            paymentsColumns.put("refund_amount", "DOUBLE DEFAULT 0");
            paymentsColumns.put("refund_time", "BIGINT DEFAULT 0");
            paymentsColumns.put("pay_method", "VARCHAR(20) DEFAULT 'unknown'");
            addMissingColumns(stmt, paymentsTable, paymentsColumns);
            
            Map<String, String> totalLevelsColumns = new LinkedHashMap<>();
            totalLevelsColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
            totalLevelsColumns.put("total_level", "INTEGER NOT NULL");
            totalLevelsColumns.put("executed_time", "BIGINT NOT NULL");
            addMissingColumns(stmt, totalLevelsTable, totalLevelsColumns);
            
            Map<String, String> bannedPlayersColumns = new LinkedHashMap<>();
            bannedPlayersColumns.put("player_uuid", "VARCHAR(36) NOT NULL UNIQUE");
            bannedPlayersColumns.put("banned_time", "BIGINT NOT NULL");
            bannedPlayersColumns.put("reason", "VARCHAR(255)");
            addMissingColumns(stmt, bannedPlayersTable, bannedPlayersColumns);
            
            // Only lang is listed, because player_uuid is the primary key from the CREATE and
            // always exists.
            Map<String, String> playerLangColumns = new LinkedHashMap<>();
            playerLangColumns.put("lang", "VARCHAR(10) NOT NULL DEFAULT 'zh_cn'");
            addMissingColumns(stmt, playerLangTable, playerLangColumns);
            
            Map<String, String> redeemCodesColumns = new LinkedHashMap<>();
            redeemCodesColumns.put("code", "VARCHAR(64) NOT NULL UNIQUE");
            redeemCodesColumns.put("amount", "DOUBLE DEFAULT 0");
            redeemCodesColumns.put("economy_type", "VARCHAR(20) DEFAULT 'none'");
            redeemCodesColumns.put("economy_amount", "DOUBLE DEFAULT 0");
            redeemCodesColumns.put("max_uses", "INT DEFAULT 1");
            redeemCodesColumns.put("used_count", "INT DEFAULT 0");
            redeemCodesColumns.put("expire_time", "BIGINT DEFAULT -1");
            redeemCodesColumns.put("commands", "TEXT");
            redeemCodesColumns.put("remark", "VARCHAR(255)");
            redeemCodesColumns.put("created_by", "VARCHAR(36)");
            redeemCodesColumns.put("created_time", "BIGINT NOT NULL");
            redeemCodesColumns.put("status", "VARCHAR(20) DEFAULT 'ACTIVE'");
            addMissingColumns(stmt, redeemCodesTable, redeemCodesColumns);
            
            Map<String, String> redeemLogsColumns = new LinkedHashMap<>();
            redeemLogsColumns.put("code", "VARCHAR(64) NOT NULL");
            redeemLogsColumns.put("player_uuid", "VARCHAR(36) NOT NULL");
            redeemLogsColumns.put("player_name", "VARCHAR(16) NOT NULL");
            redeemLogsColumns.put("amount_paid", "DOUBLE DEFAULT 0");
            redeemLogsColumns.put("economy_type", "VARCHAR(20)");
            redeemLogsColumns.put("economy_amount", "DOUBLE DEFAULT 0");
            redeemLogsColumns.put("commands", "TEXT");
            redeemLogsColumns.put("order_id", "VARCHAR(64)");
            redeemLogsColumns.put("redeem_time", "BIGINT NOT NULL");
            addMissingColumns(stmt, redeemLogsTable, redeemLogsColumns);
            
            Map<String, String> refundLogsColumns = new LinkedHashMap<>();
            refundLogsColumns.put("operator", "VARCHAR(36) NOT NULL");
            refundLogsColumns.put("order_id", "VARCHAR(64) NOT NULL");
            refundLogsColumns.put("refund_amount", "DOUBLE NOT NULL");
            refundLogsColumns.put("original_amount", "DOUBLE NOT NULL");
            refundLogsColumns.put("pay_method", "VARCHAR(20)");
            refundLogsColumns.put("is_redeem", "TINYINT(1) DEFAULT 0");
            refundLogsColumns.put("code", "VARCHAR(64)");
            refundLogsColumns.put("economy_deducted", "DOUBLE DEFAULT 0");
            refundLogsColumns.put("reason", "TEXT");
            refundLogsColumns.put("timestamp", "BIGINT NOT NULL");
            addMissingColumns(stmt, refundLogsTable, refundLogsColumns);
            
            Map<String, String> refundRequestsColumns = new LinkedHashMap<>();
            refundRequestsColumns.put("requester", "VARCHAR(36) NOT NULL");
            refundRequestsColumns.put("order_id", "VARCHAR(64) NOT NULL");
            refundRequestsColumns.put("requested_amount", "DOUBLE NOT NULL");
            refundRequestsColumns.put("original_amount", "DOUBLE NOT NULL");
            refundRequestsColumns.put("force_refund", "TINYINT(1) DEFAULT 0");
            refundRequestsColumns.put("status", "VARCHAR(20) DEFAULT 'PENDING'");
            refundRequestsColumns.put("reviewer", "VARCHAR(36)");
            refundRequestsColumns.put("review_time", "BIGINT DEFAULT 0");
            refundRequestsColumns.put("reason", "TEXT");
            refundRequestsColumns.put("created_time", "BIGINT NOT NULL");
            addMissingColumns(stmt, refundRequestsTable, refundRequestsColumns);
            
            // Payment, level, ban and language indexes
            try {
                if (!databaseType.equalsIgnoreCase("mysql")) {
                    // Index names are built as "idx_" plus the table name plus a suffix, for
                    // example "idx_yu_payments_order_id". A unique index cannot be built while
                    // existing rows share an order_id, and that failure ends this group.
                    stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + paymentsTable + "_order_id ON " + paymentsTable + " (order_id)");
                    // Allows each player_uuid to appear with a given total_level in only one row.
                    stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + totalLevelsTable + "_unique ON " + totalLevelsTable + " (player_uuid, total_level)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + bannedPlayersTable + "_player_uuid ON " + bannedPlayersTable + " (player_uuid)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + playerLangTable + "_uuid ON " + playerLangTable + " (player_uuid)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_player_uuid ON " + paymentsTable + " (player_uuid)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_player_name ON " + paymentsTable + " (player_name)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_status ON " + paymentsTable + " (status)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_timestamp ON " + paymentsTable + " (timestamp)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_pay_method ON " + paymentsTable + " (pay_method)");
                } else {
                    // MySQL has no IF NOT EXISTS for indexes; the first failure ends the batch silently
                    try {
                        // MySQL path: there is no index on banned player_uuid here, since that
                        // column is already declared UNIQUE. ADD UNIQUE adds one more auto-named
                        // index on each run, so both unique keys are added only while payments has
                        // no unique order_id index yet.
                        boolean hasUnique = false;
                        // Lists the columns of every unique index on payments; the fourth argument
                        // true restricts the result to unique indexes. hasUnique becomes true if
                        // any of them includes order_id, for example the automatically created
                        // index from an earlier ADD UNIQUE.
                        try (ResultSet rs = conn.getMetaData().getIndexInfo(conn.getCatalog(), null, paymentsTable, true, false)) {
                            while (rs.next()) hasUnique |= "order_id".equalsIgnoreCase(rs.getString("COLUMN_NAME"));
                        }
                        // Both ALTERs depend on the payments check alone. totalLevelsTable is not
                        // inspected separately.
                        if (!hasUnique) {
                            stmt.execute("ALTER TABLE " + paymentsTable + " ADD UNIQUE (order_id)");
                            stmt.execute("ALTER TABLE " + totalLevelsTable + " ADD UNIQUE (player_uuid, total_level)");
                        }
                        stmt.execute("CREATE INDEX idx_" + playerLangTable + "_uuid ON " + playerLangTable + " (player_uuid)");
                        stmt.execute("CREATE INDEX idx_" + paymentsTable + "_player_uuid ON " + paymentsTable + " (player_uuid)");
                        stmt.execute("CREATE INDEX idx_" + paymentsTable + "_player_name ON " + paymentsTable + " (player_name)");
                        stmt.execute("CREATE INDEX idx_" + paymentsTable + "_status ON " + paymentsTable + " (status)");
                        stmt.execute("CREATE INDEX idx_" + paymentsTable + "_timestamp ON " + paymentsTable + " (timestamp)");
                        stmt.execute("CREATE INDEX idx_" + paymentsTable + "_pay_method ON " + paymentsTable + " (pay_method)");
                    } catch (SQLException e) { }
                }


            } catch (SQLException e) {
                // Reached only from the non-MySQL branch, since the inner MySQL catch swallows its
                // errors. MySQL index problems therefore leave no log entry.
                plugin.getLogger().warning(messages.getPlainMessage("log-db-index-create-error", "error", e.getMessage()));
            }
            
            // Redeem code indexes
            try {
                if (!databaseType.equalsIgnoreCase("mysql")) {
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + redeemCodesTable + "_code ON " + redeemCodesTable + " (code)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + redeemLogsTable + "_code ON " + redeemLogsTable + " (code)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + redeemLogsTable + "_player ON " + redeemLogsTable + " (player_uuid)");
                } else {
                    try {
                        stmt.execute("CREATE INDEX idx_" + redeemCodesTable + "_code ON " + redeemCodesTable + " (code)");
                        stmt.execute("CREATE INDEX idx_" + redeemLogsTable + "_code ON " + redeemLogsTable + " (code)");
                        stmt.execute("CREATE INDEX idx_" + redeemLogsTable + "_player ON " + redeemLogsTable + " (player_uuid)");
                    } catch (SQLException e) { }
                }


            } catch (SQLException e) {
                // The "[RedeemCode]" tag in the error text tells this group's failure apart from
                // the other two, which share the same message key.
                plugin.getLogger().warning(messages.getPlainMessage("log-db-index-create-error", "error", "[RedeemCode] " + e.getMessage()));
            }
            
            // Refund indexes
            try {
                if (!databaseType.equalsIgnoreCase("mysql")) {
                    // Indexes on order_id and status serve refund lookups by order and by request
                    // state. They use the same IF NOT EXISTS pattern as the groups above.
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + refundLogsTable + "_order_id ON " + refundLogsTable + " (order_id)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + refundRequestsTable + "_order_id ON " + refundRequestsTable + " (order_id)");
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + refundRequestsTable + "_status ON " + refundRequestsTable + " (status)");
                } else {
                    try {
                        stmt.execute("CREATE INDEX idx_" + refundLogsTable + "_order_id ON " + refundLogsTable + " (order_id)");
                        stmt.execute("CREATE INDEX idx_" + refundRequestsTable + "_order_id ON " + refundRequestsTable + " (order_id)");
                        stmt.execute("CREATE INDEX idx_" + refundRequestsTable + "_status ON " + refundRequestsTable + " (status)");
                    } catch (SQLException e) { }
                }


            } catch (SQLException e) {
                // Tagged "[Refund]" so it can be told apart from the other index warnings that use
                // the same message key.
                plugin.getLogger().warning(messages.getPlainMessage("log-db-index-create-error", "error", "[Refund] " + e.getMessage()));
            }
        } catch (SQLException e) {
            // Logs the exception with its stack trace at SEVERE, then rethrows it, so the caller
            // of initialize sees the failure.
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-db-table-init-failed", "error", e.getMessage()), e);
            throw e;
        }
    }
    
    private String buildMysqlUrl() {
        String host = plugin.getConfig().getString("database.mysql.host");
        String port = plugin.getConfig().getString("database.mysql.port");
        String database = plugin.getConfig().getString("database.mysql.database");
        String jdbcParams = plugin.getConfig().getString("database.mysql.jdbc-params");
        
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("jdbc:mysql://").append(host).append(":").append(port).append("/").append(database);
        
        // Configured jdbc-params replace the built-in parameter string entirely rather than being
        // merged with it. A null or empty value falls back to the built-in one.
        if (jdbcParams != null && !jdbcParams.isEmpty()) {
            urlBuilder.append("?").append(jdbcParams);
        } else {
            urlBuilder.append("?useSSL=false&useUnicode=true&characterEncoding=UTF-8&autoReconnect=true");
        }
        
        return urlBuilder.toString();
    }
    
    /**
     * Checks each expected column and adds it with ALTER TABLE when absent. Every column has its
     * own try, so one failure logs a warning naming that column and the loop moves on. The lambda
     * catches SQLException itself because forEach cannot pass checked exceptions out.
     */
    private void addMissingColumns(Statement stmt, String tableName, Map<String, String> expectedColumns) {
        expectedColumns.forEach((columnName, columnDef) -> {
            try {
                if (databaseType.equalsIgnoreCase("mysql")) {
                    // The schema name comes from the same config key that buildMysqlUrl puts into
                    // the URL. The count therefore looks only at tables in the connected database.
                    String database = plugin.getConfig().getString("database.mysql.database");
                    ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                            "WHERE TABLE_SCHEMA = '" + database + "' " +
                            "AND TABLE_NAME = '" + tableName + "' " +
                            "AND COLUMN_NAME = '" + columnName + "'");
                    // The count is read before the ALTER runs. Executing another statement on the
                    // same Statement closes rs under JDBC, and rs is not read after that point.
                    if (rs.next() && rs.getInt(1) == 0) {
                        stmt.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDef);
                    }
                    rs.close();
                } else {
                    try {
                        // SQLite path: instead of querying the schema, it attempts the ALTER and
                        // treats certain errors as meaning the column already exists.
                        stmt.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDef);
                    } catch (SQLException e) {
                        // Matching is a case-sensitive substring test on the driver's message. Any
                        // other error, such as a rejected column definition, is rethrown to the
                        // outer catch and logged.
                        if (!e.getMessage().contains("duplicate column") && !e.getMessage().contains("already exists")) {
                            throw e;
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning(messages.getPlainMessage("log-db-add-column-fail", "column", columnName, "error", e.getMessage()));
            }
        });
    }
    
    /**
     * The caller owns the returned connection and must close it. A pooled connection goes back to
     * the pool on close, and a direct one ends its physical connection.
     */
    public final Connection getConnection() throws SQLException {
        if (dataSource != null) {
            return dataSource.getConnection();
        } else {
            return openConnection();
        }
    }
    
    /**
     * Each call reads the config again and opens a new physical connection. A config change
     * therefore takes effect on the next direct connection without restarting.
     */
    private Connection openConnection() throws SQLException {
        // Loaded through this class's own loader, so DriverManager registers a driver it accepts here.
        try {
            // Any type other than "mysql" loads the SQLite driver here. A missing driver class is
            // wrapped in SQLException so callers handle a single exception type.
            Class.forName(databaseType.equalsIgnoreCase("mysql") ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        if (databaseType.equalsIgnoreCase("mysql")) {
            String jdbcUrl = buildMysqlUrl();
            String username = plugin.getConfig().getString("database.mysql.username");
            String password = plugin.getConfig().getString("database.mysql.password");
            // Username and password are read without defaults and passed on as configured, null
            // included.
            return DriverManager.getConnection(jdbcUrl, username, password);
        } else {
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            // The same data.db path as the pooled SQLite setup. Only the folder creation and the
            // URL are repeated here; no pool settings apply.
            File dbFile = new File(dataFolder, "data.db");
            String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            return DriverManager.getConnection(jdbcUrl);
        }
    }
}
