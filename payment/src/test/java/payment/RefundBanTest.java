/*
 * Tests /yp refund, reviewed refund requests and /yp ban and /yp unban against one server that all
 * tests share. The server starts once in start() and closes in stop(), and nothing is reset
 * between tests, so each test makes its own fresh orders through order(). order() has the player
 * run yp pay, picks up the new gateway order id and, for paid orders, marks it paid and waits for
 * SUCCESS in yu_payments. Each test then checks four things: printed console and player lines, the
 * gateway's refund records in fen, database rows, and the strings the RefundCompletedEvent
 * listener adds to events. Anything asynchronous is polled through until() or server.await(), each
 * with a 20-second limit.
 */
package payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.Gateway;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Refunds (/yp refund, reviewed refund requests) and bans (/yp ban, /yp unban) on one server. */
class RefundBanTest {

    /**
     * Set once in start() and used by every test and helper, so state such as bans and earlier
     * orders carries over between tests.
     */
    static TestServer server;
    /** Each RefundCompletedEvent as "order amount original player onMainThread". */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The suppression covers the unchecked cast of the loaded class to Class<? extends Event>.
     */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        // The first argument is host.yml's text and turns the gateway on; the second is appended
        // to config.yml and adds an on-refund command, whose filled-in placeholders show up as the
        // "[dispatch] say refunded ..." line awaited in the first test.
        server = TestServer.start("gateway: true\n",
                "commands:\n  on-refund:\n    - \"say refunded {player} {amount} {points} {order}\"\n");
        server.console("join Steve");
        // Admin is joined with op and later acts as the approving reviewer.
        server.console("join Admin op");
        // The class is resolved through the loader of the plugin core, so the listener is
        // registered for the event type the plugin fires and not for a class of the test's own
        // class path.
        Class<? extends Event> type = (Class<? extends Event>) server.core().getClass().getClassLoader()
                .loadClass("org.draridex.yupay.event.RefundCompletedEvent");
        // The listener runs at MONITOR with Vault as the owning plugin and reads each field by
        // reflection, giving entries such as "YPxxx 4.0 10.0 Steve true". The last field records
        // whether the event fired on the primary thread.
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.MONITOR, (listener, event) ->
                events.add(TestServer.call(event, "getOrderId") + " " + TestServer.call(event, "getRefundAmount") + " "
                        + TestServer.call(event, "getOriginalAmount") + " " + TestServer.call(event, "getPlayerName") + " "
                        + Bukkit.isPrimaryThread()), Bukkit.getPluginManager().getPlugin("Vault"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void refundCommandRefundsThroughTheOrdersChannelUpToWhatIsLeft() throws Exception {
        String order = order("Steve", 10, "alipay", true);
        server.console("yp refund " + order + " 4");
        // Amounts print with two decimals; the deduction and the {points} placeholder (0.00 in the
        // dispatch line) are zero for this order.
        server.await("[console] [YuPay] 退款成功: 订单 " + order + "，金额 4.00 元，玩家 Steve，扣除 0");
        server.await("[to Steve] [YuPay] 你的一笔订单已退款 4.00 元。");
        server.await("[dispatch] say refunded Steve 4.00 0.00 " + order);
        until(() -> events.contains(order + " 4.0 10.0 Steve true"));
        // The gateway records refunds in fen, so 4 yuan appears as 400.
        assertEquals(List.of(400L), refunds(order));
        assertEquals(Map.of("refund_status", "PARTIAL_REFUND", "refund_amount", 4.0), refundState(order));
        // A refund run from the console is logged with the operator "CONSOLE" and the order's
        // original amount and channel.
        assertEquals(Map.of("operator", "CONSOLE", "refund_amount", 4.0, "original_amount", 10.0, "pay_method", "alipay"),
                server.row("SELECT operator, refund_amount, original_amount, pay_method FROM yu_refund_logs WHERE order_id = ?", order));

        // 8 asked, 6 left: capped, the order is then fully refunded and refuses a third refund.
        server.console("yp refund " + order + " 8");
        // 10 − 4 leaves 6, so the request for 8 is cut to 6, which gives 600 fen at the gateway
        // and refund_amount 10.0.
        server.await("退款成功: 订单 " + order + "，金额 6.00 元");
        assertEquals(Map.of("refund_status", "FULL_REFUND", "refund_amount", 10.0), refundState(order));
        // With nothing left, the refusal is printed and the gateway list keeps its two entries.
        server.console("yp refund " + order);
        server.await("[console] [YuPay] 该订单已全额退款。");
        assertEquals(List.of(400L, 600L), refunds(order));
        until(() -> events.contains(order + " 6.0 10.0 Steve true"));

        // No amount refunds all that is left, here through WeChat Pay.
        String wechat = order("Steve", 7, "wechat", true);
        // The remaining amount is the whole 7, which gives 700 fen and FULL_REFUND.
        server.console("yp refund " + wechat);
        server.await("退款成功: 订单 " + wechat + "，金额 7.00 元");
        assertEquals(List.of(700L), refunds(wechat));
        assertEquals(Map.of("refund_status", "FULL_REFUND", "refund_amount", 7.0), refundState(wechat));
        assertEquals(Map.of("pay_method", "wechat"), server.row("SELECT pay_method FROM yu_refund_logs WHERE order_id = ?", wechat));

        // Two refunds of one order at once: the second counts what the first refunded.
        String twice = order("Steve", 10, "alipay", true);
        // Both commands are issued before either result is awaited. Each await searches all the
        // output, so the two lines may complete in either order, and 3 + 4 = 7 of 10 gives
        // PARTIAL_REFUND.
        server.console("yp refund " + twice + " 3");
        server.console("yp refund " + twice + " 4");
        server.await("退款成功: 订单 " + twice + "，金额 3.00 元");
        server.await("退款成功: 订单 " + twice + "，金额 4.00 元");
        assertEquals(Map.of("refund_status", "PARTIAL_REFUND", "refund_amount", 7.0), refundState(twice));
    }

    @Test
    void refundCommandRefusals() throws Exception {
        // An order id with no row in yu_payments.
        server.console("yp refund NOSUCHORDER");
        server.await("[console] [YuPay] 找不到该订单。");

        // The order is created but never marked paid, so its status is not SUCCESS.
        String pending = order("Steve", 5, "alipay", false);
        server.console("yp refund " + pending);
        server.await("[console] [YuPay] 该订单未支付成功，无法退款。");

        // A paid order the channel does not know: the channel refuses, nothing is recorded.
        try (var c = server.db(); var ps = c.prepareStatement("INSERT INTO yu_payments (player_uuid, player_name, amount, "
                + "order_id, status, timestamp, pay_method) VALUES (?, 'Steve', 5, 'YPLOST', 'SUCCESS', ?, 'alipay')")) {
            // The row is inserted straight into the database, so the gateway never created YPLOST
            // and refuses to refund it.
            ps.setString(1, uuid("Steve"));
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        }
        server.console("yp refund YPLOST");
        server.await("[console] [YuPay] 支付平台退款失败，请查看控制台日志。");
        // A refund the gateway refuses changes neither refund_status nor refund_amount.
        assertEquals(Map.of("refund_status", "NONE", "refund_amount", 0.0), refundState("YPLOST"));
        assertNull(server.row("SELECT id FROM yu_refund_logs WHERE order_id = 'YPLOST'"));

        // The invalid-amount line is printed while the console call runs, so the output returned
        // by console() already holds it even though the order is unpaid.
        assertTrue(server.console("yp refund " + pending + " abc").stream().anyMatch(l -> l.contains("金额无效")));
        String paid = order("Steve", 5, "alipay", true);
        // "NaN" parses as a double, so it is rejected by the amount check; no gateway refund
        // follows.
        server.console("yp refund " + paid + " NaN");
        server.await("[console] [YuPay] 退款金额无效或超过可退金额。");
        assertTrue(refunds(paid).isEmpty());
        // Steve has no permission, and the refusal comes back within the same console call.
        assertTrue(server.console("as Steve yp refund " + pending).contains("[to Steve] [YuPay] 你没有权限执行此命令。"));
        // Neither the unpaid order nor YPLOST ever reached the gateway's refund list.
        assertTrue(refunds(pending).isEmpty() && refunds("YPLOST").isEmpty());
    }

    @Test
    void refundRequestsAreReviewedOnce() throws Exception {
        String order = order("Steve", 10, "alipay", true);
        // The processor is taken from the core by reflection, because its class lives in the
        // plugin's loader.
        Object refunds = TestServer.call(server.core(), "getRefundProcessor");
        Player admin = Bukkit.getPlayerExact("Admin");
        // A pending request for 3 of the 10-yuan order.
        long approved = request(order, 3);
        // The arguments are (request id, reviewer, approve); true means the review was applied.
        assertEquals(true, TestServer.call(refunds, "reviewRefundRequest", approved, admin, true));
        server.await("[to Steve] [YuPay] 你的退款申请 #" + approved + " 已通过。");
        // The refund runs off the main thread with the reviewer as operator.
        server.await("[to Admin] [YuPay] 退款成功: 订单 " + order + "，金额 3.00 元，玩家 Steve");
        // The event still reports true for the primary thread, although the refund itself ran off
        // it.
        until(() -> events.contains(order + " 3.0 10.0 Steve true"));
        // A player reviewer is stored by UUID; the console is stored as "CONSOLE" (see the
        // rejected request below).
        assertEquals(Map.of("status", "APPROVED", "reviewer", uuid("Admin")),
                server.row("SELECT status, reviewer FROM yu_refund_requests WHERE id = ?", approved));
        assertEquals(Map.of("refund_status", "PARTIAL_REFUND", "refund_amount", 3.0), refundState(order));
        assertEquals(uuid("Admin"), server.row("SELECT operator FROM yu_refund_logs WHERE order_id = ?", order).get("operator"));

        // Reviewed already: neither rejected nor refunded again.
        assertEquals(false, TestServer.call(refunds, "reviewRefundRequest", approved, Bukkit.getConsoleSender(), false));
        // The second review of an already reviewed request returned false and left the stored
        // status alone.
        assertEquals("APPROVED", server.row("SELECT status FROM yu_refund_requests WHERE id = ?", approved).get("status"));

        // 7 is exactly what is left after 3 of 10, so the rejection below cannot come from an
        // over-large amount.
        long rejected = request(order, 7);
        assertEquals(true, TestServer.call(refunds, "reviewRefundRequest", rejected, Bukkit.getConsoleSender(), false));
        server.await("[to Steve] [YuPay] 你的退款申请 #" + rejected + " 已被拒绝。");
        assertEquals(Map.of("status", "REJECTED", "reviewer", "CONSOLE"),
                server.row("SELECT status, reviewer FROM yu_refund_requests WHERE id = ?", rejected));
        // Rejecting sends no refund to the gateway, so only the earlier 300 fen remains.
        assertEquals(List.of(300L), refunds(order));
        assertEquals(Map.of("refund_status", "PARTIAL_REFUND", "refund_amount", 3.0), refundState(order));
        // The refused second review of the approved request sent Steve no rejection message.
        assertFalse(server.printed("你的退款申请 #" + approved + " 已被拒绝"));
    }

    @Test
    void bannedPlayerCannotPayUntilUnbanned() throws Exception {
        server.console("join Alex");
        // The command's reply names the player and reason; the log line awaited next names the
        // player by UUID.
        assertTrue(server.console("yp ban Alex 刷单").contains("[console] [YuPay] 已禁止 Alex 支付，原因: 刷单"));
        server.await("已封禁 " + uuid("Alex") + "，原因: 刷单");
        // The order count is taken before any attempt to pay while banned, so the later comparison
        // proves that no banned attempt created a gateway order.
        int orders = server.gateway().orders.size();
        assertTrue(server.console("as Alex yp pay 10 alipay link").contains("[to Alex] [YuPay] 你已被禁止支付。原因: 刷单"));

        // An offline player by UUID, with the default reason; a name that is neither online nor a UUID.
        assertTrue(server.console("yp ban " + uuid("Bob")).contains("[console] [YuPay] 已禁止 " + uuid("Bob") + " 支付，原因: 管理员封禁"));
        // Bob is offline, so he is banned by UUID, and with no reason given the default reason is
        // used.
        server.await("已封禁 " + uuid("Bob") + "，原因: 管理员封禁");
        // "Carl" is neither an online name nor a UUID, so nothing is banned.
        assertTrue(server.console("yp ban Carl").contains("[console] [YuPay] 找不到玩家 Carl（需在线玩家名或 UUID）。"));
        // The ban was made by UUID before Bob joined. It applies after he joins only because the
        // UUID the host gives him equals uuid("Bob").
        server.console("join Bob");
        assertTrue(server.console("as Bob yp pay 10 alipay link").contains("[to Bob] [YuPay] 你已被禁止支付。原因: 管理员封禁"));
        assertEquals(orders, server.gateway().orders.size());

        assertTrue(server.console("yp unban Alex").contains("[console] [YuPay] 已解除 Alex 的支付禁令。"));
        server.await("已解封 " + uuid("Alex"));
        // order() waits for a new gateway order and would time out if Alex were still banned.
        order("Alex", 10, "alipay", false);
        // Unbanning Alex leaves Bob's ban in place.
        assertTrue(server.console("as Bob yp pay 10 alipay link").contains("[to Bob] [YuPay] 你已被禁止支付。原因: 管理员封禁"));
    }

    /** The player pays through the channel (the gateway then knows the order); paid: the notification completes it. */
    static String order(String player, int amount, String channel, boolean paid) throws Exception {
        // The keys are copied before paying, so the new order is the first key missing from this
        // snapshot. This relies on no other order being created at the same time.
        Set<String> before = Set.copyOf(server.gateway().orders.keySet());
        server.console("as " + player + " yp pay " + amount + " " + channel + " link");
        // until() keeps polling while the filter finds no new key and orElse gives null.
        String order = until(() -> server.gateway().orders.keySet().stream().filter(k -> !before.contains(k)).findFirst().orElse(null));
        if (paid) {
            // Marking the order paid makes the gateway notify the plugin, which sets the status to
            // SUCCESS asynchronously; the loop below waits for that.
            server.gateway().markPaid(order);
            until(() -> "SUCCESS".equals(server.row("SELECT status FROM yu_payments WHERE order_id = ?", order).get("status")));
        }
        return order;
    }

    /** A pending refund request of Steve's, as another part of the program would file it; gives its id. */
    static long request(String order, double amount) throws Exception {
        // The request is filed as Steve's, with original_amount fixed at 10, matching the 10-yuan
        // orders it is used with.
        try (var c = server.db(); var ps = c.prepareStatement("INSERT INTO yu_refund_requests (requester, order_id, "
                + "requested_amount, original_amount, created_time) VALUES (?, ?, ?, 10, ?)")) {
            ps.setString(1, uuid("Steve"));
            ps.setString(2, order);
            ps.setDouble(3, amount);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
        // MAX(id) is the row just inserted, since nothing else files requests while a test runs.
        return ((Number) server.row("SELECT MAX(id) AS id FROM yu_refund_requests").get("id")).longValue();
    }

    static Map<String, Object> refundState(String order) throws Exception {
        // Returns null when the order has no payment row.
        return server.row("SELECT refund_status, refund_amount FROM yu_payments WHERE order_id = ?", order);
    }

    static List<Long> refunds(String order) {
        // Returns the amounts in fen of every refund the gateway recorded for the order, in the
        // order they were recorded; the list is empty when there are none.
        return server.gateway().refunds.stream().filter(r -> r.orderId().equals(order)).map(Gateway.Refund::fen).toList();
    }

    static String uuid(String name) {
        // This is the name-based (version 3) UUID of "OfflinePlayer:" plus the name, the form
        // Bukkit gives players in offline mode. Ban rows and operator and reviewer columns are
        // compared against it.
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    static <T> T until(Callable<T> probe) throws Exception {
        // Polls every 50 ms for up to 20 seconds. A probe that throws ends the wait at once with
        // that exception.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = probe.call();
            // Both null and Boolean.FALSE mean "not yet", so a probe can return either a looked-up
            // value or a boolean condition.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        // On timeout the failure includes all the host output, to show what the plugin printed
        // instead.
        throw new AssertionError("timed out; output:\n" + String.join("\n", server.host.output()));
    }
}
