/*
 * Turns a confirmed payment into in-game rewards for one payment channel. processPayment is
 * protected, so it is reached from subclasses or the package. It marks the order completed, reads
 * the stored player and amount back, converts the amount into economy units and fires a
 * PaymentCompletedEvent. It then hands off to deliverReward on the main server thread.
 * deliverReward deposits the reward through Vault or PlayerPoints, runs the configured single,
 * total, recent and success command lists, messages an online player and finally releases the
 * order lock and cached entries. All shared state is reached through the YuPayCore singleton.
 */
package payment;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.event.PaymentCompletedEvent;
import org.draridex.yupay.event.PlayerPointsChangedEvent;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Each instance is bound to one channel name, fixed at construction. getChannelName returns it,
 * and it also decides the channel code carried by the completion event.
 */
public abstract class PaymentProcessor implements PayService{
    //提供通用的支付处理逻辑
    protected final Yupay plugin;
    protected final YuPayCore core;
    protected final MessageManager messages;
    protected final String platform;

    public PaymentProcessor(Yupay plugin, String platform){
        this.plugin=plugin;
        // The core singleton is fetched once here, and messages is read from it at the same
        // moment, so a processor must only be built after YuPayCore has been set up.
        this.core=YuPayCore.getInstance();
        this.messages=core.getMessageManager();
        this.platform=platform;
    }


    @Override
    public final String getChannelName() {
        return platform;
    }

