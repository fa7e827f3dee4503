/*
 * Handles the player payment command: it strips the no-reward flags from any position, requires a
 * player sender, parses the amount, and reads an optional pay method and output mode before
 * handing everything to the core's processPayment. The SubCommand entry points (execute,
 * tabComplete) forward to the Bukkit executor methods, so both registration paths share one
 * parsing and completion logic.
 */
package payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public final class PayCommand implements SubCommand, CommandExecutor, TabCompleter {
    private final Yupay plugin;
    private final YuPayCore core;

    public PayCommand(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
    }

    @Override
    public String getName() {
        return "pay";
    }

    @Override
    public String getPermission() {
        return "yupay.command.pay";
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A null Command is passed because onCommand never reads its command parameter.
        return onCommand(sender, null, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return onTabComplete(sender, null, "", args);
    }

    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        boolean noReward = false;
        // Copies into an ArrayList because the fixed-size list from Arrays.asList cannot have
        // items removed through its iterator.
        List<String> cleanArgs = new ArrayList<>(Arrays.asList(args));
        Iterator<String> iter = cleanArgs.iterator();
        while (iter.hasNext()) {
            String arg = iter.next();
            if (arg.equalsIgnoreCase("-n") || arg.equalsIgnoreCase("--no-reward")) {
                noReward = true;
                iter.remove();
            }
        }
        // From here on, positions ignore flags, e.g. "pay -n 10 text" becomes ["10", "text"] with
        // noReward set.
        args = cleanArgs.toArray(new String[0]);

        // Flags are stripped before this check, so a console sender gets player-only whatever it
        // typed.
        if (!(sender instanceof Player)) {
            core.getMessageManager().sendRawMessage(sender, "player-only");
            return true;
        }
        Player player = (Player)sender;
        if (args.length == 0) {
            core.getMessageManager().sendMessage(sender, "usage-error", "command", label);
            return true;
        }
        double amount;
        String specifiedPayType = null;
        String specifiedOutputMode = core.getDefaultOutputMode();
        try {
            amount = Double.parseDouble(args[0]);
            // The range is 0.01 to 99999.0 inclusive. NaN fails both comparisons, so it is
            // rejected on its own.
            if (Double.isNaN(amount) || amount < 0.01 || amount > 99999.0) {
                core.getMessageManager().sendMessage(sender, "invalid-amount");
                return true;
            }
            // With exactly two args, the second is a pay type only if it is a known method in
            // lowercase; otherwise it becomes the output mode, e.g. "10 link" gives mode link and
            // a null pay type.
            if (args.length >= 2) {
                if (core.getAvailablePayMethods().contains(args[1].toLowerCase())) {
                    specifiedPayType = args[1].toLowerCase();
                } else {
                    specifiedOutputMode = args[1].toLowerCase();
                }
            }
            // With three or more args, the second is always taken as the pay type without the
            // membership check, and the third replaces the mode chosen above.
            if (args.length >= 3) {
                specifiedPayType = args[1].toLowerCase();
                specifiedOutputMode = args[2].toLowerCase();
            }
        }
        catch (NumberFormatException e) {
            core.getMessageManager().sendMessage(sender, "invalid-amount");
            return true;
        }
        // The pay type is still null when none was given, and the mode falls back to the core's
        // default.
        core.processPayment(player, amount, specifiedPayType, sender, specifiedOutputMode, noReward);
        return true;
    }

    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.add("10");
            completions.add("20");
            completions.add("50");
            completions.add("100");
            completions.add("200");
            completions.add("500");
        } else if (args.length == 2) {
            completions.addAll(core.getAvailablePayMethods());
            completions.add("text");
            completions.add("link");
            completions.add("map");
            completions.add("-n");
            completions.add("--no-reward");
        } else if (args.length == 3) {
            completions.add("text");
            completions.add("link");
            completions.add("map");
            completions.add("-n");
            completions.add("--no-reward");
        } else if (args.length >= 4) {
            completions.add("-n");
            completions.add("--no-reward");
        }
        // The raw args, flags included, decide which slot is being completed.
        return CommandUtils.filterCompletions(args, completions);
    }
}
