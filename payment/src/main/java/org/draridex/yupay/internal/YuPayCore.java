/*
 * Runs the lifecycle of the YuPay plugin core and holds the shared service objects that the rest
 * of the program gets through its getters. onLoad must run first: it sets the plugin reference,
 * updates and loads config.yml, builds the MessageManager and fills in missing keys in the
 * secondary language files. onEnable then hooks the economy, opens the database and its
 * repositories, starts the payment services and registers commands. onDisable tears these down,
 * checking each one for null. The last constructed instance is also published through a static
 * field, and two concurrent maps hold order state shared across callers.
 */
package org.draridex.yupay.internal;

import payment.BanManager;
import payment.ConfigLoader;
import payment.ConfigManager;
import payment.ConfigUpdater;
import payment.ConfigValues;
import payment.DatabaseManager;
import payment.EconomyHooks;
import payment.LanguageRepository;
import payment.MessageManager;
import payment.PayManager;
import payment.PaymentRequestProcessor;
import payment.PaymentRepository;
import payment.RedeemCodeManager;
import payment.RedeemRepository;
import payment.RefundLogDAO;
import payment.RefundManager;
import payment.RefundRequestDAO;
import payment.SoundUtils;
import payment.TotalLevelsDAO;
import payment.TransferHook;
import payment.CommandRegistrar;
import payment.PacketSenderFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.bootstrap.YuPayCoreBridge;
import org.draridex.yupay.event.PaymentCompletedEvent;
import org.draridex.yupay.event.PaymentFailedEvent;
import org.draridex.yupay.event.PaymentOrderCreatedEvent;
import org.draridex.yupay.event.PlayerPointsChangedEvent;
import org.draridex.yupay.event.PrePaymentEvent;
import org.draridex.yupay.event.RedeemCodeLifetimeEvent;
import org.draridex.yupay.event.RedeemCodeRedeemedEvent;
import org.draridex.yupay.event.RefundCompletedEvent;
import org.draridex.yupay.libs.bstats.bukkit.Metrics;
import org.draridex.yupay.papi.YuPayExpansion;

public final class YuPayCore implements YuPayCoreBridge {

    /**
     * Set only by the constructor, so it stays null until the core is constructed, and a second
     * construction replaces the first.
     */
    private static YuPayCore instance;

    private Yupay plugin;
    private ConfigManager configManager;
    private ConfigValues pluginConfig;
    private MessageManager messageManager;

    private DatabaseManager database;
    private PaymentRepository paymentDAO;
    private TotalLevelsDAO totalLevelsDAO;
    private BanManager bannedPlayerDAO;
    private LanguageRepository playerLangDAO;

    private PayManager payServiceManager;
    private EconomyHooks economyHandler;
    private TransferHook lockManager;
    private PaymentRequestProcessor paymentProcessor;

    private RedeemRepository redeemCodeDAO;
    private RedeemCodeManager redeemCodeManager;
    /**
     * The getter returns this map itself, not a copy, so every caller reads and writes the same
     * state; ConcurrentHashMap allows this without external locking but rejects null keys and
     * values.
     */
    private final Map<String, String> pendingRedeemOrders = new ConcurrentHashMap<>();
    /**
     * Shared the same way as pendingRedeemOrders: the getter exposes this live map, and null keys
     * or values are rejected.
     */
    private final Map<String, Integer> orderMapIdMap = new ConcurrentHashMap<>();

    private RefundLogDAO refundLogDAO;
    private RefundRequestDAO refundRequestDAO;
    private RefundManager refundProcessor;

    public YuPayCore() {
        YuPayCore.instance = this;
    }

    public static YuPayCore getInstance() {
        return instance;
    }

