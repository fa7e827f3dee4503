package payment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import host.HostMap;
import host.HostPlayer;
import host.Standins;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;

/** Paying: /yp pay, the order and its QR code, the gateway's notification and the rewards. */
class PayTest {

    static final String STEVE = HostPlayer.uuid("Steve").toString();
    static final String OK = "[to Steve] [YuPay] 支付成功";

    @Test
    void paysOnEachChannelAndCompletesWithRewards() throws Exception {
        try (TestServer s = start("gateway: true\n", "commands:\n  on-success: [\"say thanks {player} {amount} {points}\"]\n")) {
            List<Object> created = listen("PaymentOrderCreatedEvent", null), completed = listen("PaymentCompletedEvent", null),
                    changed = listen("PlayerPointsChangedEvent", null);

            // Alipay, text QR: its lines decode back to the gateway's URL; the order row waits PENDING.
            int from = s.host.output().size();
            String alipay = pay(s, "10 alipay text");
            List<String> out = s.host.output();
            int head = indexOf(out, from, "订单已创建，请扫码支付 10.00 元"), foot = indexOf(out, head, "订单号: " + alipay);
            assertEquals("https://qr.alipay.com/" + alipay, decode(textGrid(out.subList(head + 1, foot))));
            assertEquals(Map.of("status", "PENDING", "pay_method", "alipay", "amount", 10.0),
                    s.row("SELECT status, pay_method, amount FROM yu_payments WHERE order_id = ?", alipay));
            assertEquals("https://qr.alipay.com/" + alipay, TestServer.call(created.get(0), "getQrCodeUrl"));

            paid(s, alipay, OK + "！已获得 1000 奖励");
            awaitFrom(s, from, "[dispatch] say thanks Steve 10.0 1000");
            assertEquals(1000.0, Standins.vaultBalance("Steve"));
            assertEquals("SUCCESS", column(s, alipay, "status"));
            assertEquals("alipay", TestServer.call(completed.get(0), "getPayMethod"));
            assertEquals(1000.0, TestServer.call(completed.get(0), "getPointsEarned"));
            assertEquals(1000.0, TestServer.call(changed.get(0), "getDelta"));
            assertEquals("ENTITY_PLAYER_LEVELUP", last(player().sounds));

            // WeChat, link: qrcode.api-url + the encoded code_url, clickable.
            from = s.host.output().size();
            String wechat = pay(s, "12 wechat link");
            awaitFrom(s, from, "[click: open_url https://api.qrserver.com/v1/create-qr-code/?size=200x200&data="
                    + URLEncoder.encode("weixin://wxpay/bizpayurl?pr=" + wechat, UTF_8) + "]");
            assertEquals("wechat", column(s, wechat, "pay_method"));
            paid(s, wechat, OK + "！已获得 1200 奖励");
            assertEquals(2200.0, Standins.vaultBalance("Steve"));
            assertEquals("wechat", TestServer.call(completed.get(1), "getPayMethod"));

            // Map: the map in the player's hand holds the same QR code.
            from = s.host.output().size();
            String mapped = pay(s, "5 alipay map");
            awaitFrom(s, from, "二维码地图已放到你的手上");
            assertEquals("https://qr.alipay.com/" + mapped, decode(mapGrid(Bukkit.getMap(last(player().maps)))));
            paid(s, mapped, OK + "！已获得 500 奖励");

            // -n: a FREE_ order completes without any reward.
            from = s.host.output().size();
            String free = pay(s, "3 wechat link -n");
            assertTrue(free.startsWith("FREE_"), free);
            paid(s, free, "[to Steve] [YuPay] 支付成功！感谢你的支持！");
            assertEquals(2700.0, Standins.vaultBalance("Steve"));
            assertEquals(true, TestServer.call(completed.get(3), "isNoReward"));
            assertEquals("BLOCK_NOTE_BLOCK_PLING", last(player().sounds));
            assertEquals(3, changed.size());
            Thread.sleep(300);
            assertFalse(s.printed("say thanks Steve 3.0"));

            // Paid while Steve is offline: the reward still reaches his account.
            String away = pay(s, "4 wechat link");
            s.console("quit Steve");
            assertTrue(s.gateway().markPaid(away).endsWith("-> 200"));
            s.await("[vault] Steve +400.00 -> 3100.00");
        }
    }

