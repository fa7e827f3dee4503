package payment;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A sub-command of /yupay. args hold what follows the sub-command's own name.
 */
public interface SubCommand {

    String getName();

    /** Null when the sub-command checks permissions itself. */
    String getPermission();

    /**
     * args start after the sub-command's own name, so args[0] is its first argument.
     */
    boolean execute(CommandSender sender, String label, String[] args);

    List<String> tabComplete(CommandSender sender, String[] args);
}