    /**
     * Must be called before onEnable, which uses the plugin reference and the MessageManager
     * created here.
     */
    public final void onLoad(Yupay plugin) {

        this.plugin = plugin;
        configManager = new ConfigManager(plugin);

        // Passes null for the message manager because no MessageManager exists yet at this step.
        ConfigUpdater.updateConfig(plugin, configManager.configFile,
                "config.yml", "config-version", null);
        configManager.load(); // 先加载config.yml来获取语言设置

        // Created only after config.yml has been loaded, so it can read the language setting from
        // it.
        messageManager = new MessageManager(plugin);

        // 更新语言文件
        ConfigManager configManager = this.configManager;
        // Local aliases for the fields, used by the key-merging pass below.
        MessageManager messages = this.messageManager;

        File langFile = new File(plugin.getDataFolder(), "messages.yml"); //确保主语言更新
        ConfigUpdater.updateConfig(plugin, langFile, "messages.yml", "messages-version", messages);

        // Points to the same messages.yml that was just updated; the exists check keeps loadFile
        // from being called on a missing file.
        File mainLangFile = new File(plugin.getDataFolder(), "messages.yml");
        if (mainLangFile.exists()) {
            FileConfiguration defaultLang = ConfigLoader.loadFile(mainLangFile);
            // Insertion order is kept, so keys added to a target file follow their order in the
            // main file; flatten starts with an empty prefix so the keys are full paths, which
            // contains and set use as paths.
            Map<String, String> flatDefaults = new LinkedHashMap<>();
            configManager.flatten(defaultLang, "", flatDefaults);
            // A read-only view of the loaded language codes, not a copy.
            Set<String> langCodes = Collections.unmodifiableSet(messages.entries.keySet());
            String mainLangCode = messages.defaultLang;
            // 为其他语言文件补齐主语言文件中缺失的键
            for (String langCode : langCodes) {
                // The main language is the source of the defaults, so it is never merged into
                // itself.
                if (langCode.equals(mainLangCode)) continue;
                String langFileName = messages.getMessageFile(langCode);
                File targetLangFile = new File(plugin.getDataFolder(), langFileName);
                // A missing language file is copied from the jar only when the jar contains it;
                // saveResource with false never overwrites an existing file, and with no bundled
                // copy the language is skipped.
                if (!targetLangFile.exists() && plugin.getResource(langFileName) != null) {
                    plugin.saveResource(langFileName, false);
                }
                if (targetLangFile.exists()) {
                    FileConfiguration targetConfig = ConfigLoader.loadFile(targetLangFile);
                    boolean modified = false;
                    for (Map.Entry<String, String> entry : flatDefaults.entrySet()) {
                        String key = entry.getKey();
                        // Each language file keeps its own version value instead of taking the
                        // main file's.
                        if (key.equals("messages-version")) continue;
                        // Only absent keys are written, so existing translations are never
                        // overwritten; for example, if the main file has a.b and the target lacks
                        // it, a.b is added with the main language's text.
                        if (!targetConfig.contains(key)) {
                            targetConfig.set(key, entry.getValue());
                            modified = true;
                        }
                    }
                    // The file is rewritten only when at least one key was added; a save failure
                    // is logged and the loop moves on to the next language.
                    if (modified) {
                        try {
                            targetConfig.save(targetLangFile);
                            plugin.getLogger().info("已为语言文件 " + langFileName + " 补齐缺失键项");
                        } catch (IOException e) {
                            plugin.getLogger().warning("自动补齐语言文件失败: " + langFileName + " - " + e.getMessage());
                        }
                    }
                }
            }
        }

        // Reloaded after the merge so the added keys take effect, and config.yml is loaded again.
        messages.reloadConfigs();
        this.configManager.load();

        // 启动 bStats
        new Metrics(plugin, 30320);
    }

    /**
     * Every later step relies on onLoad having set plugin and messageManager, and the economy step
     * reads getPluginConfig() without a null check, so the config wrapper must already be in
     * place.
     */
    public final void onEnable() {
        // mkdirs does nothing when the folders already exist, and its result is ignored.
        new File(plugin.getDataFolder(), "pems").mkdirs();
        new File(plugin.getDataFolder(), "certs").mkdirs();

        // Kept only to build the lock manager further down.
        PacketSenderFactory packetSenderFactory = new PacketSenderFactory(plugin);

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new YuPayExpansion(plugin).register();
            plugin.getLogger().info(getMessageManager().getPlainMessage("papi-enabled"));
        } else {
            plugin.getLogger().warning(getMessageManager().getPlainMessage("papi-not-found"));
        }

