/*
 * Tests plugin startup and restart, each test on its own new server folder. The first test starts
 * once and checks what startup leaves behind: the extracted core jar, config.yml merged with its
 * missing keys, messages.yml, the yu_ tables and the yp command. It then stops the host inside the
 * try block and checks the shutdown log lines. The second test reuses one prepared folder for
 * three starts: a plain one, one with library checksum checking turned on, and one with HTTPS sent
 * to an unreachable proxy.
 */
package payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The start job: the host loads the built plugin jar, which loads its core and enables it. */
class StartTest {

    @Test
    void startsRegistersCommandsAndStopsCleanly() throws Exception {
        try (TestServer server = TestServer.start("", "")) {
            // prepare() writes verify-checksum: false, so the library loader reports checking as
            // off.
            server.await("[LibraryLoader] 依赖完整性校验：关闭");
            assertTrue(Files.isRegularFile(server.data.resolve("runtime/yupay-core-1.0.0.jar")));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.data.resolve("config.yml").toFile());
            // The sample config carries no config-version, so the value 1 comes from the plugin.
            assertEquals(1, config.getInt("config-version"));
            // The owner's values stay, the keys the file lacked are added.
            assertEquals(server.callbackPort, config.getInt("callback.port"));
            // Keeps the app id from the sample config written by prepare(), and the callback port
            // it put in place of 18080.
            assertEquals("2021000000000001", config.getString("alipay.app-id"));
            assertTrue(config.contains("pay.min-amount"));
            assertTrue(YamlConfiguration.loadConfiguration(server.data.resolve("messages.yml").toFile()).contains("messages-version"));
            try (var c = server.db(); var rs = c.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'yu_%'")) {
                // In LIKE, "_" matches any single character, so the pattern matches any table
                // whose name starts with "yu" and has at least one more character. Exactly 8 such
                // tables exist after startup.
                assertEquals(8, rs.getInt(1));
            }
            // No listener for the plugin's events is registered in this test, so the plugin logs
            // that no other plugin listens.
            assertTrue(server.printed("没有其他插件监听 YuPay 的事件"));
            assertNotNull(Bukkit.getServer().getPluginCommand("yp"));

            // Bare "yp" prints the help, which lists /yp pay.
            List<String> help = server.console("yp");
            assertTrue(help.stream().anyMatch(l -> l.contains("/yp pay")), help::toString);
            // Paying needs a player, so the console gets the player-only message.
            List<String> pay = server.console("yp pay 10");
            assertTrue(pay.stream().anyMatch(l -> l.contains("该命令只能由玩家执行")), pay::toString);

            Object messages = TestServer.call(server.core(), "getMessageManager");
            // Placeholders are passed as name-value pairs; {"error", "boom"} fills in the error
            // text.
            assertEquals("数据库连接失败，插件将被禁用: boom", TestServer.call(messages, "getPlainMessage",
                    "log-db-connect-failed", new Object[]{"error", "boom"}));
            // An unknown message key gives null, not an error.
            assertNull(TestServer.call(messages, "get", "no-such-key"));

            // The host is stopped inside the try so the shutdown lines can be checked; setting
            // host to null afterwards keeps close() from stopping it a second time.
            server.host.stop();
            assertTrue(server.printed("数据库连接已关闭"));
            assertTrue(server.printed("回调服务器已停止"));
            server.host = null;
        }
    }

    @Test
    void secondStartReusesCoreAndChecksLibrariesWhenAsked() throws Exception {
        // Only prepared, not started, so the same folder serves all three starts below.
        TestServer server = TestServer.prepare("", "");
        // The first start extracts the core jar into runtime; it is closed again straight away.
        server.start().close();
        long extracted = Files.getLastModifiedTime(server.data.resolve("runtime/yupay-core-1.0.0.jar")).toMillis();
        String config = Files.readString(server.data.resolve("config.yml"))
                .replace("verify-checksum: false", "verify-checksum: true # checked against the registry");
        // The appended "#" comment keeps the line valid YAML with the value true.
        Files.writeString(server.data.resolve("config.yml"), config);
        // Waits over a second so that a re-extracted jar would get a different modification time,
        // even on file systems that store times to the second.
        Thread.sleep(1100);
        try (TestServer again = server.start()) {
            again.await("[LibraryLoader] 依赖完整性校验：启用");
            again.await("✓ 校验通过：HikariCP-4.0.3.jar");
            assertFalse(again.printed("下载中："));
            // The unchanged modification time shows the second start reused the extracted core and
            // did not write it again.
            assertEquals(extracted, Files.getLastModifiedTime(server.data.resolve("runtime/yupay-core-1.0.0.jar")).toMillis());
        }
        // Offline (the registry unreachable): no checksum can be fetched, the jars it has are kept.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // An HTTPS proxy on port 1 of localhost makes every HTTPS connection fail, which simulates
        // being offline.
        System.setProperty("https.proxyPort", "1");
        try (TestServer offline = server.start()) {
            // With no checksum file to fetch, the existing jar is kept and nothing is downloaded.
            offline.await("无法获取校验文件，使用已有文件：HikariCP-4.0.3.jar");
            offline.await("YuPay 已启用。");
            assertFalse(offline.printed("下载中："));
        } finally {
            // Cleared in finally so later tests in this JVM are not sent through the dead proxy.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