    @Test
    void tierRules() throws Exception {
        String tiers = "commands:\n"
                + "  on-single-achieved:\n"
                + "    - {amount: 30, commands: [\"give {player} gold {amount} {required} {points}\"]}\n"
                + "    - {amount: 10, commands: [\"give {player} iron {amount}\"]}\n"
                + "  on-total-achieved:\n"
                + "    - {total: 20, commands: [\"give {player} diamond {total}\"]}\n"
                + "  on-recent-achieved:\n"
                + "    - {time: 3600000, total: 50, commands: [\"say recent {player} {recent} {required} {timerange}\"]}\n";
        try (TestServer s = start("gateway: true\n", tiers)) {
            // 10: the single tier of 10 only; total 10 and recent 10 are below their tiers.
            List<String> first = payAndPaid(s, "10 alipay", 1);
            assertEquals(List.of("[dispatch] give Steve iron 10.00"), first);
            // 12: total 22 reaches 20 once; recent 22 stays below 50.
            List<String> second = payAndPaid(s, "12 wechat", 2);
            assertTrue(second.containsAll(List.of("[dispatch] give Steve iron 12.00", "[dispatch] give Steve diamond 20.0")), second::toString);
            // 30: every single tier at or below it (each tier's commands run in a task of their own, so
            // in either order); the total tier is not run again; recent 52 in the last hour reaches 50.
            List<String> third = payAndPaid(s, "30 alipay", 3);
            assertEquals(List.of("[dispatch] give Steve gold 30.00 30.0 3000", "[dispatch] give Steve iron 30.00"),
                    third.stream().filter(l -> l.contains("give")).sorted().collect(Collectors.toList()));
            assertTrue(third.contains("[dispatch] say recent Steve 52.00 50.0 1小时"), third::toString);
            Thread.sleep(300);
            assertEquals(1, s.host.output().stream().filter(l -> l.contains("diamond")).count());
            assertEquals(1, ((Number) s.row("SELECT COUNT(*) n FROM yu_total_levels WHERE player_uuid = ?", STEVE).get("n")).intValue());
        }
    }

