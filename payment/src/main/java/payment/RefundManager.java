/*
 * Refunds paid orders through their payment provider, records the result and handles admin review
 * of refund requests. refundPayment checks the order and the amount still refundable, asks
 * refundViaProvider for the refund, and only after success writes the new refund state and a log
 * row, notifies both sides, queues the configured commands and fires RefundCompletedEvent on the
 * main thread. reviewRefundRequest stores the decision and, on approval, runs refundPayment off
 * the main thread with the requested amount. Every dependency comes from the YuPayCore singleton.
 */
package payment;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.RefundCompletedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 退款管理器 —— 处理订单退款、兑换码恢复、第三方平台退款。
 * <p>
 * 职责包括：
 * <ul>
 *   <li><b>订单退款</b>：查询订单 → 校验 → 调第三方退款 → 记录 → 通知</li>
 *   <li><b>兑换码恢复</b>：恢复兑换码使用记录，已耗尽或已过期时重新激活</li>
 *   <li><b>第三方退款</b>：通过支付服务管理器调用各平台退款接口</li>
 *   <li><b>退款申请</b>：管理员审批 → 通过则执行退款</li>
 * </ul>
 * <p>
 * 通过 YuPayCore 访问 DAO、消息管理器、支付服务管理器等共享基础设施；
 * 退款完成后触发 RefundCompletedEvent。
 */
public class RefundManager {

    private final Yupay plugin;
    private final YuPayCore core;
    public final PaymentRepository paymentDao;
    public final RefundLogDAO refundLogDao;
    public final RefundRequestDAO refundRequestDao;
    public final RedeemRepository redeemCodeDao;
    private final RedeemCodeManager redeemCodeManager;
    public final MessageManager messages;

