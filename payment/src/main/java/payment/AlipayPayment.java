/*
 * Connects the plugin to the Alipay open API. The constructor reads the plugin config once to
 * build one client that signs with RSA2, using either a public key or certificate files. The
 * payment, refund and order-query calls all choose certificateExecute or execute from the same
 * mode string. createPayment places a precreate order and returns its QR code text, refund sends a
 * refund request, and the nested CallbackHandler checks each asynchronous notice and confirms it
 * with a live query before handing the payment to the server main thread.
 */
package payment;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.domain.AlipayTradeRefundModel;
import com.alipay.api.internal.util.AlipayLogger;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

public final class AlipayPayment extends PaymentProcessor {

    /**
     * Lowercased with Locale.ROOT, so "CERT" and "Cert" both select certificate mode. Any other
     * value, including a misspelling of cert, selects public-key mode.
     */
    final String payMode;
    /**
     * Set once, at the end of the constructor's try block. Any earlier failure throws out of the
     * constructor, so a constructed instance always has a client.
     */
    AlipayClient client;

    private final String notifyUrl;
    private final String returnUrl;

    public AlipayPayment(Yupay plugin) {
        super(plugin, "支付宝支付");
        // 初始化日志配置
        boolean loggerEnabled = Boolean.parseBoolean(
                plugin.getConfig().getString("alipay.logger", "true")
        );
        // The setting is read as a string and parsed with parseBoolean, so only "true" in any
        // letter case enables logging. A missing key also enables it, and a value such as "yes" or
        // "1" disables it.
        AlipayLogger.setNeedEnableLogger(loggerEnabled);

        // Both URLs are fixed at construction and attached to every precreate request that
        // createPayment builds.
        notifyUrl = plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
        returnUrl = plugin.getConfig().getString("alipay.return-url", "http://your-server.com/return");
        this.payMode = plugin.getConfig().getString("alipay.mode", "public_key").toLowerCase(Locale.ROOT);

        try {
            String appId = plugin.getConfig().getString("alipay.app-id");
            String privateKey = plugin.getConfig().getString("alipay.merchant-private-key");

            // An exception thrown here is caught by the outer catch and wrapped again. The caller
            // therefore sees a RuntimeException with the config-failed message, and the specific
            // missing-field message is kept as its cause.
            if (appId == null || appId.isEmpty()) {
                String errorMsg = messages.format("log-alipay-missing-appid");
                plugin.getLogger().severe(errorMsg);
                throw new IllegalStateException(errorMsg);
            }
            if (privateKey == null || privateKey.isEmpty()) {
                String errorMsg = messages.format("log-alipay-missing-private-key");
                plugin.getLogger().severe(errorMsg);
                throw new IllegalStateException(errorMsg);
            }

            // The charset "UTF-8" and sign type "RSA2" set here are the same values that
            // verifySignature passes when it checks callback signatures.
            AlipayConfig alipayConfig = new AlipayConfig();
            alipayConfig.setServerUrl("https://openapi.alipay.com/gateway.do");
            alipayConfig.setAppId(appId);
            alipayConfig.setPrivateKey(privateKey);
            alipayConfig.setFormat("json");
            alipayConfig.setCharset("UTF-8");
            alipayConfig.setSignType("RSA2");

            // Certificate mode needs three certificate paths and no public key. Public-key mode
            // needs alipay.alipay-public-key, and a missing or empty value aborts construction.
            if ("cert".equals(payMode)) {
                String appCertPath = resolveCertPath("alipay.app-cert-path", "appCertPublicKey.crt");
                String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                String rootCertPath = resolveCertPath("alipay.alipay-root-cert-path", "alipayRootCert.crt");
                alipayConfig.setAppCertPath(appCertPath);
                alipayConfig.setAlipayPublicCertPath(alipayCertPath);
                alipayConfig.setRootCertPath(rootCertPath);
            } else {
                String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                if (alipayPublicKey == null || alipayPublicKey.isEmpty()) {
                    String errorMsg = messages.format("log-alipay-missing-public-key");
                    plugin.getLogger().severe(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
                alipayConfig.setAlipayPublicKey(alipayPublicKey);
            }

            // 配置连接池和超时时间
            boolean performanceEnabled = plugin.getConfig().getBoolean("alipay.performance.enabled", true);
            // With this section enabled and no other values set, the client gets 5 idle
            // connections, a connect timeout of 3000, a read timeout of 15000 and a keep-alive of
            // 10000. With it disabled, none of these setters run and the config keeps its own
            // defaults.
            if (performanceEnabled) {
                alipayConfig.setMaxIdleConnections(plugin.getConfig().getInt("alipay.performance.max-idle-connections", 5));
                alipayConfig.setConnectTimeout(plugin.getConfig().getInt("alipay.performance.connect-timeout", 3000));
                alipayConfig.setReadTimeout(plugin.getConfig().getInt("alipay.performance.read-timeout", 15000));
                alipayConfig.setKeepAliveDuration(plugin.getConfig().getLong("alipay.performance.keep-alive-duration", 10000));
            }

            this.client = new DefaultAlipayClient(alipayConfig);
            plugin.getLogger().info(messages.format("log-alipay-init-success", "mode", payMode));

        } catch (Exception e) {
            String errorMsg = messages.format("log-alipay-config-failed");
            plugin.getLogger().log(Level.SEVERE, errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }

    // 辅助方法：处理证书路径
    private String resolveCertPath(String configKey, String defaultFileName) {
        // A missing or empty setting falls back to the default file name. A relative path is
        // placed under the "certs" folder in the plugin data folder, so "alipayRootCert.crt"
        // becomes an absolute path ending in certs/alipayRootCert.crt. An absolute path is
        // returned unchanged. The folder is created if it is absent, but whether the file exists
        // is not checked here.
        String certPath = plugin.getConfig().getString(configKey);
        if (certPath == null || certPath.isEmpty()) {
            certPath = defaultFileName;
        }

        File certFile = new File(certPath);
        if (!certFile.isAbsolute()) {
            File certDir = new File(plugin.getDataFolder(), "certs");
            if (!certDir.exists()) {
                certDir.mkdirs();
            }
            return new File(certDir, certPath).getAbsolutePath();
        }
        return certPath;
    }

    /**
     * Returns the QR code text from a successful precreate response. It returns null both when
     * Alipay rejects the order and when any exception occurs, so callers must treat null as
     * failure. The title template replaces {player} and {amount}; for example, player Steve paying
     * 10 gives "赞助-Steve-10.00元" with the default template.
     */
    @Override
    public final String createPayment(String playerName, double amount, String orderId) {
        try {
            // 创建订单标题
            String orderTitle = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amount));

            // 创建支付宝预下单请求
            AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
            request.setNotifyUrl(notifyUrl);
            request.setReturnUrl(returnUrl);

            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            model.setOutTradeNo(orderId);
            // The amount is sent with exactly two decimals and a decimal point, so 10 becomes
            // "10.00" whatever the server's locale.
            model.setTotalAmount(String.format(Locale.ROOT, "%.2f", amount));
            model.setSubject(orderTitle);
            // Asks Alipay to close the order if it is still unpaid 15 minutes after creation.
            model.setTimeoutExpress("15m");

            request.setBizModel(model);

            AlipayTradePrecreateResponse response;
            // Certificate-mode clients must send through certificateExecute. This check is
            // repeated in refund and isOrderPaid, so all three calls follow the same payMode.
            if ("cert".equals(payMode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }

            // A failed response is not thrown as an error. Its codes and raw body are logged, and
            // the result becomes null.
            if (response.isSuccess()) {
                return response.getQrCode();
            } else {
                plugin.getLogger().warning(messages.format("log-alipay-order-failed",
                        "code", response.getCode(),
                        "msg", response.getMsg(),
                        "subCode", response.getSubCode(),
                        "subMsg", response.getSubMsg()
                ));
                plugin.getLogger().warning(messages.format("log-alipay-order-failed-detail", "detail", response.getBody()));
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.format("log-alipay-create-order-error"), e);
        }
        return null;
    }

    @Override
    public final boolean refund(String orderId, double refundAmount, double totalAmount) {
        try {
            AlipayTradeRefundRequest request = new AlipayTradeRefundRequest();
            AlipayTradeRefundModel model = new AlipayTradeRefundModel();
            model.setOutTradeNo(orderId);
            model.setRefundAmount(String.format(Locale.ROOT, "%.2f", refundAmount));
            // The request number gets a millisecond suffix, for example "A1_REFUND_123456" for
            // order "A1". Because the suffix differs on each call, Alipay sees every call as a
            // separate refund request, not a repeat of an earlier one.
            model.setOutRequestNo(orderId + "_REFUND_" + System.currentTimeMillis());
            request.setBizModel(model);

            AlipayTradeRefundResponse response;
            if ("cert".equals(payMode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }
            // Returns true only on a successful response. A rejected response is logged and
            // returns false, and any exception is also logged and returns false.
            if (response.isSuccess()) {
                return true;
            }
            plugin.getLogger().warning(messages.format("log-alipay-refund-failed",
                    "code", response.getCode(),
                    "msg", response.getMsg()
            ));
            return false;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.format("log-alipay-refund-error"), e);
            return false;
        }
    }

    /**
     * Each call builds a new handler. Being an inner class, it shares this payment's client,
     * payMode and config.
     */
    public final CallbackHandler createCallbackHandler() {
        return new CallbackHandler();
    }

    // 嵌套类：回调处理器
    final class CallbackHandler implements CallbackServer.RequestProcessor {

        /**
         * The checks run in a fixed order. A non-POST request gets 405, and a bad signature, app
         * id or amount gets 400. A trade that is not paid gets 200 so Alipay stops resending it,
         * and an order the live query cannot confirm gets 500. Only a notice that passes every
         * check schedules processPayment and gets 200.
         */
        @Override
        public final CallbackServer.CallbackResult process(CallbackServer.CallbackRequest context) {
            // 1. 方法校验
            if (!("POST".equals(context.method))) {
                return response(405, localize("alipay-method-not-allowed"));
            }

            // 2. 参数解析
            Map<String, String> params = parseQuery(context.requestBody);

            // 3. 签名校验
            if (!verifySignature(params)) {
                plugin.getLogger().warning(messages.format("log-alipay-callback-signature-invalid"));
                return response(400, localize("alipay-signature-invalid"));
            }

            // 4. AppID 校验
            String configAppId = plugin.getConfig().getString("alipay.app-id", "");
            String callbackAppId = params.get("app_id");
            // An empty configured app id skips this check, so any app_id in the notice is
            // accepted.
            if (!configAppId.isEmpty() && !configAppId.equals(callbackAppId)) {
                plugin.getLogger().warning(messages.format("log-alipay-appid-mismatch", "received", callbackAppId, "configured", configAppId));
                return response(400, localize("alipay-appid-mismatch"));
            }

            // 5. 提取关键字段
            String tradeStatus = params.get("trade_status");
            String outTradeNo = params.get("out_trade_no");
            String totalAmountStr = params.get("total_amount");

            // 6. 支付状态校验
            if (!"TRADE_SUCCESS".equals(tradeStatus) && !"TRADE_FINISHED".equals(tradeStatus)) {
                // Other statuses are answered with success, so Alipay stops resending, but nothing
                // is credited. WAIT_BUYER_PAY is one example.
                plugin.getLogger().info(messages.format("log-callback-state-error", "state", tradeStatus));
                return response(200, localize("alipay-callback-success"));
            }

            // 7. 金额解析
            double paidAmount;
            try {
                // parseDouble throws NullPointerException when total_amount is absent, which is
                // why both exception types are caught. For example, "10.00" parses to 10.0, while
                // "abc" or a missing field returns 400.
                paidAmount = Double.parseDouble(totalAmountStr);
            } catch (NullPointerException | NumberFormatException e) {
                plugin.getLogger().warning(messages.format("log-alipay-amount-parse-fail", "amount", totalAmountStr));
                return response(400, localize("alipay-amount-invalid"));
            }

            plugin.getLogger().info(messages.format("log-callback-success", "order", outTradeNo, "amount", String.valueOf(paidAmount)));

            // 8. 主动查询验证
            // An order the query cannot confirm is not answered "success", so Alipay sends the
            // notice again instead of the paid order being dropped.
            if (!isOrderPaid(outTradeNo)) {
                plugin.getLogger().warning(messages.format("log-alipay-verify-order-fail", "order", outTradeNo));
                return response(500, localize("alipay-order-unverified"));
            }

            // 9. 在主线程处理支付
            Bukkit.getScheduler().runTask(plugin, () ->
                    processPayment(outTradeNo, paidAmount)
            );

            // 10. 响应支付宝
            return response(200, localize("alipay-callback-success"));
        }

        /**
         * The body is split on '&', and only the first '=' in a pair separates key from value. For
         * example, "a=1&b=x%3Dy" gives a=1 and b="x=y". A pair with no '=' or an empty key is
         * dropped, a repeated key keeps its last value, and a pair that fails to decode is logged
         * and skipped.
         */
        private Map<String, String> parseQuery(String body) {
            Map<String, String> params = new HashMap<>();
            if (body == null || body.isEmpty()) return params;

            for (String pair : body.split("&")) {
                int eqIdx = pair.indexOf('=');
                if (eqIdx > 0) {
                    try {
                        String key = URLDecoder.decode(pair.substring(0, eqIdx), "UTF-8");
                        String value = URLDecoder.decode(pair.substring(eqIdx + 1), "UTF-8");
                        params.put(key, value);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[YuPay] URL 解码失败: " + e.getMessage());
                    }
                }
            }
            // 缺少 sign_type 时补上 RSA2
            params.putIfAbsent("sign_type", "RSA2");
            return params;
        }

        /**
         * The mode and key or certificate path are read again from the config on each call. Any
         * exception during the check is logged and counted as an invalid signature, not passed on.
         */
        private boolean verifySignature(Map<String, String> params) {
            try {
                if ("cert".equals(payMode)) {
                    String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                    return AlipaySignature.rsaCertCheckV1(params, alipayCertPath, "UTF-8", "RSA2");
                }
                String publicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                return AlipaySignature.rsaCheckV1(params, publicKey, "UTF-8", "RSA2");
            } catch (Exception e) {
                plugin.getLogger().warning(messages.format("log-alipay-signature-verify-exception",
                        "error", e.getMessage()
                ));
                return false;
            }
        }

        /**
         * Returns true only when the query succeeds and reports TRADE_SUCCESS or TRADE_FINISHED. A
         * failed query or an exception returns false, which process answers with 500.
         */
        private boolean isOrderPaid(String orderId) {
            try {
                AlipayTradeQueryRequest queryRequest = new AlipayTradeQueryRequest();
                AlipayTradeQueryModel queryModel = new AlipayTradeQueryModel();
                queryModel.setOutTradeNo(orderId);
                queryRequest.setBizModel(queryModel);

                AlipayTradeQueryResponse queryResponse;
                if ("cert".equals(payMode)) {
                    queryResponse = client.certificateExecute(queryRequest);
                } else {
                    queryResponse = client.execute(queryRequest);
                }

                if (!queryResponse.isSuccess()) return false;

                String status = queryResponse.getTradeStatus();
                return "TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status);
            } catch (Exception e) {
                plugin.getLogger().warning(messages.format("log-alipay-order-verify-fail", "error", e.getMessage()));
                return false;
            }
        }

        private static CallbackServer.CallbackResult response(int statusCode, String body) {
            return new CallbackServer.CallbackResult(statusCode, body);
        }

        /**
         * Uses the configured message when it is non-empty, and otherwise a built-in fallback. The
         * success fallback is the bare word "success", while every error fallback is a small JSON
         * body, and an unlisted key gets "Unknown Error".
         */
        private String localize(String key) {
            String value = messages.get(key);
            if (value == null || value.isEmpty()) {
                switch (key) {
                    case "alipay-callback-success": return "success";
                    case "alipay-method-not-allowed": return "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}";
                    case "alipay-signature-invalid": return "{\"code\":\"FAIL\",\"message\":\"Signature Invalid\"}";
                    case "alipay-appid-mismatch": return "{\"code\":\"FAIL\",\"message\":\"AppID Mismatch\"}";
                    case "alipay-amount-invalid": return "{\"code\":\"FAIL\",\"message\":\"Amount Invalid\"}";
                    case "alipay-order-unverified": return "{\"code\":\"FAIL\",\"message\":\"Order Not Verified\"}";
                    default: return "{\"code\":\"FAIL\",\"message\":\"Unknown Error\"}";
                }
            }
            return value;
        }
    }
}