    protected final void processPayment(String orderId, double paidAmount){
        //处理支付完成逻辑
        try{

            // Free orders are recognised only by this id prefix. They skip the economy deposit and
            // every reward command, but still get a message and still release the order.
            boolean isFreeOrder=orderId.startsWith("FREE_");
            // The order is marked completed before it is read back, so the payment row reflects
            // its completed state from here on; an order that is no longer PENDING (a repeated
            // notification) stops here. A missing row only logs a warning, and the order lock and
            // caches are left untouched.
            if(!core.getPaymentDAO().markCompleted(orderId)&&core.getPaymentDAO().getPayment(orderId)!=null) return;
            // The row is read after the completed mark, so this second lookup also covers the case
            // where markCompleted returned false because no row existed.
            Map<String,Object> paymentInfo=core.getPaymentDAO().getPayment(orderId);
            if(paymentInfo==null){
                plugin.getLogger().warning(messages.getMessage("log-payment-not-found"));
                return;
            }
            String uuidStr=(String) paymentInfo.get("uuid");
            String playerName=(String) paymentInfo.get("name");
            // The cast requires the store to return the amount as a Double. Any other type, or a
            // malformed uuid on the next line, throws and ends in the catch block below before
            // anything is queued.
            double amount=(double) paymentInfo.get("amount");
            UUID uuid= UUID.fromString(uuidStr);
            Player player=Bukkit.getPlayer(uuid);
            // This flag only feeds the event; deliverReward looks the player up again because it
            // may run later.
            boolean playerOnline = player != null && player.isOnline();

            // Free orders, and servers with the economy disabled, convert to 0. For example, an
            // amount of 10 at an exchange rate of 100 gives 1000 points. The product is rounded to
            // hundredths, so 19.9 at 100 gives 1990 and not 1989.9999999999998.
            double convertAmount=!isFreeOrder&&core.isEconomyEnabled()?Math.round(amount*core.getExchangeRate()*100)/100.0:0;
            // The channel code is wechat or alipay when the platform name contains the Chinese
            // names of those services, and otherwise the platform name in lower case.
            PaymentCompletedEvent event = new PaymentCompletedEvent(
                    uuid,
                    playerName,
                    amount,
                    convertAmount,
                    this.platform.contains("微信")?"wechat":this.platform.contains("支付宝")?"alipay":this.platform.toLowerCase(),
                    orderId,
                    isFreeOrder,
                    System.currentTimeMillis(),
                    playerOnline
            );

            //先分发支付完成事件
            if (event.isAsynchronous() && Bukkit.isPrimaryThread()) {
                // Bukkit refuses an asynchronous event fired from the main thread, so the event is
                // fired on a worker. The reward is queued back onto the main thread only after
                // every listener has returned.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // 触发事件
                    Bukkit.getPluginManager().callEvent(event);

                    // 切回主线程处理奖励
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        deliverReward(orderId, isFreeOrder, playerName, uuidStr, amount, convertAmount, uuid);
                    });
                });
                // Returning here keeps the synchronous path below from delivering the reward a
                // second time.
                return; // 异步处理，提前返回
            }

            //若已经是同步或当前线程是主线程
            Bukkit.getPluginManager().callEvent(event);

            // Listeners have already run on this path. deliverReward touches economy plugins and
            // players, so it runs on the main thread, either directly or queued there from a
            // worker.
            if(Bukkit.isPrimaryThread()){
                deliverReward(orderId,isFreeOrder,playerName,uuidStr,amount,convertAmount,uuid);
            }else{
                Bukkit.getScheduler().runTask(plugin,()->{
                    deliverReward(orderId,isFreeOrder,playerName,uuidStr,amount,convertAmount,uuid);
                });
            }
        }catch (Exception e){
            // Only failures raised before deliverReward is started or queued land here; exceptions
            // inside scheduled tasks are not caught by this block.
            plugin.getLogger().log(Level.SEVERE,messages.getMessage("payment-process-error"),e);
        }
    }

    /**
     * Gives the economy reward, runs the tier and success commands, messages the player and
     * releases the order. It must run on the main thread. A player who is offline still gets the
     * economy deposit, on their offline account.
     */
    private void deliverReward(String orderId,boolean isFreeOrder,String playerName,String uuidStr,
                               double amount, double convertAmount, UUID uuid){
        // The player is looked up again because the delivery may run ticks after the event fired.
        Player player=Bukkit.getPlayer(uuid);
        // Stays false only when a paid order's deposit did not happen. In that case the player is
        // told the economy is not ready, and the total and recent tiers are skipped.
        boolean economyProcessed=false;
        if(!isFreeOrder&&core.isEconomyEnabled()){
            String economyType=core.getEconomyType();
            // The type is matched exactly. With any other value, for example "Vault", nothing is
            // deposited, but the single tiers and success commands still run.
            if(economyType.equals("vault")){
                if(core.getVaultEconomy()!=null){
                    core.getVaultEconomy().depositPlayer(Bukkit.getOfflinePlayer(uuid),convertAmount);
                    economyProcessed=true;
                }
            }else if(economyType.equals("playerpoints")){
                PlayerPointsAPI ppAPI = core.getPlayerPointsAPI();
                if(ppAPI!=null){
                    // PlayerPoints takes whole points, so the fraction is cut off: 1990.5 gives
                    // 1990.
                    ppAPI.give(uuid,(int)convertAmount);
                    economyProcessed=true;
                }
            }

            // The change event fires only after a deposit really went through, and on the main
            // thread.
            if(economyProcessed){
                PlayerPointsChangedEvent pointsEvent = new PlayerPointsChangedEvent(
                        uuid,
                        core.getEconomyType(),
                        convertAmount,
                        -1
                );
                Bukkit.getPluginManager().callEvent(pointsEvent);
            }
        }else{
            // A free order, or a server with the economy disabled, counts as processed. With the
            // economy off, a paid order still runs the total and recent tiers and reports success
            // with 0 points.
            economyProcessed=true;
        }


        if(!isFreeOrder&&core.isCommandsEnabled()){
            runSingleRewards(playerName,amount,convertAmount);
        }

        // Total and recent tiers also need a stored name and uuid, since both are keys for their
        // lookups.
        if(!isFreeOrder&&economyProcessed&&playerName!=null&&uuidStr!=null&&core.isCommandsEnabled()){
            runTotalRewards(uuidStr,playerName);
            runRecentRewards(playerName);
        }

        //给玩家发送消息
        if(player!=null&&player.isOnline()){
            if(isFreeOrder){
                messages.sendMessage(player,"pay-success-no-reward");
                SoundUtils.playSound(player,"NOTE_PLING",1.0f);
            }else if(economyProcessed){
                messages.sendMessageWithArgs(player,"pay-success","points",(int)convertAmount);
                SoundUtils.playSound(player,"LEVEL_UP",1.0f);
            }else{
                messages.sendMessage(player,"economy-not-ready");
                SoundUtils.playSound(player,"NOTE_PLING",1.0f);
            }
            // The success line is logged only when the player is online to be messaged.
            plugin.getLogger().info(messages.getMessage("log-payment-success","player",playerName));
        }

        if(!isFreeOrder&&core.isCommandsEnabled()&&playerName!=null){
            runSuccessCommands(playerName,amount,convertAmount);
        }

        //释放订单锁,清理内存缓存
        core.getLockManager().unlockOrder(orderId, true);
        // Cleanup runs whether or not the player is online. Command tasks queued above may still
        // be running when the order is unlocked and dropped from the id map.
        core.getOrderMapIdMap().remove(orderId);
        clearPendingRedeem(orderId);
    }

    private void runSingleRewards(String playerName,double amount,double points){
        if(!core.isCommandsEnabled())
            return;
        // Tiers are sorted ascending by amount; entries whose amount cannot be parsed compare as
        // equal. Every tier at or below the paid amount fires. For example, 50 paid with tiers 10,
        // 30 and 100 runs tiers 10 and 30.
        List<Map<?,?>> tiers=plugin.getConfig().getMapList("commands.on-single-achieved");
        tiers.sort((a,b)->{
            try {
                double amountA = Double.parseDouble(a.get("amount").toString());
                double amountB = Double.parseDouble(b.get("amount").toString());
                return Double.compare(amountA, amountB);
            }catch (Exception e){
                return 0;
            }
        });

        for(Map<?,?> tier:tiers){
            try {
                // A missing or non-numeric amount throws; only that tier is skipped and logged.
                double tierAmount = Double.parseDouble(tier.get("amount").toString());
                if(amount>=tierAmount){
                    @SuppressWarnings("unchecked")
                    List<String> commands=(List<String>) tier.get("commands");
                    if(commands!=null&&!commands.isEmpty()){
                        // Each tier starts its own worker task, so the commands of different tiers
                        // may interleave despite the sort.
                        executeSingleCommands(playerName, amount, tierAmount, points, commands);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理单笔金额触发配置时出错: " + e.getMessage());
            }
        }
    }

    private void runTotalRewards(String uuidStr,String playerName){
        if(!core.isCommandsEnabled())
            return;
        double totalAmount=core.getPaymentDAO().getTotalAmount(uuidStr);
        List<Map<?,?>> tiers=plugin.getConfig().getMapList("commands.on-total-achieved");
        for(Map<?,?> tier:tiers){
            try {
                double requiredTotal = Double.parseDouble(tier.get("total").toString());
                if(totalAmount>=requiredTotal){
                    //检查是否已经触发过
                    int totalInt = (int) requiredTotal;
                    // Each total tier fires at most once per player. It is marked right after its
                    // commands are queued, not after they run. A tier without commands is never
                    // marked.
                    if(!core.getTotalLevelsDAO().isTriggered(uuidStr,totalInt)){
                        @SuppressWarnings("unchecked")
                        List<String> commands = (List<String>) tier.get("commands");
                        if(commands!=null&&!commands.isEmpty()){
                            //执行命令
                            executeTotalCommands(playerName, requiredTotal, commands);
                            //记录已触发
                            core.getTotalLevelsDAO().markTriggered(uuidStr, totalInt);
                        }
                    }
                }
            }catch (Exception e){
                plugin.getLogger().warning("处理累计赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    private void runRecentRewards(String playerName){
        if(!core.isCommandsEnabled())
            return;
        List<Map<?,?>> tiers=plugin.getConfig().getMapList("commands.on-recent-achieved");
        for (Map<?, ?> tier : tiers) {
            try {
                // The time is used as milliseconds, as the hour conversion below shows. Recent
                // tiers keep no trigger record, so they fire again on every qualifying payment.
                long timeLimit = Long.parseLong(tier.get("time").toString());
                double requiredTotal = Double.parseDouble(tier.get("total").toString());

                // The recent sum is looked up by player name, unlike the total, which uses the
                // uuid.
                double recentTotal = core.getPaymentDAO().getRecentAmount(playerName, timeLimit);

                if(recentTotal >= requiredTotal) {
                    @SuppressWarnings("unchecked")
                    List<String> commands = (List<String>) tier.get("commands");
                    if(commands != null && !commands.isEmpty()) {
                        executeRecentCommands(playerName, recentTotal, requiredTotal, timeLimit, commands);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理近期赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    /**
     * {amount} is formatted with two decimals in a fixed locale, so 5 becomes "5.00". {required}
     * uses the plain double form "30.0", and {points} is the truncated int.
     */
    private void executeSingleCommands(String playerName,double amount,double required,double points,List<String> commands){
        if(!core.isCommandsEnabled())
            return;
        // Placeholders are filled on a worker thread. Each command is queued to the main thread as
        // console, and the worker sleeps 100 ms, so the commands reach the main thread in list
        // order, spaced apart.
        Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{
            for (String cmd : commands){
                try{
                    //替换变量
                    cmd=cmd.replace("{player}",playerName)
                            .replace("{amount}",String.format(Locale.ROOT,"%.2f",amount))
                            .replace("{required}",String.valueOf(required))
                            .replace("{points}",String.valueOf((int)points));
                    String finalCmd=cmd;
                    Bukkit.getScheduler().runTask(plugin,()->{
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });
                    //稍微延迟一下
                    Thread.sleep(100);
                }catch (Exception e){
                    // The logged command may be partly substituted if the failure happened during
                    // the replacements.
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", cmd));
                }
            }
        });
    }
    /**
     * {total} is the tier threshold, for example "100.0", not the player's actual total.
     */
    private void executeTotalCommands(String playerName,double total,List<String> commands){
        if(!core.isCommandsEnabled())
            return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{
            for (String cmd : commands){
                try{
                    //替换变量
                    cmd=cmd.replace("{player}",playerName)
                            .replace("{total}",String.valueOf(total));
                    String finalCmd=cmd;
                    Bukkit.getScheduler().runTask(plugin,()->{
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });
                    //稍微延迟一下
                    Thread.sleep(100);
                }catch (Exception e){
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", cmd));
                }
            }
        });
    }

    private void executeRecentCommands(String playerName, double recent, double required,
                                       long timeRange, List<String> commands) {
        if(!core.isCommandsEnabled())
            return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for(String cmd : commands) {
                try {
                    // {recent} is the player's window sum with two decimals. {timerange} divides
                    // by 3600000 with integer division, so 5400000 ms shows as 1 hour.
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{recent}", String.format(Locale.ROOT, "%.2f", recent))
                            .replace("{required}", String.valueOf(required))
                            .replace("{timerange}", String.valueOf(timeRange/3600000)+"小时");

                    String finalCmd = cmd;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", cmd));
                }
            }
        });
    }

    private void runSuccessCommands(String playerName,double amount,double points){
        if(!core.isCommandsEnabled())
            return;
        // An empty or absent list schedules nothing.
        List<String> commands = plugin.getConfig().getStringList("commands.on-success");
        if(commands.isEmpty()) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for(String cmd : commands) {
                try {
                    // 替换变量
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{points}", String.valueOf((int)points));

                    String finalCmd = cmd;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    // 稍微延迟一下
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", cmd));
                }
            }
        });
    }

    /**处理待处理的兑换码订单
     *
     * */
    private void clearPendingRedeem(String orderId){
        // Only orders present in the pending redeem map are handed to the redeem code manager; any
        // other order is left alone.
        if(core.getPendingRedeemOrders().containsKey(orderId)){
            core.getRedeemCodeManager().redeemPending(orderId);
        }
    }
}