    /**
     * Dependencies are read from the core once, so the core must already hold the DAOs, the redeem
     * code manager and the message manager when this runs.
     */
    public RefundManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.paymentDao = core.getPaymentDAO();
        this.refundLogDao = core.getRefundLogDAO();
        this.refundRequestDao = core.getRefundRequestDAO();
        this.redeemCodeDao = core.getRedeemCodeDAO();
        this.redeemCodeManager = core.getRedeemCodeManager();
        this.messages = core.getMessageManager();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 订单退款
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 退款指定订单到其原充值平台。
     * <p>
     * 完整流程：
     * <ol>
     *   <li>查询订单确认存在且 SUCCESS</li>
     *   <li>检查已退款情况，校验退款金额</li>
     *   <li>调用第三方退款 API</li>
     *   <li>更新订单退款状态</li>
     *   <li>记录退款日志</li>
     *   <li>通知操作者 + 玩家</li>
     *   <li>执行退款命令</li>
     *   <li>触发 RefundCompletedEvent</li>
     * </ol>
     *
     * @param sender      操作者（玩家或控制台）
     * @param orderCode   订单号
     * @param rawAmount   退款金额（≤0=全额退款）
     */
    public final synchronized void refundPayment(CommandSender sender, String orderCode, double rawAmount) {
        // synchronized on this instance, so two refunds through it cannot interleave between
        // reading the refunded total and writing the new one. For a 10.00 order with 4.00 already
        // refunded, 6.00 remains: a request of 0 or less refunds 6.00, 8 is capped to 6.00, and
        // 2.5 refunds 2.5.
        Map<String, Object> order = paymentDao.getOrder(orderCode);
        if (order == null) { messages.sendMessage(sender, "refund-order-not-found"); return; }
        String status = (String) order.get("status");
        if (!"SUCCESS".equals(status)) { messages.sendMessage(sender, "refund-order-not-success"); return; }
        Map<String, Object> refundInfo = paymentDao.getRefundInfo(orderCode);
        String refundStatus = "NONE";
        double refundedAmount = 0;
        // With no refund info the status stays NONE and the refunded total stays 0.
        if (refundInfo != null) {
            refundStatus = (String) refundInfo.getOrDefault("refund_status", "NONE");
            refundedAmount = (Double) refundInfo.getOrDefault("refund_amount", 0.0);
        }
        if ("FULL_REFUND".equals(refundStatus)) { messages.sendMessage(sender, "refund-already-refunded"); return; }
        double originalAmount = (Double) order.get("amount");
        double remainingRefundable = originalAmount - refundedAmount;
        // The 0.001 tolerance absorbs floating-point residue, so 0.0005 left counts as already
        // refunded.
        if (remainingRefundable <= 0.001) { messages.sendMessage(sender, "refund-already-refunded"); return; }
        double refundAmount = (rawAmount <= 0) ? remainingRefundable : Math.min(rawAmount, remainingRefundable);
        // NaN can arrive only through rawAmount, because Math.min passes it through; a positive
        // request at or below 0.001 also gets the exceeds message.
        if (Double.isNaN(refundAmount) || refundAmount <= 0.001) { messages.sendMessage(sender, "refund-exceeds-original"); return; }
        if ((originalAmount - (refundedAmount + refundAmount)) < -0.001) { messages.sendMessage(sender, "refund-exceeds-original"); return; }
        // 调用第三方退款 API
        boolean externalSuccess = refundViaProvider(orderCode, refundAmount, originalAmount);
        // Nothing is written locally unless the provider confirms, so a failed call leaves the
        // order's refund state as it was.
        if (!externalSuccess) { messages.sendMessage(sender, "refund-external-failed"); return; }
        double totalRefunded = refundedAmount + refundAmount;
        // Anything within 0.01 of the original counts as full: on a 10.00 order a total of 9.995
        // is FULL_REFUND and 9.98 is PARTIAL_REFUND.
        String newRefundStatus = (Math.abs(totalRefunded - originalAmount) < 0.01) ? "FULL_REFUND" : "PARTIAL_REFUND";
        // Stores the cumulative total, not this refund's amount, with the current time.
        paymentDao.updateRefund(orderCode, newRefundStatus, totalRefunded, System.currentTimeMillis());
        String operatorUUID = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE";
        String operatorName = sender instanceof Player ? sender.getName() : "Console";
        String payMethod = paymentDao.getPayMethod(orderCode);
        // The log row holds only this refund's amount, the original amount and the order's pay
        // method, and the operator is a UUID string or CONSOLE.
        refundLogDao.insertRecord(operatorUUID, orderCode, refundAmount, originalAmount, payMethod, false, null, null);
        String targetUUID = (String) order.get("uuid");
        String targetName = (String) order.get("name");
        messages.sendMessage(sender, "refund-success", "order", orderCode, "amount", String.format("%.2f", refundAmount), "player", targetName, "points", "0");
        Player target = Bukkit.getPlayer(UUID.fromString(targetUUID));
        // Only a player online right now is told; this method keeps no notice for offline players.
        if (target != null && target.isOnline()) messages.sendPrefixedMessage(target, "refund-player-notify", "amount", String.format("%.2f", refundAmount));
        runRefundCommands(targetName, refundAmount, orderCode);
        if (sender instanceof Player) SoundUtils.playSound((Player) sender, "ORB_PICKUP", 1.0f);
        // 触发退款事件（控制台操作时操作者 UUID 为 null）
        RefundCompletedEvent refundEvent = new RefundCompletedEvent(
                sender instanceof Player ? ((Player) sender).getUniqueId() : null, operatorName,
                orderCode, refundAmount, originalAmount,
                UUID.fromString(targetUUID), targetName, false);
        // The event is passed to the main thread because this method also runs on async tasks, as
        // reviewRefundRequest does.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(refundEvent));
    }

