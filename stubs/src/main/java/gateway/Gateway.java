// STAND-IN: the payment gateway (Alipay open API, WeChat Pay v3) the host starts when its setting asks.
package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.yaml.snakeyaml.Yaml;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN: the payment gateway (Alipay open API, WeChat Pay v3) the host starts when its setting
 * asks. start() listens on 127.0.0.1 as an HTTPS proxy for openapi.alipay.com and
 * api.mch.weixin.qq.com only (ProxySelector.setDefault; every other host goes as before), answers
 * CONNECT, ends TLS with tls.p12 (a certificate for both names) that the JVM is made to trust beside
 * the JDK's cacerts (javax.net.ssl.trustStore) and serves HTTP/1.1 in the tunnel (its own small
 * server: the SDKs read the Wechatpay-* headers case-sensitively).
 * Orders live in memory, unpaid until markPaid, which sends the channel's signed notification to the
 * order's notify URL. Test keys, resources gateway/: the gateway signs with alipay-private.pem and
 * wechatpay-private.pem and checks request signatures with alipay-app-public.pem and
 * apiclient-public.pem; config-sample.yml (the plugin's config for a server folder, placed with its
 * key files by start.sh) holds the other halves, and the gateway takes the WeChat API v3
 * key and public key id from it. Alipay's certificate mode (test certificates, placed by start.sh
 * in certs/): alipayRootCert.crt signs alipayCertPublicKey_RSA2.crt (alipay-private.pem's key)
 * and appCertPublicKey.crt (the app key); an answer to a request with app_cert_sn carries the
 * Alipay certificate's serial in alipay_cert_sn.
 */
public final class Gateway implements AutoCloseable {

    static final String ALIPAY_HOST = "openapi.alipay.com", WECHAT_HOST = "api.mch.weixin.qq.com";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ThreadFactory DAEMON = r -> { Thread t = new Thread(r, "gateway"); t.setDaemon(true); return t; };
    private static final ProxySelector BEFORE = ProxySelector.getDefault();
    /** The running gateway's proxy address, read by the one selector installed (okhttp keeps the selector it saw). */
    private static volatile InetSocketAddress proxy;
    private static final ProxySelector SELECTOR = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            InetSocketAddress to = proxy;
            if (to != null && (ALIPAY_HOST.equalsIgnoreCase(uri.getHost()) || WECHAT_HOST.equalsIgnoreCase(uri.getHost())))
                return List.of(new Proxy(Proxy.Type.HTTP, to));
            return BEFORE != null ? BEFORE.select(uri) : List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }
    };

    /** One order of either channel; amounts in fen. */
    public static final class Order {
        public final String id, channel, appId, merchantId, notifyUrl;
        public final long total;
        public volatile boolean paid;
        public volatile long refunded;

        Order(String id, String channel, String appId, String merchantId, String notifyUrl, long total) {
            this.id = id; this.channel = channel; this.appId = appId; this.merchantId = merchantId; this.notifyUrl = notifyUrl; this.total = total;
        }
    }

    public record Refund(String orderId, String requestNo, long fen) {}

    private record Answer(int status, String body, Map<String, String> headers) {}

    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    public final List<Refund> refunds = new CopyOnWriteArrayList<>();

    private final ExecutorService pool = Executors.newCachedThreadPool(DAEMON);
    private final HttpClient notifier = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).executor(pool).build();
    private final PrivateKey alipayKey = privateKey("alipay-private.pem"), wechatKey = privateKey("wechatpay-private.pem");
    private final PublicKey appPublic = publicKey("alipay-app-public.pem"), merchantPublic = publicKey("apiclient-public.pem");
    private final String apiV3Key, publicKeyId, alipayCertSn = certSn("alipayCertPublicKey_RSA2.crt");
    private final SSLContext server = SSLContext.getInstance("TLS");
    private final ServerSocket proxyServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private Gateway() throws Exception {
        Map<String, Object> wechat = new Yaml().<Map<String, Map<String, Object>>>load(resource("config-sample.yml")).get("wechat");
        apiV3Key = String.valueOf(wechat.get("api-v3-key"));
        publicKeyId = String.valueOf(wechat.get("public-key-id"));

        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(resource("tls.p12"), "gateway".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, "gateway".toCharArray());
        server.init(kmf.getKeyManagers(), null, null);
        trust((X509Certificate) tls.getCertificate("gateway"));
        pool.execute(() -> {
            while (!proxyServer.isClosed()) {
                try {
                    Socket client = proxyServer.accept();
                    open.add(client);
                    pool.execute(() -> connect(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** Starts the gateway on 127.0.0.1, routes the two API hosts to it and trusts its certificate. */
    public static Gateway start() throws Exception {
        Gateway gateway = new Gateway();
        proxy = (InetSocketAddress) gateway.proxyServer.getLocalSocketAddress();
        ProxySelector.setDefault(SELECTOR);
        return gateway;
    }

    /** Marks an order paid and sends its notification; returns a line for the console. */
    public String markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) return "[gateway] no order " + orderId;
        o.paid = true;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(o.notifyUrl));
        if (o.channel.equals("alipay")) {
            String now = LocalDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // trade_no here is 2088 plus the order number, and WeChat's transaction_id is 4200
            // plus it; both services assign numbers of their own.
            Map<String, String> form = new TreeMap<>(Map.of("notify_time", now, "notify_type", "trade_status_sync",
                    "notify_id", UUID.randomUUID().toString(), "app_id", o.appId, "charset", "UTF-8", "version", "1.0",
                    "trade_no", "2088" + o.id, "out_trade_no", o.id, "trade_status", "TRADE_SUCCESS", "gmt_payment", now));
            form.put("total_amount", yuan(o.total));
            form.put("receipt_amount", yuan(o.total));
            form.put("sign", sign(alipayKey, content(form)));
            form.put("sign_type", "RSA2");
            request.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(
                    form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8)).collect(Collectors.joining("&"))));
        } else {
            String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            String body = GSON.toJson(Map.of("id", UUID.randomUUID().toString(), "create_time", time(), "resource_type", "encrypt-resource",
                    "event_type", "TRANSACTION.SUCCESS", "summary", "支付成功", "resource", Map.of("original_type", "transaction",
                            "algorithm", "AEAD_AES_256_GCM", "associated_data", "transaction", "nonce", nonce,
                            "ciphertext", encrypt(GSON.toJson(transaction(o)), nonce, "transaction"))));
            wechatHeaders(body).forEach(request::header);
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        try {
            // Sends once and ignores the answer body, whereas Alipay and WeChat Pay retry a
            // notification until the merchant acknowledges it (Alipay wants the text success).
            int status = notifier.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            return "[gateway] order " + orderId + " paid, notified " + o.notifyUrl + " -> " + status;
        } catch (Exception e) {
            return "[gateway] order " + orderId + " paid, notified " + o.notifyUrl + " -> failed: " + e;
        }
    }

    @Override
    public void close() {
        proxy = null;
        for (Closeable c : open.toArray(new Socket[0])) close(c);
        close(proxyServer);
        pool.shutdownNow();
    }

    // Alipay open API: POST /gateway.do, common parameters in the query, biz_content in the form body.
    private Answer alipay(URI uri, String body) {
        Map<String, String> p = form(uri.getRawQuery());
        p.putAll(form(body));
        String method = p.getOrDefault("method", "");
        Map<String, Object> r;
        // One app key checks every request, whatever app_id or app_cert_sn it names, whereas
        // Alipay checks against the key or certificate registered for that app.
        if (p.get("sign") == null || !verify(appPublic, content(p), p.get("sign"))) {
            r = alipayError("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错");
        } else {
            JsonObject biz = JsonParser.parseString(p.getOrDefault("biz_content", "{}")).getAsJsonObject();
            String id = biz.get("out_trade_no").getAsString();
            Order o = orders.get(id);
            switch (method) {
                case "alipay.trade.precreate" -> {
                    created(orders.computeIfAbsent(id, k -> new Order(k, "alipay", p.get("app_id"), null, p.get("notify_url"),
                            fen(biz.get("total_amount").getAsString()))));
                    // The QR link carries the order number, whereas Alipay's qr_code holds a code
                    // of its own.
                    r = alipaySuccess("out_trade_no", id, "qr_code", "https://qr.alipay.com/" + URLEncoder.encode(id, UTF_8));
                }
                case "alipay.trade.query" -> r = o == null ? alipayError("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST", "交易不存在")
                        : alipaySuccess("trade_no", "2088" + id, "out_trade_no", id,
                        "trade_status", o.paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY", "total_amount", yuan(o.total));
                case "alipay.trade.refund" -> {
                    long fen = fen(biz.get("refund_amount").getAsString());
                    if (o == null) r = alipayError("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST", "交易不存在");
                    else if (!o.paid) r = alipayError("40004", "Business Failed", "ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
                    else if (fen <= 0 || o.refunded + fen > o.total)
                        r = alipayError("40004", "Business Failed", "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
                    else {
                        // A repeated out_request_no refunds again here, whereas Alipay treats a
                        // repeated refund request number as the same refund and does not pay it
                        // twice.
                        refund(o, biz.has("out_request_no") ? biz.get("out_request_no").getAsString() : id, fen);
                        r = alipaySuccess("trade_no", "2088" + id, "out_trade_no", id, "fund_change", "Y", "refund_fee", yuan(o.refunded));
                    }
                }
                // Only precreate, query and refund are served, so any other Alipay method, such as
                // alipay.trade.close, gets isv.invalid-method here.
                default -> r = alipayError("40004", "Business Failed", "isv.invalid-method", "不存在的方法名");
            }
        }
        String json = GSON.toJson(r), sn = p.containsKey("app_cert_sn") ? ",\"alipay_cert_sn\":\"" + alipayCertSn + "\"" : "";
        return new Answer(200, "{\"" + method.replace('.', '_') + "_response\":" + json + sn + ",\"sign\":\"" + sign(alipayKey, json) + "\"}", Map.of());
    }

    // WeChat Pay v3: JSON bodies, requests signed in the Authorization header, answers signed in Wechatpay-* headers.
    private Answer wechat(String method, URI uri, Map<String, String> headers, String body) {
        String path = uri.getRawPath(), query = uri.getRawQuery();
        Map<String, String> auth = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(headers.get("Authorization")));
        while (m.find()) auth.put(m.group(1), m.group(2));
        String signed = method + "\n" + path + (query == null ? "" : "?" + query) + "\n"
                + auth.get("timestamp") + "\n" + auth.get("nonce_str") + "\n" + body + "\n";
        // The signature is checked with one merchant key, whatever mchid or serial_no the
        // Authorization header names, whereas WeChat Pay picks the certificate by them.
        if (auth.get("signature") == null || !verify(merchantPublic, signed, auth.get("signature")))
            return wechatAnswer(401, Map.of("code", "SIGN_ERROR", "message", "签名错误"));
        JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.equals("/v3/pay/transactions/native") && req.has("out_trade_no")) {
            String id = req.get("out_trade_no").getAsString();
            created(orders.computeIfAbsent(id, k -> new Order(k, "wechat", req.get("appid").getAsString(),
                    req.get("mchid").getAsString(), req.get("notify_url").getAsString(), req.getAsJsonObject("amount").get("total").getAsLong())));
            // code_url carries the order number, whereas WeChat Pay's code_url holds a code of its
            // own.
            return wechatAnswer(200, Map.of("code_url", "weixin://wxpay/bizpayurl?pr=" + URLEncoder.encode(id, UTF_8)));
        }
        if (path.equals("/v3/refund/domestic/refunds") && req.has("out_trade_no")) {
            Order o = orders.get(req.get("out_trade_no").getAsString());
            JsonObject amount = req.getAsJsonObject("amount");
            long fen = amount.get("refund").getAsLong();
            if (o == null) return wechatAnswer(404, Map.of("code", "RESOURCE_NOT_EXISTS", "message", "订单不存在"));
            if (!o.paid || amount.get("total").getAsLong() != o.total || fen <= 0 || o.refunded + fen > o.total)
                return wechatAnswer(400, Map.of("code", "INVALID_REQUEST", "message", o.paid ? "退款金额不合法" : "订单未支付"));
            String no = req.get("out_refund_no").getAsString();
            // A repeated out_refund_no refunds again here, whereas WeChat Pay treats it as the
            // same refund. No refund notification follows either, whereas WeChat Pay notifies a
            // notify_url given with the refund.
            refund(o, no, fen);
            return wechatAnswer(200, Map.of("refund_id", "50" + UUID.randomUUID().toString().replace("-", ""), "out_refund_no", no,
                        "transaction_id", "4200" + o.id, "out_trade_no", o.id, "channel", "ORIGINAL",
                        "user_received_account", "支付用户零钱", "create_time", time(), "success_time", time(), "status", "SUCCESS",
                        "amount", Map.of("total", o.total, "refund", fen, "payer_total", o.total, "payer_refund", fen,
                                "settlement_total", o.total, "settlement_refund", fen, "discount_refund", 0, "currency", "CNY")));
        }
        // Only native orders and refunds are served, so other v3 paths, such as a query by
        // out_trade_no, answer 404 NOT_FOUND here.
        return wechatAnswer(404, Map.of("code", "NOT_FOUND", "message", "接口不存在"));
    }

    /** Announces an order once it is stored, so a "paid" right after the line finds it. */
    private Order created(Order o) {
        System.out.println("[gateway] " + o.channel + " order " + o.id + " " + yuan(o.total) + " created (console: paid " + o.id + ")");
        return o;
    }

    private void refund(Order o, String requestNo, long fen) {
        o.refunded += fen;
        refunds.add(new Refund(o.id, requestNo, fen));
        System.out.println("[gateway] order " + o.id + " refunded " + yuan(fen));
    }

    private Map<String, Object> transaction(Order o) {
        // payer.openid is o plus the order number, whereas WeChat Pay reports the paying user's
        // own openid.
        return Map.of("appid", o.appId, "mchid", o.merchantId, "out_trade_no", o.id, "transaction_id", "4200" + o.id,
                "trade_type", "NATIVE", "trade_state", "SUCCESS", "trade_state_desc", "支付成功",
                "success_time", time(), "payer", Map.of("openid", "o" + o.id),
                "amount", Map.of("total", o.total, "payer_total", o.total, "currency", "CNY", "payer_currency", "CNY"));
    }

    private static Map<String, Object> alipaySuccess(String... kv) {
        Map<String, Object> r = new LinkedHashMap<>(Map.of("code", "10000", "msg", "Success"));
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    private static Map<String, Object> alipayError(String code, String msg, String subCode, String subMsg) {
        return new LinkedHashMap<>(Map.of("code", code, "msg", msg, "sub_code", subCode, "sub_msg", subMsg));
    }

    private Answer wechatAnswer(int status, Map<String, Object> answer) {
        String body = GSON.toJson(answer);
        return new Answer(status, body, wechatHeaders(body));
    }

    private Map<String, String> wechatHeaders(String body) {
        String ts = String.valueOf(Instant.now().getEpochSecond()), nonce = UUID.randomUUID().toString().replace("-", "");
        return Map.of("Wechatpay-Timestamp", ts, "Wechatpay-Nonce", nonce, "Wechatpay-Serial", publicKeyId,
                "Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048", "Request-ID", nonce,
                "Wechatpay-Signature", sign(wechatKey, ts + "\n" + nonce + "\n" + body + "\n"));
    }

    private String encrypt(String text, String nonce, String associatedData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"), new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
            cipher.updateAAD(associatedData.getBytes(UTF_8));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one CONNECT, ends TLS in the tunnel and serves the requests that come through it. */
    private void connect(Socket client) {
        try (client) {
            if (!head(client.getInputStream()).startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(UTF_8));
            SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(client, "localhost", client.getPort(), true);
            tls.setUseClientMode(false);
            InputStream in = new BufferedInputStream(tls.getInputStream());
            OutputStream out = tls.getOutputStream();
            for (String head; !(head = head(in)).isEmpty(); ) {
                String[] lines = head.split("\r\n"), request = lines[0].split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String line : lines) if (line.indexOf(':') > 0) headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
                String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))), UTF_8);
                URI uri = URI.create(request[1]);
                Answer a = uri.getPath().startsWith("/v3/") ? wechat(request[0], uri, headers, body) : alipay(uri, body);
                byte[] data = a.body.getBytes(UTF_8);
                StringBuilder reply = new StringBuilder("HTTP/1.1 " + a.status + (a.status == 200 ? " OK" : " Error") + "\r\n");
                a.headers.forEach((k, v) -> reply.append(k).append(": ").append(v).append("\r\n"));
                reply.append("Content-Type: application/json; charset=utf-8\r\nContent-Length: ").append(data.length).append("\r\n\r\n");
                out.write(reply.toString().getBytes(UTF_8));
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the tunnel
        } finally {
            open.remove(client);
        }
    }

    /** Reads a request head up to its blank line; empty at the end of the stream. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int c, last = 0; last != 0x0d0a0d0a && (c = in.read()) != -1; last = last << 8 | c) head.write(c);
        return head.toString(UTF_8);
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Trusts the gateway's certificate beside the JDK's cacerts, for this JVM's TLS clients. */
    private static void trust(X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
            store.load(in, "changeit".toCharArray());
        }
        store.setCertificateEntry("yupay-gateway-stand-in", cert);
        Path file = Files.createTempFile("gateway-truststore", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", store.getType());
        // The JDK's default context may already exist; replace it too.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return map;
    }

    /** Alipay's signed text: sorted non-empty parameters but sign, as key=value joined by &. */
    private static String content(Map<String, String> params) {
        return new TreeMap<>(params).entrySet().stream().filter(e -> !e.getKey().equals("sign") && !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    private static String sign(PrivateKey key, String text) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key);
            s.update(text.getBytes(UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verify(PublicKey key, String text, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(text.getBytes(UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String time() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String yuan(long fen) {
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    private static long fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).longValueExact();
    }

    private static InputStream resource(String name) {
        return Gateway.class.getResourceAsStream(name);
    }

    private static byte[] pem(String name) {
        try (InputStream in = resource(name)) {
            return Base64.getMimeDecoder().decode(new String(in.readAllBytes(), UTF_8).replaceAll("-----[A-Z ]+-----", ""));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrivateKey privateKey(String name) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(name)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate's serial as the Alipay SDK works it out: MD5 of issuer name and decimal serial, 32 hex digits. */
    private static String certSn(String name) {
        try (InputStream in = resource(name)) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            byte[] md5 = MessageDigest.getInstance("MD5").digest((cert.getIssuerX500Principal().getName() + cert.getSerialNumber()).getBytes(UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PublicKey publicKey(String name) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem(name)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
