/*
 * Carries a redeem code from reservation through payment to reward. codeOwners and codeTimestamps
 * record which player holds a code and since when, and releaseCode clears both together.
 * startPayRedeem creates an order off the main thread, stores it in the core's pending map from
 * order code to redeem code, and shows the payment link as a text QR, a map item or a clickable
 * link. When payment completes, redeemPending finds the code again and hands it to the online or
 * offline completion path, and both paths pay, run commands, count, log and fire events. A
 * repeating timer frees reservations older than fifteen minutes.
 */
package payment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.RedeemCodeLifetimeEvent;
import org.draridex.yupay.event.RedeemCodeRedeemedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 兑换码管理器 —— 兑换码兑换流程。
 * <p>
 * 职责：
 * <ul>
 *   <li><b>并发控制</b>：兑换码占用与超时释放</li>
 *   <li><b>付费兑换</b>：创建支付订单并输出二维码（文本 / 地图 / 链接）</li>
 *   <li><b>支付回调处理</b>：支付完成后为在线或离线玩家续完兑换</li>
 *   <li><b>奖励发放</b>：经济奖励与兑换命令</li>
 *   <li><b>可点击消息与分页</b></li>
 * </ul>
 * <p>
 * 通过 YuPayCore 访问支付服务管理器、经济系统（Vault/PlayerPoints）、
 * 消息管理器等共享基础设施；
 * 兑换结果事件触发 RedeemCodeRedeemedEvent，状态变更触发 RedeemCodeLifetimeEvent。
 */
public class RedeemCodeManager {

    private final Yupay plugin;
    private final YuPayCore core;
    public final RedeemRepository redeemCodeDao;
    public final MessageManager messages;

    // ═══════════════════════════════════════════════════════════════════════
    // 状态
    // ═══════════════════════════════════════════════════════════════════════

    public final Map<String, UUID> codeOwners = new ConcurrentHashMap<>();
    /**
     * Reservation start times in milliseconds, keyed by the same code as codeOwners;
     * cleanupExpired scans only this map, so a code in codeOwners with no timestamp here is never
     * timed out.
     */
    public final Map<String, Long> codeTimestamps = new ConcurrentHashMap<>();
    /**
     * Null until scheduleCleanup starts the timer; once it is set, later calls to scheduleCleanup
     * return without scheduling again.
     */
    public Integer cleanupTaskId = null;
    /**
     * 900,000 ms is 15 minutes, compared against the age of each timestamp.
     */
    private static final long REDEEM_CODE_TIMEOUT = 900_000; // 15分钟

    /**
     * The repository comes from the caller, but the core and the message manager come from the
     * YuPayCore singleton, so the core must hold its message manager before this runs.
     */
    public RedeemCodeManager(Yupay plugin, RedeemRepository redeemCodeDao) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.redeemCodeDao = redeemCodeDao;
        this.messages = core.getMessageManager();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 并发控制
    // ═══════════════════════════════════════════════════════════════════════

    public final boolean isReserved(String code) { return codeOwners.containsKey(code); }
    /**
     * Returns null when the code is not reserved; keys are matched exactly as given, which is why
     * cancelRedeem upper-cases first.
     */
    public final UUID getReservedPlayer(String code) { return codeOwners.get(code); }

    /**
     * Removes the code from both maps together so that this method never leaves an owner without
     * its timestamp; a second call for the same code has no further effect.
     */
    private void releaseCode(String code) {
        codeOwners.remove(code);
        codeTimestamps.remove(code);
    }

