/*
 * Runs an embedded Undertow HTTP server that receives payment notifications and hands each POST to
 * the processor registered for its exact request path. Each request goes through these steps in
 * order: an optional IPv4 whitelist built once from config, a method check, a path lookup and a
 * size-capped body read. A CallbackRequest is then built, and the processor's CallbackResult is
 * written back as JSON. Error replies come from the message manager, with built-in JSON used when
 * a message is missing. The handler map is concurrent, so worker threads see registrations made
 * from the caller's thread.
 */
package payment;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.util.Methods;
import io.undertow.util.StatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public final class CallbackServer {

    final Yupay plugin;
    private final YuPayCore core;
    final MessageManager messages;
    private Undertow server;
    /**
     * Keyed by the exact request path, with no prefix or pattern matching; concurrent because
     * worker threads read it while registerHandler may write.
     */
    final Map<String, RequestProcessor> handlers = new ConcurrentHashMap<>();

    /**
     * Upper limit in bytes for a request body, from callback.max-body-size with a default of
     * 65536; checked against the declared length and again while streaming.
     */
    final int maxBodySize;

    /**
     * Parsed once in the constructor; an empty list means every source address is accepted.
     */
    private List<IpRule> whitelist;

    /**
     * Implemented per payment channel to turn a notification into the status and body to send
     * back; any exception it throws becomes a 500 reply.
     */
    public interface RequestProcessor {
        CallbackResult process(CallbackRequest request);
    }

    /**
     * Status is used as the HTTP status code and body is sent as given, with a JSON content type.
     */
    public static final class CallbackResult {
        final int status;
        final String body;
        public CallbackResult(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Snapshot of one POST handed to a processor; clientIp may come from X-Forwarded-For, so it is
     * not necessarily the address that passed the whitelist.
     */
    public static final class CallbackRequest {
        final String method;

        private final String path;
        final String requestBody;
        private final Map<String, String> headers;

        private final String clientIp;

        CallbackRequest(String method, String path, String body,
                        Map<String, String> headers, String clientIp) {
            this.method = method;
            this.path = path;
            this.requestBody = body;
            this.headers = headers;
            this.clientIp = clientIp;
        }

        /**
         * Header keys were lowercased when the request was built, so lowercasing the name here
         * makes lookups case-insensitive; only the first value of a repeated header is available.
         */
        public String getHeader(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }





    final class CallbackHandler implements HttpHandler {
        private CallbackHandler() {}

        @Override
        public void handleRequest(HttpServerExchange exchange) throws Exception {
            final long t0 = System.nanoTime();
            final String path = exchange.getRequestPath();

            // The whitelist is checked against this socket peer address, never against the
            // forwarded header.
            InetSocketAddress src = exchange.getSourceAddress();
            final String peerIp = (src != null && src.getAddress() != null)
                    ? src.getAddress().getHostAddress() : "unknown";
            final String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
            final String clientIp;
            if (forwarded != null && !forwarded.isEmpty()) {
                int p = forwarded.indexOf(',');
                clientIp = (p > 0 ? forwarded.substring(0, p) : forwarded).trim();
            } else {
                clientIp = peerIp;
            }
            final String method = exchange.getRequestMethod().toString();

            // Access control runs before every other check, so a blocked peer gets 403 even for
            // GET or unknown paths.
            if (!isAllowed(peerIp)) {
                plugin.getLogger().warning(messages.getPlainMessage("log-callback-ip-forbidden", "ip", clientIp, "path", path));
                writeResponse(exchange, StatusCodes.FORBIDDEN, localizedResponse(CallbackServer.this, "callback-forbidden"));
                return;
            }
            // A GET on any path answers with the OK status body without touching a processor, so
            // it works as a reachability check.
            if (Methods.GET.equals(exchange.getRequestMethod())) {
                writeResponse(exchange, StatusCodes.OK, localizedResponse(CallbackServer.this, "callback-status-ok"));
                return;
            }
            if (!Methods.POST.equals(exchange.getRequestMethod())) {
                writeResponse(exchange, StatusCodes.METHOD_NOT_ALLOWED, localizedResponse(CallbackServer.this, "callback-method-not-allowed"));
                return;
            }

            // The lookup happens before the body is read, so requests to unregistered paths are
            // rejected without consuming their body.
            RequestProcessor processor = handlers.get(path);
            if (processor == null) {
                plugin.getLogger().warning(messages.getPlainMessage("log-callback-not-found", "path", path));
                writeResponse(exchange, StatusCodes.NOT_FOUND, localizedResponse(CallbackServer.this, "callback-not-found"));
                return;
            }

            // null means the size limit was exceeded; an I/O failure returns an empty string
            // instead, and that request still reaches the processor.
            String body = readBody(exchange);
            if (body == null) {
                plugin.getLogger().warning(messages.getPlainMessage("log-callback-body-too-large", "max", String.valueOf(maxBodySize), "ip", clientIp));
                writeResponse(exchange, StatusCodes.REQUEST_ENTITY_TOO_LARGE, localizedResponse(CallbackServer.this, "callback-entity-too-large"));
                return;
            }

            // Keys are lowercased to match getHeader, and only each header's first value is kept.
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach(hv -> {
                String k = hv.getHeaderName().toString().toLowerCase(Locale.ROOT);
                String v = hv.getFirst();
                if (v != null) headers.put(k, v);
            });

            CallbackRequest request = new CallbackRequest(method, path, body, headers, clientIp);

            CallbackResult result;
            try {
                result = processor.process(request);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-callback-handler-exception", "path", path), e);
                writeResponse(exchange, StatusCodes.INTERNAL_SERVER_ERROR, localizedResponse(CallbackServer.this, "callback-internal-error"));
                return;
            }

            // Timing covers the whole request, and the access log only records requests that
            // reached a processor without throwing.
            writeResponse(exchange, result.status, result.body);
            long tookMs = java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
            if (plugin.getConfig().getBoolean("callback.access-log", false)) {
                plugin.getLogger().info(String.format(
                        "[YuPay] %s %s %d — %dms (from %s)",
                        method, path, result.status, tookMs, clientIp));
            }
        }


        /**
         * Returns the UTF-8 body, or null once the limit is exceeded either by the declared
         * Content-Length or by the bytes actually read, which also catches chunked bodies. With
         * the default 65536, a 70000-byte chunked body is cut off when the running total would
         * pass 65536.
         */
        private String readBody(HttpServerExchange exchange) {
            final long declared = exchange.getRequestContentLength();
            if (declared > maxBodySize) return null; // 声明长度已超限


            // getInputStream needs the exchange in blocking mode, which the BlockingHandler
            // wrapper set up in start() provides.
            try (InputStream in = exchange.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(
                        declared > 0 ? (int) declared : 4096);
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (bos.size() + n > maxBodySize) return null;
                    bos.write(buf, 0, n);
                }
                return bos.toString(java.nio.charset.StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                plugin.getLogger().warning(messages.getPlainMessage("log-callback-read-body-failed", "error", e.getMessage()));
                return "";
            }
        }

        /**
         * Content-Length is the UTF-8 byte count, not the string length, so multibyte text is
         * framed correctly; any failure is only logged, not rethrown.
         */
        private void writeResponse(HttpServerExchange exchange, int status, String body) {
            try {
                byte[] data = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.setStatusCode(status);
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=UTF-8");
                exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, String.valueOf(data.length));

                exchange.getResponseSender().send(ByteBuffer.wrap(data));
            } catch (Exception e) {
                plugin.getLogger().warning(messages.getPlainMessage("log-callback-write-response-failed", "error", e.getMessage()));
            }
        }


    }



    /**
     * Reads the body limit and whitelist once, so later config changes are not seen by this
     * instance.
     */
    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
        this.maxBodySize = plugin.getConfig().getInt("callback.max-body-size", 65536);
        this.whitelist = parseWhitelist();
    }

    public void start() {
        ClassLoader cl = getClass().getClassLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Sets the context class loader to this class's loader so that Undertow and XNIO can
        // locate their service implementations from the plugin's loader; the caller's loader is
        // put back once the server has started or failed.
        Thread.currentThread().setContextClassLoader(cl);
        try {
            int port = plugin.getConfig().getInt("callback.port", 8080);
            String host = plugin.getConfig().getString("callback.host", "0.0.0.0");

            int ioThreads = plugin.getConfig().getInt("callback.io-threads", 2);
            int workerThreads = plugin.getConfig().getInt("callback.worker-threads", 8);

            // BlockingHandler moves each request onto a worker thread in blocking mode, which the
            // body read relies on.
            BlockingHandler blocking = new BlockingHandler(new CallbackHandler());

            server = Undertow.builder()
                    .addHttpListener(port, host)
                    .setIoThreads(ioThreads)
                    .setWorkerThreads(workerThreads)
                    .setSocketOption(org.xnio.Options.READ_TIMEOUT,
                            plugin.getConfig().getInt("callback.read-timeout-ms", 10000))
                    .setSocketOption(org.xnio.Options.WRITE_TIMEOUT,
                            plugin.getConfig().getInt("callback.write-timeout-ms", 10000))
                    .setBufferSize(16 * 1024)
                    .setDirectBuffers(true)
                    .setHandler(blocking)
                    .build();

            server.start();
            // maxBody is reported in KiB, so the default 65536 shows as 64.
            plugin.getLogger().info(messages.getPlainMessage(
                            "log-callback-server-started",
                            "host", host,
                            "port", String.valueOf(port),
                            "io", String.valueOf(ioThreads),
                            "worker", String.valueOf(workerThreads),
                            "maxBody", String.valueOf(maxBodySize / 1024)));

            if (whitelist.isEmpty()) {
                plugin.getLogger().info("[YuPay] IP 白名单未启用，接受所有来源。");
            } else {
                plugin.getLogger().info(messages.getPlainMessage("log-callback-ip-whitelist", "count", String.valueOf(whitelist.size())));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-callback-start-failed", "error", e.getMessage()), e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }


    /**
     * Returns at once when no server was built, for example when no channel was enabled or
     * building failed before assignment.
     */
    public void stop() {
        if (server == null) return;
        try {
            int grace = plugin.getConfig().getInt("callback.shutdown-grace-ms", 3000);

            server.stop();
            plugin.getLogger().info(messages.getPlainMessage("log-callback-server-stopped"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, messages.getPlainMessage("log-callback-server-stopped") + " - " + e.getMessage(), e);
        }
    }

    /**
     * A second registration for the same path replaces the first.
     */
    public void registerHandler(String path, RequestProcessor processor) {
        handlers.put(path, processor);
        plugin.getLogger().info(messages.getPlainMessage("log-callback-register-handler", "path", path));
    }

    /**
     * Each entry is trimmed; blank entries are skipped and malformed ones are logged and dropped,
     * so one bad rule does not disable the rest. A plain address becomes a range with equal
     * bounds.
     */
    private List<IpRule> parseWhitelist() {
        List<String> raw = plugin.getConfig().getStringList("callback.allowed-ips");
        if (raw == null || raw.isEmpty()) return Collections.emptyList();

        List<IpRule> list = new ArrayList<>(raw.size());
        for (String s : raw) {
            String item = s.trim();
            if (item.isEmpty()) continue;
            try {
                IpRule rule;
                if (item.contains("/")) {
                    rule = parseCidr(item);
                } else {
                    long v = ipToLong(parseIpv4(item));
                    rule = new IpRule(item, v, v);
                }
                list.add(rule);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("[YuPay] 无效的白名单规则（已跳过）：" + item + " - " + ex.getMessage());
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static IpRule parseCidr(String cidr) {
        String[] parts = cidr.split("/");
        if (parts.length != 2) throw new IllegalArgumentException("Invalid CIDR format");
        String ip = parts[0];
        int prefix;
        try { prefix = Integer.parseInt(parts[1]); } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid prefix length");
        }
        if (prefix < 0 || prefix > 32) throw new IllegalArgumentException("Prefix length out of range 0-32");

        long ipLong = ipToLong(parseIpv4(ip));
        // Masking with 0xFFFFFFFF keeps the shifted value within the low 32 bits of the long.
        long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long low = ipLong & mask;
        long high = low | (~mask & 0xFFFFFFFFL);
        return new IpRule(cidr, low, high);
    }

    /**
     * InetAddress.getByName also accepts host names and resolves them. The outer catch rewraps
     * every failure, including the IPv6 rejection, as an invalid-address IllegalArgumentException.
     */
    private static java.net.InetAddress parseIpv4(String ip) {
        try {
            java.net.InetAddress addr = java.net.InetAddress.getByName(ip);
            if (!(addr instanceof java.net.Inet4Address)) {
                throw new IllegalArgumentException("Only IPv4 addresses are supported: " + ip);
            }
            return addr;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip, e);
        }
    }

    private static long ipToLong(java.net.InetAddress addr) {
        byte[] b = addr.getAddress();
        long res = 0;
        for (byte v : b) {
            res = (res << 8) | (v & 0xFF);
        }
        return res;
    }

    /**
     * Linear scan of inclusive ranges. A peer that does not parse as IPv4, such as an IPv6 client,
     * is refused whenever the whitelist is non-empty.
     */
    boolean isAllowed(String ip) {
        if (whitelist.isEmpty()) return true;
        final long v;
        try {
            v = ipToLong(parseIpv4(ip));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        for (IpRule r : whitelist) {
            if (v >= r.low && v <= r.high) return true;
        }
        return false;
    }

    /**
     * Prefers the message text for the key and falls back to built-in JSON when it is null or
     * empty; an unrecognized key yields an Unknown Error body.
     */
    static String localizedResponse(CallbackServer server, String key) {
        String value = server.messages.getMessage(key);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        return switch (key) {
            case "callback-status-ok" -> "{\"status\":\"ok\"}";
            case "callback-method-not-allowed" -> "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}";
            case "callback-not-found" -> "{\"code\":\"FAIL\",\"message\":\"Not Found\"}";
            case "callback-entity-too-large" -> "{\"code\":\"FAIL\",\"message\":\"Request Entity Too Large\"}";
            case "callback-internal-error" -> "{\"code\":\"FAIL\",\"message\":\"Internal Server Error\"}";
            case "callback-forbidden" -> "{\"code\":\"FAIL\",\"message\":\"Forbidden\"}";
            default -> "{\"code\":\"FAIL\",\"message\":\"Unknown Error\"}";
        };
    }

    /**
     * Inclusive range of unsigned 32-bit IPv4 values; rule keeps the config text it came from.
     */
    static final class IpRule {
        final String rule;
        final long low;
        final long high;
        IpRule(String rule, long low, long high) {
            this.rule = rule;
            this.low = low;
            this.high = high;
        }
    }
}
