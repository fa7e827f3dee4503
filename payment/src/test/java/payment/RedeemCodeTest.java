/*
 * Drives the redeem-code feature end to end through console commands on a started TestServer, then
 * checks printed lines, dispatched commands, database rows, balances and the plugin's own events.
 * Each test opens a server in try-with-resources, joins players, and runs "yp code" sub-commands
 * either as console or through "as <player>". The helpers reach into the core by reflection:
 * listen captures fired events, manager and map expose the redeem manager's live maps, and
 * awaitNewOrder, ticks and until wait for asynchronous work before anything is asserted. The paid
 * tests need "gateway: true" in the first start argument and use markPaid to deliver a payment
 * notification.
 */
package payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import host.HostPlayer;
import host.Standins;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Redeem codes: /yp code as admins and players use it, the free and the paid path, the reservation. */
class RedeemCodeTest {

    /**
     * Bound to one code per query; the tests pass codes upper-cased (e.g. "GIFT" after creating
     * "gift") because the printed messages show creation storing them that way.
     */
    private static final String CODES = "SELECT * FROM yu_redeem_codes WHERE code = ?";

    /** Events of the given class (the plugin's own, by name) that the YuPay core fires from now on. */
    private static List<Object> listen(TestServer server, String eventName) throws Exception {
        Object core = server.core();
        // Loads the event class through the core's own class loader so it is the same Class the
        // plugin fires; asSubclass fails at once if the named class is not an Event.
        Class<? extends Event> type = Class.forName("org.draridex.yupay.event." + eventName, true,
                core.getClass().getClassLoader()).asSubclass(Event.class);
        // Copy-on-write because events can be fired off the test thread, e.g. after markPaid,
        // while the test reads size and elements.
        List<Object> fired = new CopyOnWriteArrayList<>();
        // Registered at MONITOR with Vault as the owning plugin, so the test needs no plugin of
        // its own; the empty Listener is only a registration handle and the executor lambda
        // records each event. Only events fired after this call are seen, which is why tests call
        // listen before creating codes.
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.MONITOR,
                (l, e) -> fired.add(e), Bukkit.getPluginManager().getPlugin("Vault"));
        return fired;
    }

    private static Object manager(TestServer server) {
        // Reflective call; later field reads depend on the core handing back this same manager
        // instance.
        return TestServer.call(server.core(), "getRedeemCodeManager");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object owner, String field) throws Exception {
        // Reads a public field and casts it unchecked; the map is the live object, so later
        // lookups see the plugin's changes, which until and the cleanup test rely on.
        return (Map<String, Object>) owner.getClass().getField(field).get(owner);
    }

    private static boolean any(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    private static void assertPrinted(List<String> lines, String text) {
        // The message supplier prints every captured line, so a failure shows what was actually
        // printed.
        assertTrue(any(lines, text), () -> "no '" + text + "' in " + lines);
    }

    @Test
    void freeCodeRedeemsAtOnceUntilDepleted() throws Exception {
        // Both start arguments empty: no gateway, which a free code does not need.
        try (TestServer server = TestServer.start("", "")) {
            server.console("join Steve");
            server.console("join Alex");
            server.console("join Bob");
            List<Object> redeemed = listen(server, "RedeemCodeRedeemedEvent");
            List<Object> lifetime = listen(server, "RedeemCodeLifetimeEvent");
            // Two uses, 50 Vault money, and two commands split by ';' with placeholders.
            assertPrinted(server.console("yp code create --code gift --economy vault --eco-amount 50 --max-uses 2"
                    + " --commands \"give {player} diamond 1;say {code} {amount}\""), "卡密 GIFT 创建成功");

            // A plain redeem only shows the confirmation (reward, commands with placeholders
            // unexpanded, confirm and cancel buttons) and grants nothing, as the zero balance
            // proves.
            List<String> confirm = server.console("as Steve yp code redeem gift");
            assertPrinted(confirm, "[to Steve] [YuPay] 可获得: vault 50.00");
            assertPrinted(confirm, "将执行: give {player} diamond 1;say {code} {amount}");
            assertPrinted(confirm, "[确认兑换]    [取消] [click: run_command /yp code redeem-confirm GIFT]"
                    + " [click: run_command /yp code redeem-cancel GIFT]");
            assertEquals(0, Standins.vaultBalance("Steve"));

            assertPrinted(server.console("as Steve yp code redeem-confirm gift"), "[to Steve] [YuPay] 卡密 GIFT 兑换成功！");
            // The confirm above is case-insensitive; {player} expands to the name, {code} to the
            // upper-cased code, and {amount} to the amount paid, 0.00 here, not the 50 economy
            // reward.
            server.await("[dispatch] give Steve diamond 1");
            server.await("[dispatch] say GIFT 0.00");
            assertEquals(50, Standins.vaultBalance("Steve"));
            Map<String, Object> log = server.row("SELECT * FROM yu_redeem_logs WHERE code = 'GIFT'");
            assertEquals("Steve", log.get("player_name"));
            assertEquals(HostPlayer.uuid("Steve").toString(), log.get("player_uuid"));
            // A free redemption creates no payment order, so the log has no order id.
            assertNull(log.get("order_id"));
            assertEquals(1, server.row(CODES, "GIFT").get("used_count"));
            assertEquals(1, redeemed.size());
            Object event = redeemed.get(0);
            assertEquals("GIFT", TestServer.call(event, "getCode"));
            assertEquals(HostPlayer.uuid("Steve"), TestServer.call(event, "getPlayerUUID"));
            // The event separates money paid (0.0) from the economy reward (50.0).
            assertEquals(0.0, TestServer.call(event, "getAmountPaid"));
            assertEquals(50.0, TestServer.call(event, "getEconomyAmount"));
            assertEquals(true, TestServer.call(event, "hasCommands"));
            // Lifetime events fire only on a status change; after 1 of 2 uses the code is still
            // ACTIVE.
            assertTrue(lifetime.isEmpty());

            // The per-player duplicate check guards both redeem and redeem-confirm, and the
            // balance stays at 50.
            assertPrinted(server.console("as Steve yp code redeem GIFT"), "[to Steve] [YuPay] 你已经兑换过该卡密。");
            assertPrinted(server.console("as Steve yp code redeem-confirm GIFT"), "你已经兑换过该卡密。");
            assertEquals(50, Standins.vaultBalance("Steve"));

            // The second of two uses depletes the code.
            server.console("as Alex yp code redeem-confirm gift");
            // used_count reaching max-uses 2 sets DEPLETED and fires exactly one lifetime event,
            // ACTIVE to DEPLETED.
            assertEquals("DEPLETED", server.row(CODES, "GIFT").get("status"));
            assertEquals(1, lifetime.size());
            assertEquals("ACTIVE", TestServer.call(lifetime.get(0), "getOldStatus"));
            assertEquals("DEPLETED", TestServer.call(lifetime.get(0), "getNewStatus"));
            // Bob is refused with the depleted message and gets nothing.
            assertPrinted(server.console("as Bob yp code redeem gift"), "[to Bob] [YuPay] 该卡密的使用次数已用完。");
            assertEquals(0, Standins.vaultBalance("Bob"));

            // -1 and 0 mean unlimited uses.
            server.console("yp code create --code open --max-uses -1 --commands \"say {player}\"");
            // Created without commands, so only use counting is exercised.
            server.console("yp code create --code zero --max-uses 0");
            // Each player confirms directly, skipping the redeem preview.
            for (String player : new String[]{"Steve", "Alex", "Bob"}) {
                server.console("as " + player + " yp code redeem-confirm open");
                server.console("as " + player + " yp code redeem-confirm zero");
            }
            // Bob's dispatch is the last queued, so waiting for it lets all earlier dispatches
            // finish before counting.
            server.await("[dispatch] say Bob");
            for (String code : new String[]{"OPEN", "ZERO"}) {
                assertEquals("ACTIVE", server.row(CODES, code).get("status"));
                // Three uses each, yet still ACTIVE, and no further lifetime event fires.
                assertEquals(3, server.row(CODES, code).get("used_count"));
            }
            assertEquals(1, lifetime.size());
        }
    }

    @Test
    void paidCodeIsReservedAndCompletesOnThePaidNotification() throws Exception {
        // The gateway setting is what lets a paid code create payment orders.
        try (TestServer server = TestServer.start("gateway: true\n", "")) {
            server.console("join Steve");
            server.console("join Alex");
            List<Object> redeemed = listen(server, "RedeemCodeRedeemedEvent");
            // --amount 5 makes it a paid code; unlimited uses let both Steve and Alex redeem it
            // later.
            server.console("yp code create --code vip --amount 5 --economy vault --eco-amount 12 --max-uses -1"
                    + " --commands \"give {player} gold {amount}\"");
            Object manager = manager(server);

            assertPrinted(server.console("as Steve yp code redeem vip"), "[to Steve] [YuPay] 需支付: 5.00 元");
            assertPrinted(server.console("as Steve yp code redeem-confirm vip"), "正在创建 5.00 元的支付订单");
            // Confirming creates a payment order whose id starts with REDEEM_; the QR link below
            // embeds that id.
            String order = server.lastOrder();
            assertTrue(order.startsWith("REDEEM_"), order);
            server.await("[to Steve] [点击打开支付二维码 - 5.00 元] [click: open_url https://api.qrserver.com/v1/create-qr-code/"
                    + "?size=200x200&data=weixin%3A%2F%2Fwxpay%2Fbizpayurl%3Fpr%3D" + order + "]");
            server.await("[to Steve] [YuPay] 支付完成后卡密将自动兑换。");
            // codeOwners maps the upper-cased code to the reserving player's UUID until payment or
            // release.
            assertEquals(HostPlayer.uuid("Steve"), map(manager, "codeOwners").get("VIP"));
            // The order stays PENDING until markPaid.
            assertEquals("PENDING", server.row("SELECT status FROM yu_payments WHERE order_id = ?", order).get("status"));

            // Reserved for Steve: others are refused, can't release it, and the admin can't delete it.
            assertPrinted(server.console("as Alex yp code redeem vip"), "[to Alex] [YuPay] 该卡密正在被其他玩家兑换，请稍后再试。");
            assertPrinted(server.console("as Alex yp code redeem-confirm vip"), "[to Alex] [YuPay] 该卡密正在被其他玩家兑换");
            // Its output is not asserted; the containsKey check below shows it left Steve's
            // reservation in place.
            server.console("as Alex yp code redeem-cancel vip");
            assertPrinted(server.console("yp code delete vip"), "该卡密正在被玩家兑换，暂时无法删除。");
            assertEquals("ACTIVE", server.row(CODES, "VIP").get("status"));
            assertTrue(map(manager, "codeOwners").containsKey("VIP"));
            // Nothing is logged before payment arrives.
            assertEquals(0, server.row("SELECT COUNT(*) n FROM yu_redeem_logs").get("n"));

            // The paid notification is handled asynchronously, hence the await calls that follow.
            server.gateway().markPaid(order);
            server.await("[to Steve] [YuPay] 卡密 VIP 兑换成功！已支付 5.00 元。");
            // {amount} now expands to the 5.00 actually paid.
            server.await("[dispatch] give Steve gold 5.00");
            assertEquals(500 + 12, Standins.vaultBalance("Steve")); // the payment's own reward (rate 100) and the code's
            Map<String, Object> log = server.row("SELECT * FROM yu_redeem_logs WHERE order_id = ?", order);
            assertEquals("Steve", log.get("player_name"));
            assertEquals(5.0, ((Number) log.get("amount_paid")).doubleValue());
            assertEquals(order, TestServer.call(redeemed.get(0), "getOrderId"));
            assertEquals("SUCCESS", server.row("SELECT status FROM yu_payments WHERE order_id = ?", order).get("status"));
            // After completion both the reservation map and the core's pending redeem orders are
            // emptied.
            assertTrue(map(manager, "codeOwners").isEmpty());
            assertTrue(((Map<?, ?>) TestServer.call(server.core(), "getPendingRedeemOrders")).isEmpty());

            // Paid while offline: the payment's and the code's rewards reach the offline account, the commands run.
            server.console("as Alex yp code redeem-confirm vip");
            // Steve's order is passed as the previous one so the wait returns only Alex's new id.
            String offline = awaitNewOrder(server, order);
            // Alex quits before paying, so completion has to take the offline path.
            server.console("quit Alex");
            server.gateway().markPaid(offline);
            server.await("[dispatch] give Alex gold 5.00");
            server.await("玩家 Alex 离线，卡密 VIP 已按离线方式兑换。");
            assertEquals(500 + 12, Standins.vaultBalance("Alex"));
            assertEquals("Alex", server.row("SELECT * FROM yu_redeem_logs WHERE order_id = ?", offline).get("player_name"));
            assertEquals(2, redeemed.size());
            assertTrue(map(manager, "codeOwners").isEmpty());
            // Two uses counted; with unlimited uses the code stays ACTIVE.
            assertEquals(2, server.row(CODES, "VIP").get("used_count"));
            assertEquals("ACTIVE", server.row(CODES, "VIP").get("status"));
        }
    }

    /** The next redeem order after the previous one, once the plugin has linked it to its code. */
    private static String awaitNewOrder(TestServer server, String previous) throws Exception {
        // A one-element array lets the lambda store the last order id, since lambdas capture only
        // effectively final locals.
        String[] order = new String[1];
        // Polls until the last order differs from previous; passing "" accepts the very first
        // order.
        until(() -> !(order[0] = server.lastOrder()).equals(previous));
        // Then waits until the core's pending map holds the order, so later reservation checks
        // don't race the linking step.
        Map<?, ?> pending = (Map<?, ?>) TestServer.call(server.core(), "getPendingRedeemOrders");
        until(() -> pending.containsKey(order[0]));
        return order[0];
    }

    /** Waits until the main thread has run the given number of ticks' tasks. */
    private static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each round schedules an empty task on the main thread and blocks on it for up to 10
            // seconds; a timeout throws and fails the test, and two rounds give tasks queued
            // during the first a chance to run.
            CompletableFuture<Void> done = new CompletableFuture<>();
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Vault"), () -> done.complete(null));
            done.get(10, TimeUnit.SECONDS);
        }
    }

    private static void until(Check condition) throws Exception {
        // Up to 200 polls of 50 ms, about 10 seconds; the final assertTrue re-checks so a
        // condition still false fails instead of returning silently.
        for (int i = 0; i < 200 && !condition.test(); i++) Thread.sleep(50);
        assertTrue(condition.test());
    }

    /**
     * Like a boolean supplier but allowed to throw checked exceptions, such as those from
     * server.row.
     */
    interface Check {
        boolean test() throws Exception;
    }

    @Test
    void unpaidReservationIsReleasedAfterFifteenMinutes() throws Exception {
        try (TestServer server = TestServer.start("gateway: true\n", "")) {
            server.console("join Steve");
            server.console("join Alex");
            server.console("yp code create --code vip --amount 5");
            server.console("yp code create --code late --amount 5 --commands \"give {player} gold 1\"");
            Object manager = manager(server);
            // A non-null cleanupTaskId shows cleanup was scheduled at startup; the test instead
            // calls cleanupExpired directly through reflection.
            assertNotNull(manager.getClass().getField("cleanupTaskId").get(manager));
            Method cleanup = manager.getClass().getDeclaredMethod("cleanupExpired");
            cleanup.setAccessible(true);
            Map<String, Object> owners = map(manager, "codeOwners");
            // codeTimestamps holds reservation start times in milliseconds; backdating an entry
            // simulates elapsed time.
            Map<String, Object> stamps = map(manager, "codeTimestamps");

            server.console("as Steve yp code redeem-confirm vip");
            String first = awaitNewOrder(server, "");
            // 14 minutes is under the limit: after cleanup and two ticks the reservation remains
            // and no timeout message was printed.
            stamps.put("VIP", System.currentTimeMillis() - 14 * 60_000);
            cleanup.invoke(manager);
            ticks(2);
            assertTrue(owners.containsKey("VIP"));
            assertFalse(server.printed("兑换确认已超时"));

            // 16 minutes exceeds it: the owner is told of the timeout and the cancellation, and
            // both maps empty once the asynchronous release completes.
            stamps.put("VIP", System.currentTimeMillis() - 16 * 60_000);
            cleanup.invoke(manager);
            server.await("[to Steve] [YuPay] 兑换确认已超时，卡密已释放。");
            server.await("[to Steve] [YuPay] 已取消兑换。");
            until(owners::isEmpty);
            assertTrue(stamps.isEmpty());

            // An offline owner's reservation is released and its pending order dropped: paid later, nothing is redeemed.
            server.console("as Alex yp code redeem-confirm late");
            String late = awaitNewOrder(server, first);
            assertEquals(HostPlayer.uuid("Alex"), owners.get("LATE"));
            // Alex leaves so the expiry release happens with the owner offline.
            server.console("quit Alex");
            stamps.put("LATE", System.currentTimeMillis() - 16 * 60_000);
            cleanup.invoke(manager);
            Map<?, ?> pending = (Map<?, ?>) TestServer.call(server.core(), "getPendingRedeemOrders");
            // Release also drops the order from the core's pending redeem orders.
            until(() -> !pending.containsKey(late));
            assertTrue(owners.isEmpty());
            // The gateway still records the payment as SUCCESS, but with the order unlinked there
            // is no log row and no command; ticks(2) gives any scheduled redemption time to run
            // before its absence is checked.
            server.gateway().markPaid(late);
            until(() -> "SUCCESS".equals(server.row("SELECT status FROM yu_payments WHERE order_id = ?", late).get("status")));
            ticks(2);
            assertEquals(0, server.row("SELECT COUNT(*) n FROM yu_redeem_logs").get("n"));
            assertFalse(server.printed("give Alex gold 1"));

            // Released, another player may take it; the owner's own cancel releases at once.
            server.console("as Steve yp code redeem-confirm late");
            // The released code can be reserved by Steve, and his own cancel frees it at once
            // without any timeout.
            awaitNewOrder(server, late);
            assertEquals(HostPlayer.uuid("Steve"), owners.get("LATE"));
            assertPrinted(server.console("as Steve yp code redeem-cancel late"), "[to Steve] [YuPay] 已取消兑换。");
            assertTrue(owners.isEmpty());
        }
    }

    @Test
    void createRefusesBadValuesAndParsesExpiry() throws Exception {
        try (TestServer server = TestServer.start("", "")) {
            // Each pair holds the arguments after "create" and the expected refusal; none of them
            // may store a code.
            String[][] refused = {
                    {"--amount 10", "请用 --code 指定卡密。"},
                    {"--code x --amount ten", "--amount 必须是数字。"},
                    {"--code x --economy gold", "--economy 只能是 vault、playerpoints (pp) 或 none。"},
                    {"--code x --eco-amount many", "--eco-amount 必须是数字。"},
                    {"--code x --max-uses 1.5", "--max-uses 必须是整数。"},
                    {"--code x --expire 3w", "无效的过期时间: 3w （可用 3d、12h、30m、yyyy-MM-dd 或 never）"},
                    {"--code x --expire 2030-1-31", "无效的过期时间: 2030-1-31"},
            };
            for (String[] c : refused) assertPrinted(server.console("yp code create " + c[0]), c[1]);
            assertNull(server.row(CODES, "X"));

            // before and after bracket creation, so a relative expiry must lie between before+span
            // and after+span, e.g. 30m adds 1,800,000 ms; the unit letter is case-insensitive
            // ("1H").
            long before = System.currentTimeMillis();
            server.console("yp code create --code m30 --expire 30m --economy pp --remark \"for the spring event\" --commands \"a;b c\"");
            server.console("yp code create --code h1 --expire 1H");
            server.console("yp code create --code d7 --expire 7d");
            server.console("yp code create --code day --expire 2030-01-31");
            server.console("yp code create --code never --expire -1");
            long after = System.currentTimeMillis();
            long[][] spans = {{30 * 60_000L}, {3_600_000L}, {7 * 86_400_000L}};
            String[] relative = {"M30", "H1", "D7"};
            for (int i = 0; i < 3; i++) {
                long expire = (Long) server.row(CODES, relative[i]).get("expire_time");
                assertTrue(expire >= before + spans[i][0] && expire <= after + spans[i][0], relative[i] + " " + expire);
            }
            // A bare date expires at the last millisecond of that day in the default time zone,
            // 23:59:59.999.
            Calendar end = Calendar.getInstance();
            end.set(2030, Calendar.JANUARY, 31, 23, 59, 59);
            end.set(Calendar.MILLISECOND, 999);
            assertEquals(end.getTimeInMillis(), server.row(CODES, "DAY").get("expire_time"));
            Map<String, Object> never = server.row(CODES, "NEVER");
            // -1 means no expiry; unspecified fields default to 1 use, economy none and creator
            // CONSOLE.
            assertEquals(-1L, ((Number) never.get("expire_time")).longValue());
            assertEquals(1, never.get("max_uses"));
            assertEquals("none", never.get("economy_type"));
            assertEquals("CONSOLE", never.get("created_by"));
            Map<String, Object> m30 = server.row(CODES, "M30");
            assertEquals("for the spring event", m30.get("remark"));
            assertEquals("a;b c", m30.get("commands"));
            // The "pp" alias is stored as playerpoints, and quoted values keep their spaces and
            // ';'.
            assertEquals("playerpoints", m30.get("economy_type"));

            // The duplicate check ignores case, and the count shows no second row was written.
            assertPrinted(server.console("yp code create --code Never"), "卡密 NEVER 已存在。");
            assertEquals(1, server.row("SELECT COUNT(*) n FROM yu_redeem_codes WHERE code = 'NEVER'").get("n"));

            // A past date: created, but refused as expired, which also stores EXPIRED.
            server.console("join Steve");
            // A past date is accepted at creation; the first redeem attempt then stores EXPIRED.
            server.console("yp code create --code old --expire 2020-01-01");
            assertPrinted(server.console("as Steve yp code redeem old"), "[to Steve] [YuPay] 该卡密已过期。");
            assertEquals("EXPIRED", server.row(CODES, "OLD").get("status"));
            assertPrinted(server.console("as Steve yp code redeem nosuch"), "[to Steve] [YuPay] 卡密不存在。");
            // Redeeming needs a player, so the console is refused.
            assertPrinted(server.console("yp code redeem old"), "该命令只能由玩家执行。");
            // Admin sub-commands need yupay.admin; the help shows players only the redeem line.
            assertPrinted(server.console("as Steve yp code create --code mine"), "[to Steve] [YuPay] 你没有权限执行此命令。");
            assertNull(server.row(CODES, "MINE"));
            // The help lists only the lines the sender has permission for.
            List<String> help = server.console("as Steve yp code");
            assertPrinted(help, "code redeem <卡密>");
            assertFalse(any(help, "code create"), help::toString);
        }
    }

    @Test
    void adminListsInspectsModifiesDeletesAndReadsLogs() throws Exception {
        // The second start argument sets the economy type; Steve joins as op so he may list codes.
        try (TestServer server = TestServer.start("", "economy:\n  type: playerpoints\n")) {
            server.console("join Steve op");
            server.console("join Alex");
            // Twelve codes C1 to C12 with amounts 1 to 12, each with the default single use.
            for (int i = 1; i <= 12; i++) server.console("yp code create --code c" + i + " --amount " + i);
            // Ten a page, numbered on, clickable codes, page links.
            List<String> page1 = server.console("as Steve yp code list");
            List<String> page2 = server.console("yp code list 2");
            // Exactly ten numbered entries on page 1, each showing amount, ACTIVE, 0/1 uses and a
            // suggest_command click.
            assertEquals(10, page1.stream().filter(l -> l.matches("\\[to Steve] \\d+\\. C\\d+ 金额 .*状态 ACTIVE 使用 0/1 .*"
                    + "\\[click: suggest_command C\\d+]")).count(), page1::toString);
            assertPrinted(page1, "第 1/2 页  [下一页] [click: run_command /yp code list 2]");
            assertPrinted(page2, "12. C");
            assertPrinted(page2, "第 2/2 页  [上一页]   [click: run_command /yp code list 1]");
            for (int i = 1; i <= 12; i++) {
                // The code and its amount are matched together, so "C1" cannot match C10 to C12;
                // each code must appear exactly once across both pages.
                String code = ". C" + i + " 金额 " + i + ".00 ";
                assertEquals(1, page1.stream().filter(l -> l.contains(code)).count() + page2.stream().filter(l -> l.contains(code)).count());
            }
            // A page past the last prints the empty message.
            assertPrinted(server.console("yp code list 3"), "暂无卡密。");

            List<String> info = server.console("yp code info c5");
            assertPrinted(info, "卡密: C5");
            assertPrinted(info, "需支付: 5.00 元");
            assertPrinted(info, "已使用: 0/1");
            assertPrinted(info, "过期时间: 永不过期");
            assertPrinted(server.console("yp code info none"), "卡密不存在。");

            // modify: each field, the refusals, and expiry moving the status.
            String[][] modified = {
                    {"amount 0", "amount", "0.0"},
                    {"eco-amount 3.14159", "economy_amount", "3.14"},
                    {"economy PlayerPoints", "economy_type", "playerpoints"},
                    {"max_uses -1", "max_uses", "-1"},
                    {"commands give {player} apple 2", "commands", "give {player} apple 2"},
                    {"remark two words", "remark", "two words"},
            };
            for (String[] m : modified) {
                assertPrinted(server.console("yp code modify c5 " + m[0]), "卡密 C5 的 " + m[0].split(" ")[0] + " 已改为 ");
                assertEquals(m[2], String.valueOf(server.row(CODES, "C5").get(m[1])));
            }
            // -1 is allowed for max-uses but -2 is not; every refusal must leave the row
            // unchanged, as the amount check below confirms.
            String[][] refused = {
                    {"c5 amount -1", "amount 必须是不小于 0 的数字。"},
                    {"c5 amount lots", "amount 必须是不小于 0 的数字。"},
                    {"c5 max-uses -2", "max-uses 必须是整数，-1 表示不限次数。"},
                    {"c5 status USED", "状态只能是 ACTIVE、DISABLED、DEPLETED 或 EXPIRED。"},
                    {"c5 economy gold", "经济类型只能是 vault、playerpoints 或 none。"},
                    {"c5 expire soon", "无效的过期时间: soon"},
                    {"c5 owner Steve", "无效的字段"},
                    {"nope amount 1", "卡密不存在。"},
                    {"c5 amount", "用法: /yp code modify <卡密> <字段> <值>"},
            };
            for (String[] r : refused) assertPrinted(server.console("yp code modify " + r[0]), r[1]);
            assertEquals(0.0, server.row(CODES, "C5").get("amount"));

            // A past expiry sets EXPIRED and a future one restores ACTIVE, but a DISABLED code
            // keeps DISABLED when expired.
            server.console("yp code modify c5 expire 2020-01-01");
            assertEquals("EXPIRED", server.row(CODES, "C5").get("status"));
            server.console("yp code modify c5 expire 1d");
            assertEquals("ACTIVE", server.row(CODES, "C5").get("status"));
            server.console("yp code modify c5 status disabled");
            server.console("yp code modify c5 expire 2020-01-01");
            assertEquals("DISABLED", server.row(CODES, "C5").get("status"));
            // Reset to ACTIVE and never-expiring so Alex can redeem it below.
            server.console("yp code modify c5 status ACTIVE");
            server.console("yp code modify c5 expire never");

            // Free now (amount 0): Alex redeems it, then the logs.
            server.console("as Alex yp code redeem-confirm c5");
            server.await("[dispatch] give Alex apple 2");
            assertEquals(3, Standins.points("Alex"));
            assertPrinted(server.console("yp code logs"), "1. C5 玩家 Alex 支付 0.00 元");
            List<String> logs = server.console("as Steve yp code logs c5");
            assertPrinted(logs, "===== 卡密 C5 的核销记录 =====");
            assertPrinted(logs, "[click: suggest_command C5]");
            assertPrinted(server.console("yp code logs c4"), "暂无核销记录。");
            // Page 2 of C5's logs is past its single entry.
            assertPrinted(server.console("yp code logs c5 2"), "暂无核销记录。");

            // Disabling a depleted code warns; delete disables.
            server.console("yp code modify c5 max-uses 1");
            assertPrinted(server.console("yp code modify c5 status DISABLED"), "注意: 卡密 C5 的次数已用完。");
            // Delete keeps the row and sets DISABLED; a missing or already disabled code fails to
            // delete.
            assertPrinted(server.console("yp code delete c6"), "卡密 C6 已禁用。");
            assertEquals("DISABLED", server.row(CODES, "C6").get("status"));
            assertPrinted(server.console("as Alex yp code redeem c6"), "[to Alex] [YuPay] 该卡密已被禁用。");
            assertPrinted(server.console("yp code delete none"), "删除失败，卡密不存在或已禁用。");
        }
    }
}
