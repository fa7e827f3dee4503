/*
 * Creates the enabled payment channels from config and registers each channel's notification
 * handler on the callback server. Each handler goes under the path taken from that channel's
 * notify URL. The server is started only if at least one channel was created. pay() then routes a
 * payment to the named channel or to the default one, and shutdown() stops the server and drops
 * all channels.
 */
package payment;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public class PayManager {

    private final Yupay plugin;
    private final YuPayCore core;
    private final Map<String, PayService> services = new HashMap<>();
    private final CallbackServer callbackServer;
    private final MessageManager messages;
    public String defaultMethod;

    public PayManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();

        this.callbackServer = new CallbackServer(plugin);
        this.messages   = core.getMessageManager();
    }

    /**
     * WeChat is on unless disabled and Alipay is off unless enabled. A channel that throws during
     * setup is logged and left out while the other still initializes.
     */
    public final void initialize() {
        this.defaultMethod = plugin.getConfig().getString("pay.default-method", "wechat");

        if (plugin.getConfig().getBoolean("wechat.enabled", true)) {
            try {
                WeChatPayProvider wechat = new WeChatPayProvider(plugin);
                services.put("wechat", wechat);

                String wNotify = plugin.getConfig().getString("wechat.notify-url",
                        "http://your-server.com:8080/wechat/notify");
                String wPath = extractPath(wNotify);
                callbackServer.registerHandler(wPath, wechat.webhookHandler());
            } catch (Exception e) {
                plugin.getLogger().severe(messages.getPlainMessage("log-wechat-init-fail", "error", e.getMessage()));
            }
        }


        if (plugin.getConfig().getBoolean("alipay.enabled", false)) {
            try {
                AlipayPayment alipay = new AlipayPayment(plugin);
                services.put("alipay", alipay);

                String aNotify = plugin.getConfig().getString("alipay.notify-url",
                        "http://your-server.com:8080/pay/alipay/notify");
                String aPath = extractPath(aNotify);
                callbackServer.registerHandler(aPath, alipay.createCallbackHandler());

            } catch (Exception e) {
                plugin.getLogger().severe(messages.getPlainMessage("log-alipay-init-fail", "error", e.getMessage()));
            }
        }

        if (!services.isEmpty()) {
            callbackServer.start();
        }
    }

    /**
     * An unknown method falls back to defaultMethod, so "card" with default "wechat" uses WeChat;
     * null is returned when neither exists, including after shutdown.
     */
    public final String pay(String method, String playerName, double amount, String orderId) {
        PayService service = services.get(method);
        if (service == null) {
            service = services.get(defaultMethod);
            if (service == null) {
                plugin.getLogger().warning(messages.getPlainMessage("log-no-pay-service"));
                return null;
            }
        }
        return service.createPayment(playerName, amount, orderId);
    }

    public final void shutdown() {
        callbackServer.stop();
        services.clear();
        plugin.getLogger().info(messages.getPlainMessage("log-pay-service-all-stopped"));
    }

    public final PayService getService(String method) {
        return services.get(method);
    }

    /**
     * Returns a copy, so callers cannot change the registered channels.
     */
    public final Map<String, PayService> getServices() {
        return new HashMap<>(services);
    }


    private String extractPath(String urlOrPath) {
        if (urlOrPath == null || urlOrPath.isEmpty()) return "/pay/notify";
        try {
            if (urlOrPath.startsWith("/")) return urlOrPath;

            URI uri = new URI(urlOrPath);
            String path = uri.getPath();
            return (path == null || path.isEmpty()) ? "/" : path;
        } catch (Exception e) {
            plugin.getLogger().warning(messages.getPlainMessage("log-callback-parse-url-fail", "url", urlOrPath, "error", e.getMessage()));
            // When the URI cannot be parsed, the path is taken from the first '/' after "//"; with
            // no "//" the search starts at index 1.
            int idx = urlOrPath.indexOf('/', urlOrPath.indexOf("//") + 2);
            return (idx != -1) ? urlOrPath.substring(idx) : "/pay/notify";
        }
    }

}
