package payment;

import gateway.Gateway;
import host.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A server folder with the built plugin jar, its libraries linked from the test class path
 * (verify-checksum off) and the gateway stand-in's sample config on a free callback port, started
 * in this JVM through the host stand-in.
 */
final class TestServer implements AutoCloseable {

    final Path dir;
    final Path data;
    final int callbackPort;
    /**
     * Not final: start() sets it again on a second start, and it is nulled after a manual stop.
     */
    Host host;

    private TestServer(Path dir, int port) {
        this.dir = dir;
        this.data = dir.resolve("plugins/YuPay");
        this.callbackPort = port;
    }

    /** Prepares a folder; hostYml is host.yml's text, extraConfig is appended to config.yml. */
    static TestServer prepare(String hostYml, String extraConfig) throws IOException {
        Path dir = Files.createTempDirectory("yupay-test");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TestServer server = new TestServer(dir, port);
        Path libs = Files.createDirectories(server.data.resolve("libs"));
        Files.createDirectories(server.data.resolve("pems"));
        Files.createDirectories(server.data.resolve("certs"));
        // The yupay.pluginJar system property must name the built jar.
        Files.copy(Paths.get(System.getProperty("yupay.pluginJar")), dir.resolve("plugins/YuPay-1.0.0.jar"));
        // Every jar on the class path is linked into libs so the plugin finds its libraries
        // without downloading; for a repeated file name the first one wins.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path jar = Paths.get(entry);
            if (entry.endsWith(".jar") && !Files.exists(libs.resolve(jar.getFileName()))) {
                Files.createSymbolicLink(libs.resolve(jar.getFileName()), jar.toAbsolutePath());
            }
        }
        for (String file : new String[]{"pems/apiclient_key.pem", "pems/pub_key.pem", "certs/appCertPublicKey.crt",
                "certs/alipayCertPublicKey_RSA2.crt", "certs/alipayRootCert.crt"}) {
            // Resources are named by the file name alone: "pems/pub_key.pem" reads
            // "gateway/pub_key.pem".
            Files.write(server.data.resolve(file), resource("gateway/" + file.substring(file.indexOf('/') + 1)));
        }
        String config = new String(resource("gateway/config-sample.yml"), "UTF-8")
                .replace("18080", String.valueOf(port))
                + "library:\n  verify-checksum: false\n" + extraConfig;
        Files.writeString(server.data.resolve("config.yml"), config);
        Files.writeString(dir.resolve("host.yml"), hostYml);
        return server;
    }

    static TestServer start(String hostYml, String extraConfig) throws Exception {
        return prepare(hostYml, extraConfig).start();
    }

    TestServer start() throws Exception {
        host = Host.start(dir.toFile());
        return this;
    }

    /** Runs a console line and returns what was printed while it ran. */
    List<String> console(String line) {
        int from = host.output().size();
        host.console(line);
        List<String> all = host.output();
        // Lines printed after console returns are not included; wait for those with await. If the
        // output shrank, the list is empty.
        return new ArrayList<>(all.subList(Math.min(from, all.size()), all.size()));
    }

    /** Waits for a printed line containing the text and fails when none comes. */
    String await(String contains) {
        // Matches any line since start, not only new ones, so a text printed earlier passes at
        // once; the tests make lines unique with order ids.
        if (!host.awaitOutput(contains, 20_000)) {
            throw new AssertionError("no output containing '" + contains + "' in:\n" + String.join("\n", host.output()));
        }
        for (String line : host.output()) {
            if (line.contains(contains)) return line;
        }
        return null;
    }

    boolean printed(String contains) {
        return host.output().stream().anyMatch(l -> l.contains(contains));
    }

    Gateway gateway() {
        return host.gateway();
    }

    /** The order id the gateway stand-in announced last ("... order X ... created"). */
    String lastOrder() {
        String line = await("created (console: paid ");
        List<String> out = host.output();
        for (int i = out.size() - 1; i >= 0; i--) {
            int at = out.get(i).indexOf("(console: paid ");
            // 15 is the length of "(console: paid ", so the id runs from there to the next ')'.
            if (at >= 0) return out.get(i).substring(at + 15, out.get(i).indexOf(')', at));
        }
        return line;
    }

    /** YuPayCore, as Yupay.getInstance().getCore() gives it. */
    Object core() {
        return call(Bukkit.getPluginManager().getPlugin("YuPay"), "getCore");
    }

    /** Calls a public method by name and argument count on an object of the plugin's loaders. */
    static Object call(Object target, String name, Object... args) {
        try {
            // The first public method with that name and count; overloads with the same count are
            // told apart only by the unspecified order of getMethods.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // Needed because a public method of a non-public class cannot be invoked by
                    // reflection otherwise.
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            // Any failure, including an exception thrown by the method, becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** data.db, while the plugin runs through its own SQLite: a second copy in this JVM would undo its file locks. */
    Connection db() throws Exception {
        String url = "jdbc:sqlite:" + data.resolve("data.db");
        Plugin plugin = host == null ? null : host.getPluginManager().getPlugin("YuPay");
        if (plugin != null && plugin.isEnabled()) {
            // DriverManager gives out only drivers the caller's loader can see, so the plugin's
            // driver is created and called directly.
            Class<?> driver = Class.forName("org.sqlite.JDBC", true, core().getClass().getClassLoader());
            return ((Driver) driver.getDeclaredConstructor().newInstance()).connect(url, new Properties());
        }
        Class.forName("org.sqlite.JDBC"); // registers the test class path's own driver
        return DriverManager.getConnection(url);
    }

    /** One row of a query as column → value, or null. */
    Map<String, Object> row(String sql, Object... params) throws Exception {
        // A fresh connection per query, closed before returning; only the first row is read.
        try (Connection c = db(); var ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Labels, so an alias such as MAX(id) AS id becomes the key.
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                return row;
            }
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name);
            return in.readAllBytes();
        }
    }

    @Override
    public void close() {
        if (host != null) host.stop();
    }
}