    @Test
    void refusalsAndLimits() throws Exception {
        TestServer prepared = TestServer.prepare("gateway: true\n", "pay:\n  min-amount: 1\n  max-amount: 100\n  max-daily-amount: 150\n");
        // The WeChat merchant key the gateway does not know: every WeChat order is refused.
        Files.writeString(prepared.data.resolve("pems/apiclient_key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(newKey().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        try (TestServer s = prepared.start()) {
            s.console("join Steve");
            assertTrue(run(s, "yp pay 10").contains("[console] 该命令只能由玩家执行。"));
            assertTrue(run(s, "as Steve yp pay").contains("用法: /yp pay <金额>"));
            assertTrue(run(s, "as Steve yp pay abc").contains("金额无效"));
            assertTrue(run(s, "as Steve yp pay NaN").contains("金额无效"));
            assertTrue(run(s, "as Steve yp pay 0.5").contains("支付金额不能低于 1.00 元"));
            assertTrue(run(s, "as Steve yp pay 100.5").contains("单笔支付金额不能高于 100.00 元"));
            assertTrue(run(s, "as Steve yp pay 10 paypal text").contains("支付方式 paypal 不可用"));
            List<Object> pre = listen("PrePaymentEvent", e -> {
                if ((double) TestServer.call(e, "getAmount") == 42) {
                    TestServer.call(e, "setCancelled", true);
                    TestServer.call(e, "setCancelReason", "维护中");
                }
            });
            assertTrue(run(s, "as Steve yp pay 42 alipay").contains("支付已被取消: 维护中"));
            assertEquals(1, pre.size());

            // The channel gives no QR code: order-failed and PaymentFailedEvent.
            List<Object> failed = listen("PaymentFailedEvent", null);
            int from = s.host.output().size();
            s.console("as Steve yp pay 10 wechat");
            awaitFrom(s, from, "[to Steve] [YuPay] 订单创建失败");
            assertEquals("wechat", TestServer.call(failed.get(0), "getPayMethod"));
            assertFalse(String.join("\n", s.host.output().subList(from, s.host.output().size())).contains("订单号"));

            // The daily limit counts the paid orders of the last 24 hours: 100 + 50 fits, 100 + 60 does not.
            payAndPaid(s, "100 alipay", 0);
            assertTrue(run(s, "as Steve yp pay 60 alipay").contains("已超过 24 小时内的支付上限 150.00 元"));
            pay(s, "50 alipay");

            try (var c = s.db(); var ps = c.prepareStatement("INSERT INTO yu_banned_players (player_uuid, banned_time, reason) VALUES (?, 0, ?)")) {
                ps.setString(1, STEVE);
                ps.setString(2, "刷单");
                ps.executeUpdate();
            }
            assertTrue(run(s, "as Steve yp pay 10 alipay").contains("你已被禁止支付。原因: 刷单"));
        }
    }

    @Test
    void anotherPluginsListenerCancelsAndHears() throws Exception {
        TestServer prepared = TestServer.prepare("gateway: true\n", "");
        Path dir = Files.createDirectories(prepared.dir.resolve("listener/listen"));
        Files.writeString(dir.resolve("Listen.java"), "package listen;\nimport org.bukkit.event.EventHandler;\nimport org.draridex.yupay.event.*;\n"
                + "public class Listen extends org.bukkit.plugin.java.JavaPlugin implements org.bukkit.event.Listener {\n"
                + "  public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }\n"
                + "  @EventHandler public void pre(PrePaymentEvent e) { if (e.getAmount() == 13) { e.setCancelled(true); e.setCancelReason(\"unlucky\"); } }\n"
                + "  @EventHandler public void done(PaymentCompletedEvent e) { getLogger().info(\"heard \" + e.getOrderId()); }\n}\n");
        Files.writeString(dir.resolveSibling("plugin.yml"), "name: Listen\nversion: 1\nmain: listen.Listen\nsoftdepend: [YuPay]\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path")
                + File.pathSeparator + System.getProperty("yupay.pluginJar"), dir.resolve("Listen.java").toString()));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(prepared.dir.resolve("plugins/Listen.jar")))) {
            for (String entry : new String[]{"plugin.yml", "listen/Listen.class"}) {
                jar.putNextEntry(new JarEntry(entry));
                jar.write(Files.readAllBytes(dir.resolveSibling(entry)));
            }
        }
        try (TestServer s = prepared.start()) {
            s.console("join Steve");
            assertTrue(run(s, "as Steve yp pay 13 alipay").contains("[to Steve] [YuPay] 支付已被取消: unlucky"));
            assertFalse(s.printed("created (console: paid"));
            String order = pay(s, "10 alipay");
            paid(s, order, OK);
            s.await("[Listen] INFO heard " + order);
        }
    }

    @Test
    void noticesThatMustChangeNothingAndCallbackRefusals() throws Exception {
        try (TestServer s = start("gateway: true\n", "", "callback:\n", "callback:\n  allowed-ips: [\"127.0.0.1\"]\n")) {
            String alipay = pay(s, "10 alipay"), wechat = pay(s, "12 wechat");
            PrivateKey gatewayAlipay = key("alipay-private.pem"), gatewayWechat = key("wechatpay-private.pem"), forger = newKey();
            String path = "/pay/alipay/notify";
            String app = "2021000000000001", success = "TRADE_SUCCESS";
            assertEquals(400, post(s, path, Map.of(), alipayNotice(null, app, alipay, success)));
            assertEquals(400, post(s, path, Map.of(), alipayNotice(forger, app, alipay, success)));
            assertEquals(400, post(s, path, Map.of(), alipayNotice(gatewayAlipay, "2021000000000002", alipay, success)));
            assertEquals(200, post(s, path, Map.of(), alipayNotice(gatewayAlipay, app, alipay, "WAIT_BUYER_PAY")));
            assertTrue(s.printed("回调交易状态不是成功: WAIT_BUYER_PAY"));
            // Signed as the gateway would, but the active query finds the order unpaid: not "success", so Alipay sends it again.
            assertEquals(500, post(s, path, Map.of(), alipayNotice(gatewayAlipay, app, alipay, success)));
            assertTrue(s.printed("支付宝回调的订单校验失败: " + alipay));

            String key = "d010543b0c4608cc7737655291e0ba76";
            String body = wechatNotice(key, wechat, "SUCCESS");
            assertEquals(400, post(s, "/wechat/notify", Map.of(), body));
            assertEquals(400, post(s, "/wechat/notify", wechatHeaders(forger, body), body));
            String badKey = wechatNotice("0".repeat(32), wechat, "SUCCESS");
            assertEquals(400, post(s, "/wechat/notify", wechatHeaders(gatewayWechat, badKey), badKey));
            String notPaid = wechatNotice(key, wechat, "NOTPAY");
            assertEquals(200, post(s, "/wechat/notify", wechatHeaders(gatewayWechat, notPaid), notPaid));
            tick();
            assertEquals("PENDING", column(s, alipay, "status"));
            assertEquals("PENDING", column(s, wechat, "status"));
            assertEquals(0.0, Standins.vaultBalance("Steve"));
            assertFalse(s.printed(OK));

            // A repeated notification of a completed order gives nothing again.
            paid(s, alipay, OK);
            assertTrue(s.gateway().markPaid(alipay).endsWith("-> 200"));
            tick();
            assertEquals(1000.0, Standins.vaultBalance("Steve"));
            assertEquals(1, s.host.output().stream().filter(l -> l.startsWith(OK)).count());

            // The callback server: source outside the whitelist, method, path, body size.
            assertEquals(403, http(s, "127.0.0.2", "POST", path, Map.of(), ""));
            assertEquals(405, http(s, "127.0.0.1", "PUT", path, Map.of(), ""));
            assertEquals(404, post(s, "/pay/other", Map.of(), ""));
            assertEquals(413, post(s, path, Map.of(), "x".repeat(70_000)));
        }
    }

    @Test
    void rewardsFollowTheEconomyThatIsThere() throws Exception {
        // PlayerPoints: amount × rate in whole points (10.50 × 1.5 = 15.75 → 15).
        try (TestServer s = start("gateway: true\n", "economy:\n  type: playerpoints\n  rate: 1.5\n")) {
            List<Object> changed = listen("PlayerPointsChangedEvent", null);
            payAndPaid(s, "10.5 alipay", 0);
            assertTrue(s.printed(OK + "！已获得 15 奖励"));
            assertEquals(15, Standins.points("Steve"));
            assertEquals("playerpoints", TestServer.call(changed.get(0), "getEconomyType"));
        }
        // 19.9 × 100 is 1990 points, not the 1989 that 1989.9999999999998 would truncate to.
        try (TestServer s = start("gateway: true\n", "economy:\n  type: playerpoints\n  rate: 100\n")) {
            payAndPaid(s, "19.9 alipay", 0);
            assertEquals(1990, Standins.points("Steve"));
        }
        // No Vault: economy-not-ready; single tiers still run, total tiers need the deposit.
        String tiers = "commands:\n  on-single-achieved: [{amount: 1, commands: [\"say single {player}\"]}]\n"
                + "  on-total-achieved: [{total: 1, commands: [\"say total {player}\"]}]\n";
        try (TestServer s = start("gateway: true\nvault: false\n", tiers)) {
            String id = pay(s, "10 wechat");
            paid(s, id, "[to Steve] [YuPay] 支付成功，但经济系统未就绪");
            awaitFrom(s, 0, "[dispatch] say single Steve");
            Thread.sleep(300);
            assertFalse(s.printed("say total"));
            assertEquals("SUCCESS", column(s, id, "status"));
        }
    }

    @Test
    void alipayInCertificateModePaysAndRefunds() throws Exception {
        try (TestServer s = start("gateway: true\n", "", "mode: public_key", "mode: cert")) {
            assertTrue(s.printed("支付宝初始化成功（模式: cert）"));
            String order = pay(s, "10 alipay link");
            paid(s, order, OK + "！已获得 1000 奖励");
            assertEquals(1000.0, Standins.vaultBalance("Steve"));
            s.console("yp refund " + order + " 2");
            s.await("[console] [YuPay] 退款成功: 订单 " + order + "，金额 2.00 元");
            assertEquals(200L, s.gateway().refunds.get(0).fen());
            assertEquals("PARTIAL_REFUND", column(s, order, "refund_status"));
        }
    }

    @Test
    void alipayAndCommandAmountsKeepTheirDecimalPointInAnyLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try (TestServer s = start("gateway: true\n", "commands:\n  on-refund: [\"say refunded {amount}\"]\n")) {
            String order = pay(s, "10 alipay link");
            paid(s, order, OK);
            s.console("yp refund " + order + " 2.5");
            s.await("[gateway] order " + order + " refunded 2.50");
            s.await("[dispatch] say refunded 2.50");
        } finally {
            Locale.setDefault(before);
        }
    }

    // ---- driving the host ----

    /** A started server (config.yml with the extra keys, replacements made) where Steve is online. */
    static TestServer start(String hostYml, String extra, String... replace) throws Exception {
        TestServer s = TestServer.prepare(hostYml, extra);
        String config = Files.readString(s.data.resolve("config.yml"));
        for (int i = 0; i < replace.length; i += 2) config = config.replace(replace[i], replace[i + 1]);
        Files.writeString(s.data.resolve("config.yml"), config);
        s.start().console("join Steve");
        return s;
    }

    /** Steve types /yp pay with the arguments; returns the order id from the QR footer. */
    static String pay(TestServer s, String args) throws Exception {
        int from = s.host.output().size();
        s.console("as Steve yp pay " + args);
        String footer = awaitFrom(s, from, "[to Steve] [YuPay] 订单号: ");
        return footer.substring(footer.indexOf("订单号: ") + 5).split(" ")[0];
    }

    /** The gateway marks the order paid; waits for the player's message. */
    static void paid(TestServer s, String order, String message) throws Exception {
        int from = s.host.output().size();
        assertTrue(s.gateway().markPaid(order).endsWith("-> 200"));
        awaitFrom(s, from, message);
        tick();
    }

    /** Waits for the main thread's next tick: the sync tasks scheduled before it have run. */
    static void tick() throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("YuPay"), () -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    /** Everything a console line printed while it ran, as one text. */
    static String run(TestServer s, String line) {
        return String.join("\n", s.console(line));
    }

    /** Pays and completes an order; returns the commands dispatched for it (expected count). */
    static List<String> payAndPaid(TestServer s, String args, int expectedDispatches) throws Exception {
        String id = pay(s, args);
        int from = s.host.output().size();
        paid(s, id, OK);
        List<String> dispatched = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<String> out = s.host.output();
            dispatched = out.subList(from, out.size()).stream().filter(l -> l.startsWith("[dispatch]")).collect(Collectors.toList());
            if (dispatched.size() >= expectedDispatches) break;
        }
        return dispatched;
    }

    /** The first line from index from on that contains the text, waiting for it up to 20 s. */
    static String awaitFrom(TestServer s, int from, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<String> out = s.host.output();
            int at = indexOf(out, from, text);
            if (at >= 0) return out.get(at);
        }
        throw new AssertionError("no output containing '" + text + "' in:\n" + String.join("\n", s.host.output()));
    }

    static int indexOf(List<String> out, int from, String text) {
        for (int i = from; i < out.size(); i++) if (out.get(i).contains(text)) return i;
        return -1;
    }

    /** Records the plugin's event of that name (optionally acting on it) in the returned list. */
    static List<Object> listen(String event, Consumer<Object> action) throws Exception {
        var plugin = Bukkit.getPluginManager().getPlugin("YuPay");
        Class<? extends Event> type = Class.forName("org.draridex.yupay.event." + event, true,
                TestServer.call(plugin, "getCore").getClass().getClassLoader()).asSubclass(Event.class);
        List<Object> seen = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.NORMAL, (l, e) -> {
            if (!type.isInstance(e)) return;
            seen.add(e);
            if (action != null) action.accept(e);
        }, plugin);
        return seen;
    }

    static Object column(TestServer s, String order, String column) throws Exception {
        return s.row("SELECT " + column + " FROM yu_payments WHERE order_id = ?", order).get(column);
    }

    static HostPlayer player() {
        return (HostPlayer) Bukkit.getPlayerExact("Steve");
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    // ---- QR codes ----

    /** The text QR's lines as rows of modules: "██" a dark one ('#'), a space a light one. */
    static List<String> textGrid(List<String> lines) {
        return lines.stream().map(l -> l.substring("[to Steve] ".length()).replace("██", "#")).collect(Collectors.toList());
    }

    static List<String> mapGrid(MapView view) {
        HostMap map = (HostMap) view;
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < 128; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 128; x++) row.append(map.getPixel(x, y) != map.getPixel(0, 0) ? '#' : ' ');
            rows.add(row.toString());
        }
        return rows;
    }

    /** Reads the QR code of rows of modules ('#' dark), drawn 4 pixels a module on a white margin, as a pure barcode. */
    static String decode(List<String> rows) throws Exception {
        int scale = 4, pad = 16, width = rows.stream().mapToInt(String::length).max().orElse(0) * scale + 2 * pad;
        int height = rows.size() * scale + 2 * pad;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int gx = (x - pad) / scale, gy = (y - pad) / scale;
                boolean dark = x >= pad && y >= pad && gy < rows.size() && gx < rows.get(gy).length() && rows.get(gy).charAt(gx) == '#';
                pixels[y * width + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    // ---- notifications and HTTP ----

    static String alipayNotice(PrivateKey signer, String appId, String order, String status) throws Exception {
        Map<String, String> form = new TreeMap<>(Map.of("app_id", appId, "out_trade_no", order, "trade_status", status,
                "total_amount", "10.00", "charset", "UTF-8"));
        if (signer != null) form.put("sign", sign(signer, form.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"))));
        form.put("sign_type", "RSA2");
        return form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8)).collect(Collectors.joining("&"));
    }

    static String wechatNotice(String apiV3Key, String order, String state) throws Exception {
        String transaction = "{\"appid\":\"wx0000000000000001\",\"mchid\":\"1900000001\",\"out_trade_no\":\"" + order
                + "\",\"trade_state\":\"" + state + "\",\"amount\":{\"total\":1200,\"currency\":\"CNY\"}}";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"), new GCMParameterSpec(128, "0123456789ab".getBytes(UTF_8)));
        cipher.updateAAD("transaction".getBytes(UTF_8));
        return "{\"id\":\"n1\",\"create_time\":\"2026-01-01T00:00:00+08:00\",\"resource_type\":\"encrypt-resource\","
                + "\"event_type\":\"TRANSACTION.SUCCESS\",\"resource\":{\"original_type\":\"transaction\",\"algorithm\":\"AEAD_AES_256_GCM\","
                + "\"associated_data\":\"transaction\",\"nonce\":\"0123456789ab\",\"ciphertext\":\""
                + Base64.getEncoder().encodeToString(cipher.doFinal(transaction.getBytes(UTF_8))) + "\"}}";
    }

    static Map<String, String> wechatHeaders(PrivateKey signer, String body) throws Exception {
        String ts = String.valueOf(Instant.now().getEpochSecond()), nonce = "n" + System.nanoTime();
        return Map.of("Wechatpay-Timestamp", ts, "Wechatpay-Nonce", nonce, "Wechatpay-Serial", "PUB_KEY_ID_0119000000012025010100000000000001",
                "Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048", "Wechatpay-Signature", sign(signer, ts + "\n" + nonce + "\n" + body + "\n"));
    }

    static int post(TestServer s, String path, Map<String, String> headers, String body) throws Exception {
        return http(s, "127.0.0.1", "POST", path, headers, body);
    }

    /** One HTTP/1.1 request to the callback server from the given local address; the status. */
    static int http(TestServer s, String from, String method, String path, Map<String, String> headers, String body) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), s.callbackPort, InetAddress.getByName(from), 0)) {
            byte[] data = body.getBytes(UTF_8);
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + "Content-Length: " + data.length + "\r\n");
            headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            socket.getOutputStream().write((head + "\r\n").getBytes(UTF_8));
            socket.getOutputStream().write(data);
            return Integer.parseInt(new String(socket.getInputStream().readAllBytes(), UTF_8).split(" ")[1]);
        }
    }

    static PrivateKey key(String name) throws Exception {
        String pem = new String(TestServer.resource("gateway/" + name), UTF_8).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    static PrivateKey newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair().getPrivate();
    }

    static String sign(PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
