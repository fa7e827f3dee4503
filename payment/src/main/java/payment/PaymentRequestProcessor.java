package payment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.event.PaymentOrderCreatedEvent;
import org.draridex.yupay.event.PrePaymentEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Starts a player's payment: checks the request, creates the order with the payment channel and
 * shows its QR code. The reward follows later, when the channel's callback reaches
 * PaymentProcessor.
 */
public class PaymentRequestProcessor {

    private final Yupay plugin;
    private final YuPayCore core;
    private final MessageManager messages;

    public PaymentRequestProcessor(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
    }

    /**
     * Runs on the main thread. Refusals go to the sender (the player when there is none); the QR
     * code always goes to the player.
     */
    public final void processPayment(Player player, double amount, String payMethod, CommandSender sender, String outputMode, boolean noReward) {
        CommandSender to = sender != null ? sender : player;
        String uuid = player.getUniqueId().toString();
        // The ban check runs before any amount check, so a banned player sees only the ban
        // message.
        if (core.getBannedPlayerDAO().isBanned(uuid)) {
            String reason = core.getBannedPlayerDAO().getBanReason(uuid);
            messages.sendMessage(to, "pay-banned", "reason", reason != null ? reason : "-");
            return;
        }
        // A limit of -1 (or any value not above 0) means no limit. The daily total counts the
        // player's completed orders of the last 24 hours.
        double max = core.getMaxAmount(), daily = core.getMaxDailyAmount();
        // An amount equal to the minimum, or to the maximum below, is accepted.
        if (amount < core.getMinAmount()) {
            messages.sendMessage(to, "pay-amount-too-low", "min", String.format("%.2f", core.getMinAmount()));
            return;
        }
        if (max > 0 && amount > max) {
            messages.sendMessage(to, "pay-amount-too-high", "max", String.format("%.2f", max));
            return;
        }
        // With a daily limit of 500 and 480 completed in the last 24 hours, a request of 30 makes
        // 510 and is refused. A request of 20 reaches exactly 500 and passes. The lookup goes by
        // player name and runs on the calling thread.
        if (daily > 0 && core.getPaymentDAO().getRecentAmount(player.getName(), 86_400_000L) + amount > daily) {
            messages.sendMessage(to, "pay-daily-limit", "limit", String.format("%.2f", daily));
            return;
        }
        // A null method means the configured default. An unknown method is refused before any
        // order id is made.
        String method = payMethod != null ? payMethod : core.getPayServiceManager().defaultMethod;
        if (core.getPayServiceManager().getService(method) == null) {
            messages.sendMessage(to, "pay-method-unavailable", "method", String.valueOf(method));
            return;
        }

        // The millis and 8 random hex characters keep ids unique; "FREE_" tells PaymentProcessor
        // to skip the rewards. At most 28 characters, within WeChat's 32.
        String orderId = (noReward ? "FREE_" : "") + "YP" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 8);
        PrePaymentEvent pre = new PrePaymentEvent(player, amount, method, orderId, noReward, outputMode);
        // Listeners run before anything is written, so a cancelled request leaves no order row.
        Bukkit.getPluginManager().callEvent(pre);
        if (pre.isCancelled()) {
            messages.sendMessage(to, "pay-cancelled", "reason", pre.getCancelReason() != null ? pre.getCancelReason() : "-");
            return;
        }
        // A listener may have rewritten any field; the order id prefix is brought in line with the
        // final no-reward flag, since the prefix is all PaymentProcessor reads.
        double finalAmount = pre.getAmount();
        String finalMethod = pre.getPayMethod(), finalMode = pre.getOutputMode();
        boolean finalNoReward = pre.isNoReward();
        // Only one leading "FREE_" is stripped, and it is added back when the flag is set. For
        // "FREE_YP123" with the flag cleared the id becomes "YP123". For "YP123" with the flag set
        // it becomes "FREE_YP123".
        String finalOrderId = (finalNoReward ? "FREE_" : "") + pre.getOrderId().replaceFirst("^FREE_", "");

        // The order row and the channel call run off the main thread, using only the values copied
        // out of the event above.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // No channel call is made when the order row could not be written, since such an
            // order could never be completed.
            String paymentUrl = core.getPaymentDAO().createPayment(player.getUniqueId(), player.getName(), finalAmount, finalOrderId, finalMethod)
                    ? core.getPayServiceManager().pay(finalMethod, player.getName(), finalAmount, finalOrderId) : null;
            // Back on the main thread for messages, events and items. A null URL covers both a row
            // that failed to write and a channel call that returned null.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (paymentUrl == null) {
                    messages.sendMessage(player, "order-failed");
                    Bukkit.getPluginManager().callEvent(new PaymentFailedEvent(player.getUniqueId(), player.getName(), finalOrderId,
                            messages.getPlainMessage("order-failed"), finalMethod));
                    return;
                }
                // The created event fires before the QR code is shown.
                Bukkit.getPluginManager().callEvent(new PaymentOrderCreatedEvent(player.getUniqueId(), player.getName(), finalAmount,
                        finalMethod, finalOrderId, paymentUrl, finalNoReward));
                showQr(player, finalAmount, finalOrderId, paymentUrl, finalMode);
            });
        });
    }

    /** Shows the QR code as text, as a map item that locks the player, or as a clickable link. */
    private void showQr(Player player, double amount, String orderId, String paymentUrl, String outputMode) {
        String amountText = String.format("%.2f", amount);
        if ("text".equalsIgnoreCase(outputMode)) {
            // A missing size key reads as 0, which the QR helper turns into its default of 128.
            int size = core.getPluginConfig().getInt("qrcode.text-qr-size");
            String blockChar = core.getPluginConfig().getString("qrcode.text-black-char", "██");
            messages.sendMessage(player, "pay-qr-header", "amount", amountText);
            for (String line : QrMapUtils.toAsciiQr(paymentUrl, size, blockChar).split("\n")) player.sendMessage(line);
            messages.sendMessage(player, "pay-qr-footer", "order", orderId);
        } else if ("map".equalsIgnoreCase(outputMode)) {
            int mapId = QrMapUtils.createQrMapId(paymentUrl);
            ItemStack mapItem = mapId < 0 ? null : QrMapUtils.createQrMapItem(mapId);
            // A lock that fails counts as a failed handout. The order id is mapped to the map id
            // only after the lock succeeds.
            if (mapItem == null || !core.getLockManager().lock(player, orderId, mapItem, mapId)) {
                messages.sendMessage(player, "map-give-failed");
                return;
            }
            core.getOrderMapIdMap().put(orderId, mapId);
            messages.sendMessage(player, "pay-qr-header", "amount", amountText);
            messages.sendMessage(player, "map-given");
            messages.sendMessage(player, "pay-qr-footer", "order", orderId);
        } else {
            // Any other mode links to an external QR image service, the payment URL appended
            // URL-encoded to the configured prefix.
            String qrApi = core.getPluginConfig().getString("qrcode.api-url", "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");
            messages.sendMessage(player, "pay-qr-header", "amount", amountText);
            MessageManager.sendComponent(player, messages.buildQrMessage(player, amount, qrApi + URLEncoder.encode(paymentUrl, StandardCharsets.UTF_8)));
            messages.sendMessage(player, "pay-qr-footer", "order", orderId);
        }
        // Every mode that reaches here plays the sound. A failed map handout returns early without
        // it.
        SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
    }
}