        // Without ProtocolLib, a configured map output mode is rewritten to link in config.yml,
        // and the config is reloaded only if the write succeeded; when pluginConfig is null,
        // getDefaultOutputMode already returns link and nothing is written.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            plugin.getLogger().warning(getMessageManager().getPlainMessage("no-protocol-lib"));
            if (getDefaultOutputMode().equalsIgnoreCase("map")) {
                File file = new File(plugin.getDataFolder(), "config.yml");
                boolean success = ConfigUpdater.setConfigValueInFile(plugin, file, "qrcode.default-output-mode", "link");
                if (success) getConfigManager().load();
            }
        }

        economyHandler = new EconomyHooks(plugin);

        EconomyHooks economyManager = this.economyHandler;

        // Lower-cased so values such as Vault match; any value other than vault or playerpoints
        // hooks no provider.
        economyManager.providerName = getPluginConfig().getString("economy.type", "vault").toLowerCase();
        if (economyManager.providerName.equals("vault")) {
            economyManager.hookVault();
        } else if (economyManager.providerName.equals("playerpoints")) {
            economyManager.hookPlayerPoints();
        }

        lockManager = packetSenderFactory.createLockManager();

        // 捕获数据库连接错误的执行过程
        try {
            // If any step in this block throws, the plugin is disabled and onEnable returns, so
            // payment services, commands and the processor are never created and their getters
            // return null.
            database = new DatabaseManager(plugin);
            database.initialize();

            paymentDAO = new PaymentRepository(plugin, database);

            totalLevelsDAO = new TotalLevelsDAO(plugin, database);
            bannedPlayerDAO = new BanManager(plugin, database);
            playerLangDAO = new LanguageRepository(plugin, database);

            // 初始化兑换码实例（数据库）
            redeemCodeDAO = new RedeemRepository(plugin, database);

            // 初始化退款相关实例
            refundLogDAO = new RefundLogDAO(plugin, database);
            refundRequestDAO = new RefundRequestDAO(plugin, database);
            // Built from the plugin alone, unlike the DAOs above, which also take the database.
            refundProcessor = new RefundManager(plugin);

            redeemCodeManager = new RedeemCodeManager(plugin, redeemCodeDAO);
            // Schedules the cleanup task whose id onDisable cancels.
            redeemCodeManager.scheduleCleanup();

            plugin.getLogger().info(messageManager.getPlainMessage("log-db-connect-success"));
        } catch (Exception e) {
            plugin.getLogger().severe(messageManager.getPlainMessage("log-db-connect-failed", "error", e.getMessage()));
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            return;
        }

        // 初始化支付服务
        try {
            // The manager is assigned before initialize, so it stays non-null even when initialize
            // throws; that failure is only logged, and enabling continues.
            payServiceManager = new PayManager(plugin);
            payServiceManager.initialize();
            plugin.getLogger().info(messageManager.getPlainMessage("log-pay-service-init-success"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getPlainMessage("log-pay-service-init-failed"), e);
        }
        // Created whatever the outcome of the payment service step; processPayment checks this
        // field only for the early-return case above.
        paymentProcessor = new PaymentRequestProcessor(plugin);

        SoundUtils.init(plugin);

        CommandRegistrar commandRegistrar = new CommandRegistrar(plugin);
        commandRegistrar.registerCommands();

        // Lists external event listeners on the console at every startup.
        auditEventListeners(plugin.getServer().getConsoleSender());

        plugin.getLogger().info(messageManager.getPlainMessage("log-support-1"));
        plugin.getLogger().info(messageManager.getPlainMessage("log-support-2"));
        plugin.getLogger().info(messageManager.getPlainMessage("log-support-3"));

        plugin.getLogger().info(messageManager.getPlainMessage("plugin-enabled"));
    }

    /**
     * Each component is null-checked because onEnable may have stopped at the database step or
     * never run.
     */
    public final void onDisable() {
        if (database != null) {
            DatabaseManager databaseManager = this.database;
            try {
                // Closes the connection pool directly through the DatabaseManager's fields, and
                // only when the pool exists and is still open; a close failure is logged with its
                // stack trace.
                if (databaseManager.dataSource != null && !databaseManager.dataSource.isClosed()) {
                    databaseManager.dataSource.close();
                    databaseManager.plugin.getLogger().info(databaseManager.messages.getPlainMessage("log-db-pool-closed"));
                }
            } catch (Exception e) {
                databaseManager.plugin.getLogger().log(Level.SEVERE, databaseManager.messages.getPlainMessage("log-db-close-failed", "error", e.getMessage()), e);
            }

            // This extra line is logged only when a database object existed.
            if (plugin != null && messageManager != null) {
                plugin.getLogger().info(messageManager.getPlainMessage("db-connection-closed"));
            }
        }
        if (payServiceManager != null) {
            payServiceManager.shutdown();
        }
        if (lockManager != null) {
            lockManager.shutdown();
        }
        if (redeemCodeManager != null) {
            RedeemCodeManager rcm = this.redeemCodeManager;
            // Cancels the cleanup task started in onEnable and clears the id, so a second
            // onDisable does not cancel it again; the owner and timestamp maps are then emptied.
            if (rcm.cleanupTaskId != null) {
                Bukkit.getScheduler().cancelTask(rcm.cleanupTaskId);
                rcm.cleanupTaskId = null;
            }
            rcm.codeOwners.clear();
            rcm.codeTimestamps.clear();
        }
        if (plugin != null && messageManager != null) {
            plugin.getLogger().info(messageManager.getPlainMessage("plugin-disabled"));
        }
    }

    /**
     * Reports every listener registered by another plugin on the eight YuPay events, comparing
     * each listener's plugin name with this plugin's name.
     */
    public final void auditEventListeners(CommandSender sender) {
        sender.sendMessage(messageManager.getPlainMessage("audit-title"));
        HandlerList[] lists = {
                PrePaymentEvent.getHandlerList(),
                PaymentOrderCreatedEvent.getHandlerList(),
                PaymentCompletedEvent.getHandlerList(),
                PaymentFailedEvent.getHandlerList(),
                RefundCompletedEvent.getHandlerList(),
                RedeemCodeRedeemedEvent.getHandlerList(),
                RedeemCodeLifetimeEvent.getHandlerList(),
                PlayerPointsChangedEvent.getHandlerList()
        };
        boolean foundExternal = false;
        for (HandlerList list : lists) {
            for (RegisteredListener registeredListener : list.getRegisteredListeners()) {
                Plugin registeredPlugin = registeredListener.getPlugin();
                if (!registeredPlugin.getName().equals(plugin.getName())) {
                    foundExternal = true;
                    // Handler lists are compared by identity with the events' static lists;
                    // PrePaymentEvent and RefundCompletedEvent entries are shown in red (§c), all
                    // others in green (§a).
                    String color = (list == PrePaymentEvent.getHandlerList() ||
                            list == RefundCompletedEvent.getHandlerList()) ? "§c" : "§a";
                    sender.sendMessage(color + messageManager.getPlainMessage("audit-listener-entry",
                            "plugin", registeredPlugin.getName(),
                            "listener", registeredListener.getListener().getClass().getSimpleName()));
                }
            }
        }
        // Sent only when no listener from another plugin was found in any of the lists.
        if (!foundExternal) {
            sender.sendMessage(messageManager.getPlainMessage("audit-no-external"));
        }
        sender.sendMessage(messageManager.getPlainMessage("audit-complete"));
    }

    /**
     * Null until setConfigWrapper or loadConfigWrapper has been called.
     */
    public final ConfigValues getPluginConfig() {
        return pluginConfig;
    }

    public final void setConfigWrapper(ConfigValues configWrapper) {
        this.pluginConfig = configWrapper;
    }

    public final ConfigManager getConfigManager() {
        return configManager;
    }

    public final MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Builds a new YamlConfiguration from the wrapper's values on every call; returns null when no
     * wrapper is set.
     */
    public final FileConfiguration getConfig() {
        if (this.pluginConfig != null) {
            ConfigValues wrapper = this.pluginConfig;
            YamlConfiguration bukkitConfig = new YamlConfiguration();
            wrapper.copyToSection(bukkitConfig, wrapper.values);
            return bukkitConfig;
        }
        return null;
    }

    /**
     * Steps run in order, and any exception skips the rest and returns false; config and messages
     * are reloaded before the economy type is read again.
     */
    public final boolean reloadAllConfigurations() {
        try {
            configManager.load();
            messageManager.reload();

            if (economyHandler != null) {
                EconomyHooks economyManager = this.economyHandler;
                String newProviderName = getPluginConfig().getString("economy.type", "vault").toLowerCase();
                // The economy is hooked again only when the configured type has changed, for
                // example from vault to playerpoints.
                if (!newProviderName.equals(economyManager.providerName)) {
                    economyManager.providerName = newProviderName;
                    if (economyManager.providerName.equals("vault")) {
                        economyManager.hookVault();
                    } else if (economyManager.providerName.equals("playerpoints")) {
                        economyManager.hookPlayerPoints();
                    }
                    plugin.getLogger().info(getMessageManager().getPlainMessage("economy-updated", "type", economyManager.providerName));
                }
            }

            // The payment manager is shut down and replaced with a fresh, initialized one; if
            // onEnable never created it, this step is skipped.
            if (payServiceManager != null) {
                payServiceManager.shutdown();
                payServiceManager = new PayManager(plugin);
                payServiceManager.initialize();
            }

            // Commands are registered again after every successful reload.
            CommandRegistrar commandRegistrar = new CommandRegistrar(plugin);
            commandRegistrar.registerCommands();

            plugin.getLogger().info(messageManager.getPlainMessage("config-reloaded"));
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getPlainMessage("log-reload-error"), e);
            return false;
        }
    }

    /**
     * Replaces pluginConfig with a new ConfigValues built from config.yml on disk.
     */
    public final void loadConfigWrapper() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        FileConfiguration bukkitConf = ConfigLoader.loadFile(configFile);
        Map<String, Object> map = ConfigLoader.toMap(bukkitConf);
        pluginConfig = new ConfigValues(map);
    }

    public final DatabaseManager getTheDatabase() {
        return database;
    }

    public final PaymentRepository getPaymentDAO() {
        return paymentDAO;
    }

    public final TotalLevelsDAO getTotalLevelsDAO() {
        return totalLevelsDAO;
    }

    public final BanManager getBannedPlayerDAO() {
        return bannedPlayerDAO;
    }

    public final LanguageRepository getPlayerLangDAO() {
        return playerLangDAO;
    }

    public final PayManager getPayServiceManager() {
        return payServiceManager;
    }

    /**
     * These three getters return null until onEnable has created the economy handler.
     */
    public final Economy getVaultEconomy() {
        return economyHandler != null ? economyHandler.economy : null;
    }

    public final PlayerPointsAPI getPlayerPointsAPI() {
        return economyHandler != null ? economyHandler.playerPoints : null;
    }

    public final String getEconomyType() {
        return economyHandler != null ? economyHandler.providerName : null;
    }

    /**
     * Gives 100.0 when there is no config or the key is absent.
     */
    public final double getExchangeRate() {
        return pluginConfig != null ? pluginConfig.getDouble("economy.rate", 100.0) : 100.0;
    }

    /**
     * False when no config is loaded; true when the key is absent.
     */
    public final boolean isEconomyEnabled() {
        return pluginConfig != null && pluginConfig.getBoolean("economy.enabled", true);
    }

    public final boolean isCommandsEnabled() {
        return pluginConfig != null && pluginConfig.getBoolean("commands.enabled", true);
    }

    public final TransferHook getLockManager() {
        return lockManager;
    }

    public final RedeemRepository getRedeemCodeDAO() {
        return redeemCodeDAO;
    }

    public final RedeemCodeManager getRedeemCodeManager() {
        return redeemCodeManager;
    }

    public final Map<String, String> getPendingRedeemOrders() {
        return pendingRedeemOrders;
    }

    public final double getMinAmount() {
        return pluginConfig != null ? pluginConfig.getDouble("pay.min-amount", 0.01) : 0.01;
    }

    public final double getMaxAmount() {
        // Both limits give -1.0 when there is no config or the key is absent.
        return pluginConfig != null ? pluginConfig.getDouble("pay.max-amount", -1.0) : -1.0;
    }

    public final double getMaxDailyAmount() {
        return pluginConfig != null ? pluginConfig.getDouble("pay.max-daily-amount", -1.0) : -1.0;
    }

    public final double getVaultToPointsRate() {
        // Defaults: 100.0 from vault to points, 0.01 from points to vault.
        return pluginConfig != null ? pluginConfig.getDouble("conversion-rates.vault-to-points", 100.0) : 100.0;
    }

    public final double getPointsToVaultRate() {
        return pluginConfig != null ? pluginConfig.getDouble("conversion-rates.points-to-vault", 0.01) : 0.01;
    }

    public final String getDefaultOutputMode() {
        return pluginConfig != null ? pluginConfig.getString("qrcode.default-output-mode", "link") : "link";
    }

    public final List<String> getAvailablePayMethods() {
        // Returns a new list of the service keys, or an empty immutable list when no payment
        // manager exists.
        return payServiceManager != null ? new ArrayList<>(payServiceManager.getServices().keySet()) : Collections.emptyList();
    }

    public final RefundLogDAO getRefundLogDAO() {
        return refundLogDAO;
    }

    public final RefundRequestDAO getRefundRequestDAO() {
        return refundRequestDAO;
    }

    public final RefundManager getRefundProcessor() {
        return refundProcessor;
    }

    public final Map<String, Integer> getOrderMapIdMap() {
        return orderMapIdMap;
    }

    /**
     * When the processor does not exist, a notice is sent to the sender if there is one, and the
     * payment is dropped; otherwise all arguments are passed on unchanged.
     */
    public final void processPayment(Player player, double amount, String payMethod, CommandSender sender, String outputMode, boolean noReward) {
        if (paymentProcessor == null) {
            if (sender != null) {
                sender.sendMessage(messageManager.getPlainMessage("payment-processor-not-ready"));
            }
            return;
        }
        paymentProcessor.processPayment(player, amount, payMethod, sender, outputMode, noReward);
    }

    public final Yupay getPlugin() {
        return plugin;
    }
}
