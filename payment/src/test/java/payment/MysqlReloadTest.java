package payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import host.HostPlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** MySQL storage (the machine's MariaDB), /yp reload, %yupay_total% and the language-file backfill. */
class MysqlReloadTest {

    private static final String[] TABLES = {"yu_payments", "yu_total_levels", "yu_banned_players", "yu_player_lang",
            "yu_redeem_codes", "yu_redeem_logs", "yu_refund_logs", "yu_refund_requests"};

    private static Connection mysql() throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
    }

    private static void sql(String statement, Object... params) throws Exception {
        try (Connection c = mysql(); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    /** The first column of every row, as text. */
    private static List<String> column(String query, Object... params) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = mysql(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        }
        return out;
    }

    private static void dropAll(String prefix) throws Exception {
        try (Connection c = mysql(); Statement st = c.createStatement()) {
            for (String t : TABLES) st.execute("DROP TABLE IF EXISTS " + prefix + t);
        }
    }

    private static String mysqlConfig(String prefix, boolean pool) {
        return "database:\n  type: mysql\n  table-names:\n    prefix: " + prefix + "\n"
                + "  mysql:\n    host: 127.0.0.1\n    port: 3306\n    database: test\n    username: root\n    password: \"\"\n"
                + "  connection-pool:\n    enabled: " + pool + "\n    min-idle: 1\n";
    }

    /** Steve pays 10 yuan by WeChat and the gateway stand-in reports it paid; returns the order. */
    private static String payAndConfirm(TestServer s, String reward) {
        s.console("as Steve yp pay 10 wechat link");
        String order = s.lastOrder();
        s.await("订单号: " + order);
        s.gateway().markPaid(order);
        s.await(reward);
        return order;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void mysqlWithPoolOffThenOnKeepsPaymentsCodesAndBans() throws Exception {
        String p = "i7m_";
        String steve = HostPlayer.uuid("Steve").toString();
        dropAll(p);
        // An older version's payments table: no refund or pay_method columns, no indexes, one paid row.
        sql("CREATE TABLE " + p + "yu_payments (id INTEGER PRIMARY KEY AUTO_INCREMENT, player_uuid VARCHAR(36) NOT NULL,"
                + " player_name VARCHAR(16) NOT NULL, amount DOUBLE NOT NULL, order_id VARCHAR(64) NOT NULL,"
                + " status VARCHAR(20) NOT NULL, timestamp BIGINT NOT NULL)");
        sql("INSERT INTO " + p + "yu_payments (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, 'Steve', 5, 'OLD1', 'SUCCESS', 1)", steve);
        try {
            TestServer server = TestServer.prepare("gateway: true\n", mysqlConfig(p, false));
            try (TestServer s = server.start()) {
                s.await("MYSQL 数据库连接测试成功");
                s.await("已检测到 PlaceholderAPI，变量 %yupay_total% 已注册。");
                s.await("YuPay 已启用");
                assertEquals(8, column("SHOW TABLES LIKE '" + p.replace("_", "\\_") + "%'").size());
                assertTrue(column("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'test' AND TABLE_NAME = ?",
                        p + "yu_payments").containsAll(List.of("refund_status", "refund_amount", "refund_time", "pay_method")));

                s.console("join Steve op");
                String order = payAndConfirm(s, "[vault] Steve +1000.00");
                assertEquals(List.of("SUCCESS wechat 10"), column("SELECT CONCAT(status, ' ', pay_method, ' ', amount) FROM "
                        + p + "yu_payments WHERE order_id = ?", order));
                assertTrue(s.console("papi Steve %yupay_total%").contains("[papi] 15.00"));

                s.console("yp code create --code i7code --economy vault --eco-amount 5");
                s.console("as Steve yp code redeem I7CODE");
                s.console("as Steve yp code redeem-confirm I7CODE");
                s.await("[vault] Steve +5.00 -> 1005.00");
                assertEquals(List.of("Steve 5"), column("SELECT CONCAT(player_name, ' ', economy_amount) FROM " + p + "yu_redeem_logs WHERE code = 'I7CODE'"));

                s.console("yp ban Steve cheating");
                s.await("已封禁 " + steve);
                assertEquals(List.of("cheating"), column("SELECT reason FROM " + p + "yu_banned_players WHERE player_uuid = ?", steve));
            }

            // Second start on the now existing schema, through the connection pool.
            String config = Files.readString(server.data.resolve("config.yml")).replaceFirst("(connection-pool:\\s+enabled:) false", "$1 true");
            Files.writeString(server.data.resolve("config.yml"), config);
            try (TestServer s = server.start()) {
                s.await("MYSQL 连接池初始化成功");
                s.await("YuPay 已启用");
                s.console("join Steve op");
                assertTrue(s.console("as Steve yp pay 10").stream().anyMatch(l -> l.contains("你已被禁止支付。原因: cheating")));
                List<String> info = s.console("yp code info I7CODE");
                assertTrue(info.contains("[console] [YuPay] 已使用: 1/1") && info.contains("[console] [YuPay] 状态: DEPLETED"), info::toString);
                assertTrue(s.console("papi Steve %yupay_total%").contains("[papi] 15.00"));

                s.console("yp unban " + steve);
                s.await("已解封 " + steve);
                payAndConfirm(s, "[vault] Steve +1000.00");
                assertTrue(s.console("papi Steve %yupay_total%").contains("[papi] 25.00"));
                assertEquals(3, column("SELECT order_id FROM " + p + "yu_payments WHERE status = 'SUCCESS'").size());
                String alex = HostPlayer.uuid("Alex").toString();
                s.console("yp ban " + alex);
                s.await("已封禁 " + alex);
                assertEquals(List.of("管理员封禁"), column("SELECT reason FROM " + p + "yu_banned_players WHERE player_uuid = ?", alex));
                assertFalse(s.printed("SEVERE"), () -> String.join("\n", s.host.output()));
            }
        } finally {
            dropAll(p);
        }
    }

    @Test
    void reloadRereadsConfigMessagesEconomyAndCallbackServer() throws Exception {
        String p = "i7r_";
        dropAll(p);
        try (TestServer s = TestServer.start("gateway: true\nplaceholderapi: false\n", mysqlConfig(p, true))) {
            s.await("未检测到 PlaceholderAPI，变量功能不可用。");
            s.await("YuPay 已启用");
            s.console("join Steve op");
            s.console("join Alex");
            assertTrue(s.console("as Alex yp reload").contains("[to Alex] [YuPay] 你没有权限执行此命令。"));

            Path messages = s.data.resolve("messages.yml");
            Files.writeString(messages, Files.readString(messages).replace("&a配置与语言文件已重载。", "&a重载完毕 I7"));
            int port = freePort();
            Path configFile = s.data.resolve("config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile.toFile());
            config.set("economy.type", "playerpoints");
            config.set("callback.port", port);
            config.set("wechat.notify-url", "http://127.0.0.1:" + port + "/wechat/notify");
            config.save(configFile.toFile());

            assertTrue(s.console("as Steve yp reload").contains("[to Steve] [YuPay] 重载完毕 I7"));
            s.await("经济系统已切换为: playerpoints");
            s.await("回调服务器已启动: 127.0.0.1:" + port);
            payAndConfirm(s, "[points] Steve +1000 -> 1000");
            assertEquals(0, host.Standins.vaultBalance("Steve"));

            // Unchanged economy type: no new hook.
            assertTrue(s.console("yp reload").contains("[console] [YuPay] 重载完毕 I7"));
            assertEquals(1, s.host.output().stream().filter(l -> l.contains("经济系统已切换为")).count());
        } finally {
            dropAll(p);
        }
    }

    @Test
    void languageFileGetsMissingKeysAndKeepsItsOwn() throws Exception {
        TestServer server = TestServer.prepare("", "");
        Path en = server.data.resolve("messages_en_us.yml");
        Files.writeString(en, "messages-version: 0\nprefix: \"[EN] \"\nno-permission: \"No permission.\"\n");
        try (TestServer s = server.start()) {
            s.await("已为语言文件 messages_en_us.yml 补齐缺失键项");
        }
        YamlConfiguration file = YamlConfiguration.loadConfiguration(en.toFile());
        YamlConfiguration main = YamlConfiguration.loadConfiguration(server.data.resolve("messages.yml").toFile());
        assertEquals(0, file.getInt("messages-version"));
        assertEquals("[EN] ", file.getString("prefix"));
        assertEquals("No permission.", file.getString("no-permission"));
        assertEquals(main.getString("config-reloaded"), file.getString("config-reloaded"));
        assertEquals(main.getKeys(false), file.getKeys(false));

        // Nothing lacking: the file is left as it is.
        long modified = Files.getLastModifiedTime(en).toMillis();
        Thread.sleep(1100);
        try (TestServer s = server.start()) {
            s.await("YuPay 已启用");
            assertFalse(s.printed("补齐缺失键项"));
        }
        assertEquals(modified, Files.getLastModifiedTime(en).toMillis());
    }
}