    public final void scheduleCleanup() {
        if (cleanupTaskId != null) return;
        // Delay and period are both 600 ticks, which at the nominal 20 ticks per second is every
        // 30 seconds, and the task runs off the main thread.
        cleanupTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupExpired, 600L, 600L).getTaskId();
    }

    /** 释放超时未完成的兑换码占用，并移除离线玩家对应的待支付兑换订单。 */
    private void cleanupExpired() {
        // The scan runs on the async timer thread, which ConcurrentHashMap allows while other
        // threads change the map. The test is strictly greater, so a timestamp 900,001 ms old
        // expires and one exactly 900,000 ms old does not.
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, Long> e : codeTimestamps.entrySet())
            if (now - e.getValue() > REDEEM_CODE_TIMEOUT) expired.add(e.getKey());
        // Returning here avoids queuing an empty main-thread task when nothing expired.
        if (expired.isEmpty()) return;
        // Player lookups, messages and order removal go back to the main thread; expired is a
        // fresh list, so the set of codes is fixed before the hop.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (String code : expired) {
                // The owner is read again at run time, so a code released between the scan and
                // this task yields null and is skipped.
                UUID uuid = getReservedPlayer(code);
                if (uuid != null) {
                    Player p = Bukkit.getPlayer(uuid);
                    // An online owner is told about the timeout and goes through cancelRedeem,
                    // which upper-cases the code and frees it only if this player still owns it.
                    if (p != null && p.isOnline()) {
                        messages.sendMessage(p, "redeem-code-redeem-timeout");
                        cancelRedeem(p, code);
                    } else {
                        // For an offline owner the reservation is freed directly, and the first
                        // pending order that points at this code is found by scanning the values
                        // and removed, so a later payment callback for that order finds no code
                        // and returns.
                        releaseCode(code);
                        String orderCode = core.getPendingRedeemOrders().entrySet().stream()
                                .filter(e -> e.getValue().equals(code)).map(Map.Entry::getKey).findFirst().orElse(null);
                        if (orderCode != null) core.getPendingRedeemOrders().remove(orderCode);
                    }
                }
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 到期时间解析
    // ═══════════════════════════════════════════════════════════════════════

    public static long parseExpiry(String s) {
        // Returns an absolute epoch-millisecond deadline, or -1 for no expiry; null, empty, "-1",
        // "never" and "permanent" in either case all mean no expiry. These checks use the
        // untrimmed string, while the patterns below match the trimmed one.
        if (s == null || s.isEmpty() || s.equals("-1") || s.equalsIgnoreCase("never") || s.equalsIgnoreCase("permanent")) return -1;
        // Relative form is digits followed by d, h or m in either case. For example, "2h" gives
        // now + 2 × 3,600,000, which is now + 7,200,000 ms; a digit run too long for a long makes
        // parseLong throw NumberFormatException.
        Matcher m = Pattern.compile("^(\\d+)([dhm])$", Pattern.CASE_INSENSITIVE).matcher(s.trim());
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            String u = m.group(2).toLowerCase();
            long now = System.currentTimeMillis();
            switch (u) {
                case "d": return now + n * 86400000L;
                case "h": return now + n * 3600000L;
                case "m": return now + n * 60000L;
            }
        }
        // Absolute form yyyy-MM-dd resolves to 23:59:59.999 of that day in the JVM's default time
        // zone; the month is decremented because Calendar months start at 0.
        m = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$").matcher(s.trim());
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), 23, 59, 59);
            c.set(Calendar.MILLISECOND, 999);
            return c.getTimeInMillis();
        }
        // Any other text ends here, including a number with a unit other than d, h or m, and the
        // input becomes the exception message.
        throw new IllegalArgumentException(s);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 已取消兑换
    // ═══════════════════════════════════════════════════════════════════════

    public final void cancelRedeem(Player p, String code) {
        // The code is upper-cased to match stored keys. The reservation is freed only when this
        // player owns it, but the cancelled message is sent in every case, even for a code that
        // was never reserved.
        code = code.toUpperCase();
        if (isReserved(code) && p.getUniqueId().equals(getReservedPlayer(code))) {
            releaseCode(code);
        }
        messages.sendMessage(p, "redeem-code-redeem-cancelled");
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 付费兑换流程
    // ═══════════════════════════════════════════════════════════════════════

    public final void startPayRedeem(Player player, String code, double amount) {
        // The pending message goes out at once on the calling thread; the DAO write and the
        // provider call then run off the main thread.
        messages.sendMessage(player, "redeem-code-redeem-pay-pending", "amount", String.format("%.2f", amount));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Order code is REDEEM_ followed by the current milliseconds and the first eight
            // characters of the player's UUID string.
            String orderCode = "REDEEM_" + System.currentTimeMillis() + player.getUniqueId().toString().substring(0, 8);
            String defaultMethod = core.getPayServiceManager().defaultMethod;
            // The order row is written before the provider is asked for a link, so the row exists
            // even when pay returns null.
            core.getPaymentDAO().createPayment(player.getUniqueId(), player.getName(), amount, orderCode, defaultMethod);
            String paymentUrl = core.getPayServiceManager().pay(defaultMethod, player.getName(), amount, orderCode);
            // Result handling returns to the main thread, where messages, items and sounds are
            // handled.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (paymentUrl != null) {
                    // The mapping from order to code is stored only once a link exists;
                    // redeemPending needs it to find the code when the payment callback arrives.
                    core.getPendingRedeemOrders().put(orderCode, code);
                    // Mode names are compared ignoring case; any value other than text or map,
                    // null included, falls through to the link branch.
                    String outputMode = core.getDefaultOutputMode();
                    if ("text".equalsIgnoreCase(outputMode)) {
                        // getInt yields 0 when the key is absent, and the size is passed on as it
                        // is.
                        int size = core.getPluginConfig().getInt("qrcode.text-qr-size");
                        String blockChar = core.getPluginConfig().getString("qrcode.text-black-char", "██");
                        String ascii = QrMapUtils.toAsciiQr(paymentUrl, size, blockChar);
                        messages.sendMessage(player, "redeem-code-redeem-qr-header");
                        for (String line : ascii.split("\n")) player.sendMessage(line);
                        messages.sendMessage(player, "redeem-code-redeem-qr-footer");
                    } else if ("map".equalsIgnoreCase(outputMode)) {
                        int mapId = QrMapUtils.createQrMapId(paymentUrl);
                        // A negative map id or a null item stops with map-give-failed and frees
                        // the reservation; the return also skips the sound, and the pending order
                        // stays in the map.
                        if (mapId < 0) { messages.sendMessage(player, "map-give-failed"); releaseCode(code); return; }
                        ItemStack mapItem = QrMapUtils.createQrMapItem(mapId);
                        if (mapItem == null) { messages.sendMessage(player, "map-give-failed"); releaseCode(code); return; }
                        // The lock manager receives the order code along with the map; a false
                        // result counts as failure and frees the code.
                        boolean givenImmediately = core.getLockManager().lock(player, orderCode, mapItem, mapId);
                        if (givenImmediately) {
                            messages.sendMessage(player, "redeem-code-redeem-qr-header");
                            messages.sendMessage(player, "map-given");
                            messages.sendMessage(player, "redeem-code-redeem-qr-footer");
                        } else {
                            messages.sendMessage(player, "map-give-failed");
                            releaseCode(code);
                        }
                    } else {
                        // The payment URL is URL-encoded and appended to the configured QR service
                        // prefix; the default prefix ends in data=, so the encoded link becomes
                        // that query value.
                        String qrApi = core.getPluginConfig().getString("qrcode.api-url", "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");
                        try {
                            String encoded = URLEncoder.encode(paymentUrl, "UTF-8");
                            String qrUrl = qrApi + encoded;
                            TextComponent qrMessage = messages.buildQrMessage(player, amount, qrUrl);
                            messages.sendMessage(player, "redeem-code-redeem-qr-header");
                            MessageManager.sendComponent(player, qrMessage);
                            messages.sendMessage(player, "redeem-code-redeem-qr-footer");
                        } catch (Exception e) {
                            // On an encoding error the player is told the order failed and the
                            // reservation is freed, while the pending order entry stays.
                            plugin.getLogger().warning("[YuPay] 二维码URL编码失败: " + e.getMessage());
                            messages.sendMessage(player, "order-failed"); releaseCode(code);
                        }
                    }
                    // Every branch with a link reaches this line, including ones that freed the
                    // code, except the two early returns in map mode.
                    SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
                } else {
                    // A null link means the provider returned no payment page, so the reservation
                    // is freed and nothing is added to the pending orders.
                    releaseCode(code);
                    messages.sendMessage(player, "order-failed");
                }
            });
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 付费后处理
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 兑换码支付完成回调。
     * <p>
     * 从 pendingRedeemOrders 取出订单号关联的兑换码，
     * 玩家在线时调用 completeRedeem，离线时调用 completeOfflineRedeem 完成兑换。
     *
     * @param orderCode 支付回调中的订单号
     */
    public final void redeemPending(String orderCode) {
        // remove both reads and consumes the mapping, so a repeated callback for the same order
        // finds null and returns; the order record then supplies who paid and how much.
        String code = core.getPendingRedeemOrders().remove(orderCode);
        if (code == null) return;
        Map<String, Object> orderInfo = core.getPaymentDAO().getOrder(orderCode);
        if (orderInfo == null) return;
        String playerUUID = (String) orderInfo.get("uuid");
        String playerName = (String) orderInfo.get("name");
        // The cast requires the repository to return amount as a Double; a missing value throws
        // NullPointerException on unboxing.
        double amount = (Double) orderInfo.get("amount");
        // UUID.fromString throws on a malformed stored UUID. Whether the player is online at
        // callback time decides the completion path.
        Player player = Bukkit.getPlayer(UUID.fromString(playerUUID));
        if (player != null && player.isOnline()) {
            completeRedeem(player, code, amount, orderCode);
        } else {
            completeOfflineRedeem(playerUUID, playerName, code, amount, orderCode);
        }
        // The code is released again after either path, and releaseCode accepts a code that is
        // already gone.
        releaseCode(code);
    }

    /**
     * Pays the reward, runs commands, counts the use, writes the log, messages the payer and then
     * fires events, all on the calling thread.
     */
    public final void completeRedeem(Player player, String code, double amount, String orderCode) {
        Map<String, Object> codeInfo = redeemCodeDao.findCode(code);
        // An unknown code sends not-found and stops before any reward, count or log; the payment
        // already taken is not touched here.
        if (codeInfo == null) { messages.sendMessage(player, "redeem-code-lookup-not-found"); releaseCode(code); return; }

        String economyType = (String) codeInfo.get("economy_type");
        // Requires economy_amount, and later amount, to come back as Double; a null value throws
        // on unboxing.
        double economyAmount = (Double) codeInfo.get("economy_amount");
        String commands = (String) codeInfo.get("commands");

        // A reward is paid only for a type other than none with a positive amount, and the redeem
        // goes on whether or not payEconomy reports success.
        if (economyType != null && !economyType.equals("none") && economyAmount > 0)
            payEconomy(player, economyType, economyAmount);
        if (commands != null && !commands.isEmpty())
            runRedeemCommands(player, code, commands, ((Double) codeInfo.get("amount")).doubleValue());

        redeemCodeDao.incrementUsed(code);
        // The log stores the paid amount next to the code's reward fields and the order code.
        redeemCodeDao.insertLog(code, player.getUniqueId().toString(), player.getName(), amount, economyType, economyAmount, commands, orderCode);

        // A positive paid amount picks the paid-success message, formatted to two decimals in the
        // default locale (5 becomes 5.00); otherwise the free message is sent.
        if (amount > 0) messages.sendMessage(player, "redeem-code-redeem-success-pay", "code", code, "amount", String.format("%.2f", amount));
        else messages.sendMessage(player, "redeem-code-redeem-success", "code", code);
        SoundUtils.playSound(player, "LEVEL_UP", 1.0f);

        releaseCode(code);
        // The event reports whether any command text existed, not whether the commands ran.
        RedeemCodeRedeemedEvent redeemEvent = new RedeemCodeRedeemedEvent(
                code, player.getUniqueId(), player.getName(), amount,
                economyType, economyAmount, commands != null && !commands.isEmpty(), orderCode);
        Bukkit.getPluginManager().callEvent(redeemEvent);
        // ACTIVE is passed as the old status, and the lifetime event fires only if the stored
        // status now differs, for example DEPLETED after the last allowed use.
        fireLifetimeEvent(code, "ACTIVE");
    }

    /**
     * Offline redeems pay the economy reward to the player's offline account and run the
     * commands, as an online redeem does.
     */
    private void completeOfflineRedeem(String uuid, String name, String code, double amount, String orderCode) {
        // Follows the same reward steps as completeRedeem without messaging the player: an unknown
        // code returns silently, and a success is reported only in the server log.
        Map<String, Object> codeInfo = redeemCodeDao.findCode(code);
        if (codeInfo == null) return;
        String commands = (String) codeInfo.get("commands");
        String economyType = (String) codeInfo.get("economy_type");
        double economyAmount = (Double) codeInfo.get("economy_amount");
        if (economyType != null && !economyType.equals("none") && economyAmount > 0)
            payEconomy(Bukkit.getOfflinePlayer(UUID.fromString(uuid)), economyType, economyAmount);
        // Commands are formatted with the name stored on the order, since there is no Player
        // object.
        if (commands != null && !commands.isEmpty()) runOfflineCommands(name, code, commands, ((Double) codeInfo.get("amount")).doubleValue());
        redeemCodeDao.incrementUsed(code);
        redeemCodeDao.insertLog(code, uuid, name, amount, economyType, economyAmount, commands, orderCode);
        plugin.getLogger().info(messages.getPlainMessage("log-redeem-offline", "player", name, "code", code));
        RedeemCodeRedeemedEvent redeemEvent = new RedeemCodeRedeemedEvent(
                code, UUID.fromString(uuid), name, amount,
                economyType, economyAmount,
                commands != null && !commands.isEmpty(), orderCode);
        Bukkit.getPluginManager().callEvent(redeemEvent);
        fireLifetimeEvent(code, "ACTIVE");
    }

    /**
     * 触发生命周期事件（状态实际变更后调用）。
     * 只有当状态发生变化时才触发，oldStatus/newStatus 相同则跳过。
     */
    private void fireLifetimeEvent(String code, String oldStatus) {
        // The status is read fresh after the update; a missing code or an unchanged status fires
        // nothing, and a null status would throw on equals.
        Map<String, Object> info = redeemCodeDao.findCode(code);
        if (info == null) return;
        String newStatus = (String) info.get("status");
        if (!newStatus.equals(oldStatus)) {
            RedeemCodeLifetimeEvent lifetimeEvent = new RedeemCodeLifetimeEvent(code, oldStatus, newStatus);
            Bukkit.getPluginManager().callEvent(lifetimeEvent);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 经济分发
    // ═══════════════════════════════════════════════════════════════════════

    private boolean payEconomy(OfflinePlayer player, String economyType, double amount) {
        // Returns true only when the matching provider is present and its call did not throw; an
        // unknown type or an absent provider returns false without logging. PlayerPoints takes an
        // int, so 10.9 is truncated to 10.
        try {
            if ("vault".equals(economyType)) {
                if (core.getVaultEconomy() != null) { core.getVaultEconomy().depositPlayer(player, amount); return true; }
            } else if ("playerpoints".equals(economyType)) {
                if (core.getPlayerPointsAPI() != null) { core.getPlayerPointsAPI().give(player.getUniqueId(), (int) amount); return true; }
            }
        } catch (Exception e) { plugin.getLogger().warning(messages.getPlainMessage("log-redeem-economy-fail", "error", e.getMessage())); }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 命令执行
    // ═══════════════════════════════════════════════════════════════════════

    private void runRedeemCommands(Player player, String code, String commands, double amount) {
        // Commands are one string split on semicolons with blank pieces skipped, so "a;;b" runs
        // two commands. Each command is queued as its own main-thread task, in split order, and
        // runs as the console after this method returns.
        if (commands == null || commands.isEmpty()) return;
        for (String cmd : commands.split(";")) {
            cmd = cmd.trim(); if (cmd.isEmpty()) continue;
            String formatted = formatCommand(cmd, player.getName(), code, amount);
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted));
        }
    }

    /**
     * Splits and queues exactly like runRedeemCommands, but takes a player name instead of a
     * Player.
     */
    private void runOfflineCommands(String playerName, String code, String commands, double amount) {
        if (commands == null || commands.isEmpty()) return;
        for (String cmd : commands.split(";")) {
            cmd = cmd.trim(); if (cmd.isEmpty()) continue;
            String formatted = formatCommand(cmd, playerName, code, amount);
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted));
        }
    }

    private static String formatCommand(String cmd, String player, String code, double amount) {
        // Placeholders are plain text replacements with no escaping. The amount always has two
        // decimals and a decimal point in any locale, for example 5 becomes "5.00".
        return cmd.replace("{player}", player).replace("{code}", code).replace("{amount}", String.format(Locale.ROOT, "%.2f", amount));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 可点击消息工具
    // ═══════════════════════════════════════════════════════════════════════

    public final void sendClickableMessage(CommandSender sender, String text, String clickableText, String hoverText, String commandToSuggest) {
        // text is used as is, not looked up as a key; '&' colour codes are translated first.
        String message = ChatColor.translateAlternateColorCodes('&', text);
        // Non-players, and a null or empty clickable part, receive the whole message as plain
        // text.
        if (!(sender instanceof Player) || clickableText == null || clickableText.length() == 0) {
            sender.sendMessage(message);
            return;
        }
        // The search runs on the colour-translated text, so clickable text that still contains &
        // codes will not match; only the first match becomes clickable, and no match falls back to
        // plain text.
        int startIndex = message.indexOf(clickableText);
        if (startIndex < 0) {
            sender.sendMessage(message);
            return;
        }
        String beforeText = message.substring(0, startIndex);
        String afterText = message.substring(startIndex + clickableText.length());
        // The text before and after keeps its colours through legacy parsing, while the clickable
        // part is a plain component. A click places commandToSuggest in the chat box without
        // sending it.
        TextComponent mainComponent = new TextComponent(TextComponent.fromLegacyText(beforeText));
        TextComponent clickablePart = new TextComponent(clickableText);
        clickablePart.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, commandToSuggest));
        clickablePart.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(hoverText).create()));
        mainComponent.addExtra(clickablePart);
        mainComponent.addExtra(new TextComponent(TextComponent.fromLegacyText(afterText)));
        MessageManager.sendComponent(sender, mainComponent);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 分页
    // ═══════════════════════════════════════════════════════════════════════

    public final void sendPagination(CommandSender sender, int currentPage, int totalPages, String commandPrefix, String commandLabel) {
        // The previous link appears only above page 1 and the next link only below totalPages, so
        // page 1 of 1 shows neither. With label yp, prefix list and page 2 of 3, the links are /yp
        // list 1 and /yp list 3.
        String baseCommand = getCommandBase(commandLabel);
        String pageText = messages.getMessage(sender, "code-page-info", "current", String.valueOf(currentPage), "total", String.valueOf(totalPages));
        TextComponent pagination = new TextComponent(ChatColor.translateAlternateColorCodes('&', pageText));
        if (currentPage > 1) {
            pagination.addExtra(MessageManager.buildCommandComponent(
                    messages.getMessage(sender, "history-page-prev-text"),
                    messages.getMessage(sender, "history-page-prev-hover"),
                    "/" + baseCommand + " " + commandPrefix + " " + (currentPage - 1)));
            // Two spaces separate the previous link from the next link.
            pagination.addExtra("  ");
        }
        if (currentPage < totalPages) {
            pagination.addExtra(MessageManager.buildCommandComponent(
                    messages.getMessage(sender, "history-page-next-text"),
                    messages.getMessage(sender, "history-page-next-hover"),
                    "/" + baseCommand + " " + commandPrefix + " " + (currentPage + 1)));
        }
        MessageManager.sendComponent(sender, pagination);
    }

    private static String getCommandBase(String label) {
        // A null or blank label falls back to yp, and one leading slash is dropped so that links
        // never begin with //.
        if (label == null || label.trim().isEmpty()) return "yp";
        if (label.startsWith("/")) return label.substring(1);
        return label;
    }
}