    /** 恢复兑换码使用记录，状态为 DEPLETED 或 EXPIRED 时重新激活。 */
    public final void reactivateCode(String orderCode) {
        // The argument is used as a redeem code key for findCode, releaseCode and updateCode. The
        // repository release runs for any code that is found, and the status returns to ACTIVE
        // only from DEPLETED or EXPIRED, while any other status is left as it is.
        Map<String, Object> codeData = redeemCodeDao.findCode(orderCode);
        if (codeData == null) return;
        String status = (String) codeData.get("status");
        redeemCodeDao.releaseCode(orderCode);
        if ("DEPLETED".equals(status) || "EXPIRED".equals(status)) redeemCodeDao.updateCode(orderCode, "status", "ACTIVE");
    }

    /** 通过订单的支付方式调用对应平台退款；支付方式未知时依次尝试所有平台。 */
    public final boolean refundViaProvider(String orderCode, double refundAmount, double totalAmount) {
        // With the method unknown, every registered service is tried in map iteration order and
        // the first success wins; a known method with no registered service returns false without
        // trying the others.
        String payMethod = paymentDao.getPayMethod(orderCode);
        if ("unknown".equals(payMethod)) {
            for (PayService svc : core.getPayServiceManager().getServices().values())
                if (svc.refund(orderCode, refundAmount, totalAmount)) return true;
            return false;
        }
        PayService svc = core.getPayServiceManager().getService(payMethod);
        if (svc == null) return false;
        return svc.refund(orderCode, refundAmount, totalAmount);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 退款申请处理
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 审核退款申请。
     *
     * @param requestId 申请ID
     * @param sender    审批人
     * @param approved  true=通过, false=拒绝
     * @return 操作是否成功
     */
    public final boolean reviewRefundRequest(long requestId, CommandSender sender, boolean approved) {
        String reviewer = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE";
        String reviewStatus = approved ? "APPROVED" : "REJECTED";
        // The decision is stored first; if the repository reports failure nothing else happens and
        // false is returned.
        boolean success = refundRequestDao.review(requestId, reviewer, reviewStatus);
        if (!success) return false;
        // After a successful review, a missing request record still returns true, with no refund
        // and no notice.
        Map<String, Object> request = refundRequestDao.findRequest(requestId);
        if (request != null) {
            String orderCode = (String) request.get("order_id");
            double requestedAmount = (Double) request.get("requested_amount");
            boolean forceRefund = (Boolean) request.get("force_refund");
            // The refund runs asynchronously with the requested amount, so a value of 0 or less
            // refunds everything remaining. Its messages go to the reviewer, and this method
            // returns true before the refund finishes.
            if (approved) Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> refundPayment(sender, orderCode, requestedAmount));
            String requesterUUID = (String) request.get("requester");
            // 通知申请人结果
            if (!"CONSOLE".equals(requesterUUID)) {
                // A requester of CONSOLE is skipped above; any other stored value must be a valid
                // UUID string or fromString throws.
                Player requester = Bukkit.getPlayer(UUID.fromString(requesterUUID));
                if (requester != null && requester.isOnline()) {
                    if (approved) messages.sendPrefixedMessage(requester, "refund-request-approved", "id", String.valueOf(requestId));
                    else messages.sendPrefixedMessage(requester, "refund-request-rejected", "id", String.valueOf(requestId));
                }
            }
        }
        return true;
    }

    public final void runRefundCommands(String playerName, double amount, String orderCode) {
        // Commands come from commands.on-refund, and an empty or absent list does nothing.
        // Placeholders are {player}, {amount} and {order}, {points} is always 0.00, and amounts
        // use a decimal point in any locale.
        List<String> commands = plugin.getConfig().getStringList("commands.on-refund");
        if (commands.isEmpty()) return;
        // The async loop only builds the strings; each command is dispatched as the console in its
        // own main-thread task, in list order.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String cmd : commands) {
                String formatted = cmd.replace("{player}", playerName).replace("{amount}", String.format(Locale.ROOT, "%.2f", amount)).replace("{points}", String.format(Locale.ROOT, "%.2f", 0.0)).replace("{order}", orderCode);
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formatted));
            }
        });
    }
}
