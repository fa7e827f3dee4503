/*
 * Dispatches the /yupay command. registerCommands fills a name-keyed table with the pay and redeem
 * sub-commands and five one-handler sub-commands defined here, then makes this object both
 * executor and tab completer. onCommand looks up args[0] in lower case and checks that
 * sub-command's permission. It then passes the remaining arguments on. Tab completion uses the
 * same lookup and permission rules.
 */
package payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * /yupay (alias /yp): args[0] picks the sub-command, the rest goes on to it. A handler that
 * returns false lacked arguments and gets the help.
 */
public final class CommandRegistrar implements CommandExecutor, TabCompleter {

    private final Yupay plugin;
    private final YuPayCore core;
    private final MessageManager messages;
    /**
     * Keyed by each sub-command's getName(), in registration order, so first-argument completions
     * list them in that order. A later entry with the same name replaces an earlier one.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public CommandRegistrar(Yupay plugin) {
        this.plugin = plugin;
        // YuPayCore's singleton is read here, so it must exist before this registrar is built.
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
    }

    /** A sub-command that is one handler and completes nothing. */
    private record Simple(String getName, String getPermission, BiPredicate<CommandSender, String[]> handler) implements SubCommand {
        /**
         * The handler's boolean is returned unchanged, so a false result makes onCommand show the
         * help.
         */
        public boolean execute(CommandSender sender, String label, String[] args) {
            return handler.test(sender, args);
        }

        public List<String> tabComplete(CommandSender sender, String[] args) {
            return Collections.emptyList();
        }
    }

    /**
     * Needs "yupay" declared as a command of the plugin. Otherwise getCommand returns null and
     * setExecutor throws.
     */
    public void registerCommands() {
        // A null permission, as cancel has, lets every sender run the sub-command. The other four
        // simple handlers require yupay.admin.
        for (SubCommand sub : new SubCommand[] {new PayCommand(plugin), new RedeemCodeCommand(plugin),
                new Simple("cancel", null, this::cancel), new Simple("reload", "yupay.admin", this::reload),
                new Simple("refund", "yupay.admin", this::refund), new Simple("ban", "yupay.admin", this::ban),
                new Simple("unban", "yupay.admin", this::unban)}) {
            subCommands.put(sub.getName(), sub);
        }
        PluginCommand command = plugin.getCommand("yupay");
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is null, so a bare /yupay shows the help.
        SubCommand sub = args.length == 0 ? null : subCommands.get(args[0].toLowerCase());
        if (sub == null) {
            messages.sendMessage(sender, "command-help", "command", label);
        } else if (sub.getPermission() != null && !sender.hasPermission(sub.getPermission())) {
            messages.sendPrefixedMessage(sender, "no-permission");
        } else if (!sub.execute(sender, label, Arrays.copyOfRange(args, 1, args.length))) {
            messages.sendMessage(sender, "command-help", "command", label);
        }
        // Always true, so Bukkit never prints the command's usage text itself.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // While the first word is being typed, only sub-commands the sender may use are offered,
        // filtered by the typed prefix.
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (SubCommand s : subCommands.values()) {
                if (s.getPermission() == null || sender.hasPermission(s.getPermission())) names.add(s.getName());
            }
            return CommandUtils.filterCompletions(args, names);
        }
        SubCommand sub = subCommands.get(args[0].toLowerCase());
        // An unknown or forbidden sub-command completes nothing.
        if (sub == null || sub.getPermission() != null && !sender.hasPermission(sub.getPermission())) {
            return Collections.emptyList();
        }
        return sub.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    private boolean cancel(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendRawMessage(sender, "player-only");
        } else {
            // The reply depends on whether unlock reports that the player held a lock.
            messages.sendMessage(sender, core.getLockManager().unlock((Player) sender, true) ? "map-cancelled" : "map-not-locked");
        }
        return true;
    }

    private boolean reload(CommandSender sender, String[] args) {
        messages.sendMessage(sender, core.reloadAllConfigurations() ? "config-reloaded" : "reload-failed");
        return true;
    }

    // Runs off the main thread, as an approved refund request does.
    private boolean refund(CommandSender sender, String[] args) {
        // No order id means false, and the help is shown.
        if (args.length == 0) return false;
        double amount;
        try {
            amount = args.length > 1 ? Double.parseDouble(args[1]) : 0; // 0 refunds what is left
        } catch (NumberFormatException e) {
            messages.sendMessage(sender, "invalid-amount");
            return true;
        }
        // The order id is args[0]. The refund processor reports its outcome to the sender itself.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> core.getRefundProcessor().refundPayment(sender, args[0], amount));
        return true;
    }

    private boolean ban(CommandSender sender, String[] args) {
        if (args.length == 0) return false;
        UUID uuid = resolvePlayer(sender, args[0]);
        if (uuid != null) {
            // Every word after the name forms the reason: "/yupay ban Steve cheating twice" gives
            // "cheating twice".
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : messages.getPlainMessage("ban-default-reason");
            core.getBannedPlayerDAO().ban(uuid.toString(), reason);
            // The reply echoes the name as typed, not the resolved UUID.
            messages.sendMessage(sender, "ban-success", "player", args[0], "reason", reason);
        }
        return true;
    }

    private boolean unban(CommandSender sender, String[] args) {
        if (args.length == 0) return false;
        UUID uuid = resolvePlayer(sender, args[0]);
        if (uuid != null) {
            core.getBannedPlayerDAO().unban(uuid.toString());
            messages.sendMessage(sender, "unban-success", "player", args[0]);
        }
        return true;
    }

    /** An online player's exact name or a UUID; anything else is reported and gives null. */
    private UUID resolvePlayer(CommandSender sender, String name) {
        // A name matches only an online player, exactly. An offline player must be given as a UUID
        // string.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        try {
            // UUID.fromString throws IllegalArgumentException for text not in UUID form, which
            // leads to the not-found reply.
            return UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            messages.sendMessage(sender, "player-not-found", "player", name);
            return null;
        }
    }
}
