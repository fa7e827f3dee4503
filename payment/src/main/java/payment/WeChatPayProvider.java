/*
 * Builds one WeChat Pay v3 configuration from the plugin config in the constructor and shares it
 * among the Native pay service, the refund service and the notification parser, so requests are
 * signed and notifications verified with the same keys. createPayment sends a prepay request with
 * the amount in fen and returns the code_url string for the QR code. refund files a refund against
 * the same out-trade-no. webhookHandler verifies an incoming notification and queues
 * processPayment on the server main thread for a successful trade. Each method reports failure as
 * null, false or an HTTP status instead of throwing.
 */
package payment;

import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Status;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * WeChat Pay processor on API v3 in platform public-key mode: Native orders (QR code_url), refunds
 * and the payment notification. Amounts go to WeChat in whole fen.
 */
public final class WeChatPayProvider extends PaymentProcessor {

    private final String appId;
    private final String merchantId;
    private final String notifyUrl;
    private final NativePayService nativePay;
    private final RefundService refundService;
    private final NotificationParser parser;

    public WeChatPayProvider(Yupay plugin) {
        super(plugin, "微信支付");
        appId = plugin.getConfig().getString("wechat.app-id");
        merchantId = plugin.getConfig().getString("wechat.merchant-id");
        // Sent with every prepay as the address WeChat posts payment notifications to;
        // webhookHandler handles those posts.
        notifyUrl = plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify");
        // A missing value or key file fails here, and PayManager leaves the channel unregistered.
        RSAPublicKeyConfig config = new RSAPublicKeyConfig.Builder()
                .merchantId(merchantId)
                .merchantSerialNumber(plugin.getConfig().getString("wechat.merchant-serial-number"))
                .privateKeyFromPath(pemPath("wechat.private-key-path", "apiclient_key.pem"))
                .publicKeyId(plugin.getConfig().getString("wechat.public-key-id"))
                .publicKeyFromPath(pemPath("wechat.public-key-path", "pub_key.pem"))
                .apiV3Key(plugin.getConfig().getString("wechat.api-v3-key"))
                .build();
        // The three clients share config, so the same merchant key signs requests and the same
        // platform public key and API v3 key verify and decrypt notifications.
        nativePay = new NativePayService.Builder().config(config).build();
        refundService = new RefundService.Builder().config(config).build();
        parser = new NotificationParser(config);
        // Logged only once every builder above has succeeded.
        plugin.getLogger().info(messages.format("log-wechat-init-success"));
    }

    // A relative key file name resolves in the pems folder.
    private String pemPath(String configKey, String defaultFileName) {
        String path = plugin.getConfig().getString(configKey, defaultFileName);
        File file = new File(path);
        // For example, apiclient_key.pem becomes the absolute path of pems/apiclient_key.pem under
        // the plugin data folder, while an absolute setting is returned unchanged.
        return file.isAbsolute() ? path : new File(new File(plugin.getDataFolder(), "pems"), path).getAbsolutePath();
    }

    @Override
    public String createPayment(String playerName, double amount, String orderId) {
        try {
            PrepayRequest request = new PrepayRequest();
            request.setAppid(appId);
            request.setMchid(merchantId);
            // The subject template is read per order, and {amount} is formatted to two decimals,
            // so 10 gives 10.00.
            request.setDescription(plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amount)));
            request.setOutTradeNo(orderId);
            request.setNotifyUrl(notifyUrl);
            Amount total = new Amount();
            // Rounding before the int cast matters: 9.99 * 100 is 998.999... in double, which
            // Math.round makes 999 fen where a bare cast would give 998.
            total.setTotal((int) Math.round(amount * 100));
            request.setAmount(total);
            return nativePay.prepay(request).getCodeUrl();
        } catch (Exception e) {
            // Gateway errors and exceptions both return null: no order created.
            plugin.getLogger().log(Level.SEVERE, messages.format("log-wechat-create-order-error", "error", e.getMessage()), e);
            return null;
        }
    }

    @Override
    public boolean refund(String orderId, double refundAmount, double totalAmount) {
        try {
            CreateRequest request = new CreateRequest();
            request.setOutTradeNo(orderId);
            // The millisecond suffix gives each refund call on the same order its own refund
            // number.
            request.setOutRefundNo(orderId + "_REFUND_" + System.currentTimeMillis());
            AmountReq refund = new AmountReq();
            // Refund and total are converted to fen the same way, so refunding 3.5 of 10.00 sends
            // 350 of 1000.
            refund.setRefund(Math.round(refundAmount * 100));
            refund.setTotal(Math.round(totalAmount * 100));
            refund.setCurrency("CNY");
            request.setAmount(refund);
            Status status = refundService.create(request).getStatus();
            // PROCESSING is an accepted refund that WeChat finishes later.
            if (status == Status.SUCCESS || status == Status.PROCESSING) {
                return true;
            }
            // Any other status is logged and reported as a failed refund.
            plugin.getLogger().warning(messages.format("log-wechat-refund-failed", "status", String.valueOf(status)));
            return false;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.format("log-wechat-refund-error", "error", e.getMessage()), e);
            return false;
        }
    }

    /**
     * The notification is verified (Wechatpay-* headers) and decrypted by the SDK; a SUCCESS
     * transaction is paid on the main thread. A notification that fails gets a 400 so WeChat
     * sends it again.
     */
    public CallbackServer.RequestProcessor webhookHandler() {
        return request -> {
            Transaction transaction;
            try {
                // A missing header or a bad signature throws here, leaving transaction unset and
                // ending in the 400 below.
                transaction = parser.parse(new RequestParam.Builder()
                        .serialNumber(request.getHeader("Wechatpay-Serial"))
                        .nonce(request.getHeader("Wechatpay-Nonce"))
                        .signature(request.getHeader("Wechatpay-Signature"))
                        .timestamp(request.getHeader("Wechatpay-Timestamp"))
                        .signType(request.getHeader("Wechatpay-Signature-Type"))
                        .body(request.requestBody)
                        .build(), Transaction.class);
            } catch (Exception e) {
                plugin.getLogger().warning(messages.format("log-wechat-callback-invalid", "error", e.getMessage()));
                return new CallbackServer.CallbackResult(400, "{\"code\":\"FAIL\",\"message\":\"Invalid Notification\"}");
            }
            String outTradeNo = transaction.getOutTradeNo();
            // A verified but unpaid state is acknowledged with 200 and no payment is processed, so
            // WeChat treats the notification as delivered.
            if (transaction.getTradeState() != Transaction.TradeStateEnum.SUCCESS) {
                plugin.getLogger().info(messages.format("log-callback-state-error", "state", String.valueOf(transaction.getTradeState())));
                return new CallbackServer.CallbackResult(200, "");
            }
            // The total is in fen, so 1000 becomes 10.0.
            double paidAmount = transaction.getAmount().getTotal() / 100.0;
            plugin.getLogger().info(messages.format("log-callback-success", "order", outTradeNo, "amount", String.valueOf(paidAmount)));
            // processPayment runs later on the main thread, and the 200 below is sent without
            // waiting for it.
            Bukkit.getScheduler().runTask(plugin, () -> processPayment(outTradeNo, paidAmount));
            return new CallbackServer.CallbackResult(200, "");
        };
    }
}
