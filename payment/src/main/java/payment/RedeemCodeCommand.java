/*
 * Runs the "code" subcommand, which manages redeem codes. The first argument picks a handler.
 * Admin handlers check yupay.admin and work on stored codes through the redeem code manager's
 * redeemCodeDao, sending replies through message keys. Redeeming takes two steps. "redeem"
 * validates the code, shows a summary and sends clickable confirm and cancel buttons, which run
 * redeem-confirm or redeem-cancel. Confirm validates again, then either hands a paid code to the
 * payment flow after claiming it in codeOwners and codeTimestamps, or completes a free code at
 * once. Tab completion offers the same subcommands, flags and values.
 */
package payment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 卡密系统主命令
 * /yp code <create|delete|info|list|redeem|...>
 */
public final class RedeemCodeCommand implements SubCommand {

    private final Yupay plugin;
    /**
     * Every handler reaches the message manager and the redeem code manager through this core
     * reference.
     */
    private final YuPayCore core;

    public RedeemCodeCommand(Yupay plugin) {
        this.plugin = plugin;
        // The core singleton is read once, at construction, so it must already exist when this
        // command is built.
        this.core = YuPayCore.getInstance();
    }

    @Override
    public String getName() {
        return "code";
    }

    @Override
    public String getPermission() {
        // No single permission fits here: admin handlers check yupay.admin themselves, and the
        // redeem, redeem-confirm and redeem-cancel paths require only a player sender.
        return null; // 子命令自行检查权限
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A bare "code" with no further arguments shows help instead of failing.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Subcommand names are matched case-insensitively, and each alias falls through to the
        // same handler. Every branch returns true, so usage text always comes from these handlers
        // and never from the caller.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "create":
                return handleCreate(sender, args);
            case "delete":
            case "remove":
                return handleDelete(sender, args, label);
            case "info":
            case "lookup":
                return handleInfo(sender, args, label);
            case "modify":
            case "edit":
                return handleModify(sender, args, label);
            case "list":
                return handleList(sender, args, label);
            case "logs":
            case "log":
                return handleLogs(sender, args, label);
            case "redeem":
                return handleRedeem(sender, args, label);
            // These two entries are the targets of the clickable buttons built in handleRedeem.
            // Typed by hand, they run the same checks as a click.
            case "redeem-confirm":
                return handleRedeemConfirm(sender, args);
            case "redeem-cancel":
                return handleRedeemCancel(sender, args);
            case "help":
            default:
                sendHelp(sender, label);
                return true;
        }
    }

    // ═══════════════════════════════════════════
    //  help / create 子命令
    // ═══════════════════════════════════════════

    private void sendHelp(CommandSender sender, String label) {
        // The admin lines are shown only to holders of yupay.admin, while the redeem line goes to
        // everyone. The label is passed as the "command" placeholder, so the help matches the
        // alias that was used.
        core.getMessageManager().sendMessage(sender, "redeem-code-help-header");
        if (sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendMessage(sender, "redeem-code-help-create", "command", label);
            core.getMessageManager().sendMessage(sender, "redeem-code-help-delete", "command", label);
            core.getMessageManager().sendMessage(sender, "redeem-code-help-modify", "command", label);
            core.getMessageManager().sendMessage(sender, "redeem-code-help-info", "command", label);
            core.getMessageManager().sendMessage(sender, "redeem-code-help-list", "command", label);
            core.getMessageManager().sendMessage(sender, "redeem-code-help-logs", "command", label);
        }
        core.getMessageManager().sendMessage(sender, "redeem-code-help-redeem", "command", label);
        core.getMessageManager().sendMessage(sender, "redeem-code-help-footer");
    }

    /**
     * Builds a new code from "--key value" flags: each flag is parsed into a map, validated and
     * defaulted, and then the code is stored in upper case through insertCode.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }

        // Keys are lowercased, and a repeated flag overwrites its earlier value, so the last
        // occurrence wins.
        Map<String, String> namedArgs = new LinkedHashMap<>();

        // 解析 --key value 形式的参数
        for (int i = 1; i < args.length; i++) {
            String token = args[i];
            // Tokens that do not start with "--" are skipped. A flag given as the last token has
            // no value and is dropped.
            if (token.startsWith("--")) {
                String key = token.substring(2).toLowerCase();
                StringBuilder valueBuilder = new StringBuilder();
                // The next token is always taken as the value, even if it starts with "--". For
                // "--remark --amount 5", remark becomes "--amount", and "5" is then skipped as a
                // stray token.
                i++;
                // 值以双引号开头时，拼接后续参数直到以双引号结尾或到末尾
                if (i < args.length) {
                    String firstVal = args[i];
                    // A value may span several tokens. For --remark "spring sale", the tokens
                    // "spring and sale" are joined as spring, then space, then sale" until a token
                    // ends in a quote. The trailing quote is then stripped, giving "spring sale".
                    // With no closing quote, every remaining token, later flags included, is
                    // swallowed into this value.
                    if (firstVal.startsWith("\"")) {
                        // 以引号开头，往后追加直到遇到一个以引号结尾的
                        valueBuilder.append(firstVal.substring(1));
                        // A one-token quoted value such as "vip" both starts and ends with a
                        // quote, so no joining happens: substring(1) leaves vip" and the strip
                        // below removes the last quote.
                        if (!firstVal.endsWith("\"")) {
                            while (i + 1 < args.length) {
                                i++;
                                valueBuilder.append(" ").append(args[i]);
                                if (args[i].endsWith("\"")) {
                                    break;
                                }
                            }
                        }
                        String finalVal = valueBuilder.toString();
                        if (finalVal.endsWith("\"")) {
                            finalVal = finalVal.substring(0, finalVal.length() - 1);
                        }
                        namedArgs.put(key, finalVal);
                    } else {
                        namedArgs.put(key, firstVal);
                    }
                }
            }
        }

        // The code is the only required flag: if it is absent or empty, nothing is created.
        String code = namedArgs.get("code");

        if (code == null || code.isEmpty()) {
            core.getMessageManager().sendMessage(sender, "redeem-code-create-no-code");
            return true;
        }

        // ── 解析参数 ──
        double amount = 0;
        // The amount defaults to 0 when the flag is absent. Only text that fails to parse aborts
        // the command.
        try {
            String amountStr = namedArgs.get("amount");
            if (amountStr != null) {
                amount = Double.parseDouble(amountStr);
            }
        } catch (NumberFormatException e) {
            core.getMessageManager().sendMessage(sender, "redeem-code-create-invalid-amount");
            return true;
        }

        // Economy defaults to "none", and only the four listed spellings pass. "pp" is then stored
        // as "playerpoints", so stored rows never hold the short alias.
        String economyType = namedArgs.getOrDefault("economy", "none").toLowerCase();
        if (!economyType.equals("vault") && !economyType.equals("playerpoints") && !economyType.equals("pp")
                && !economyType.equals("none")) {
            core.getMessageManager().sendMessage(sender, "redeem-code-create-invalid-economy");
            return true;
        }
        if ("pp".equals(economyType))
            economyType = "playerpoints";

        // The economy amount accepts three flag spellings, checked in the order eco-amount,
        // economy_amount, economyamount, and the first one present wins. It defaults to 0.
        double ecoAmount = 0;
        try {
            String ecoStr = namedArgs.get("eco-amount");
            if (ecoStr == null)
                ecoStr = namedArgs.get("economy_amount");
            if (ecoStr == null)
                ecoStr = namedArgs.get("economyamount");
            if (ecoStr != null) {
                ecoAmount = Double.parseDouble(ecoStr);
            }
        } catch (NumberFormatException e) {
            core.getMessageManager().sendMessage(sender, "redeem-code-create-invalid-eco-amount");
            return true;
        }

        // Max uses defaults to 1 and accepts the same three spelling variants as the economy
        // amount.
        int maxUses = 1;
        try {
            String maxUsesStr = namedArgs.get("max-uses");
            if (maxUsesStr == null)
                maxUsesStr = namedArgs.get("max_uses");
            if (maxUsesStr == null)
                maxUsesStr = namedArgs.get("maxuses");
            if (maxUsesStr != null) {
                maxUses = Integer.parseInt(maxUsesStr);
            }
        } catch (NumberFormatException e) {
            core.getMessageManager().sendMessage(sender, "redeem-code-create-invalid-max-uses");
            return true;
        }

        // Expiry defaults to the string "-1", and parseExpiry turns it into the stored value. Tab
        // completion suggests forms such as 30m, 1h and 7d. Any IllegalArgumentException from
        // parsing stops creation before anything is written.
        String expire = namedArgs.getOrDefault("expire", "-1");
        String commands = namedArgs.get("commands");
        String remark = namedArgs.get("remark");
        // Records the creator as a player UUID string, or as "CONSOLE" for any sender that is not
        // a player.
        String createdBy = sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "CONSOLE";

        // ── 解析过期时间 ──
        RedeemCodeManager manager = core.getRedeemCodeManager();
        long expireTime = -1;
        try {
            expireTime = RedeemCodeManager.parseExpiry(expire);
        } catch (IllegalArgumentException e) {
            manager.messages.sendMessage(sender, "code-create-illegal-expire", "expire", expire);
            return true;
        }

        // ── 创建卡密 ──
        String redeemCode = manager.redeemCodeDao.insertCode(
                code.toUpperCase(),
                amount,
                economyType != null ? economyType : "none",
                ecoAmount,
                maxUses,
                expireTime,
                commands,
                remark,
                createdBy);

        // insertCode signals two outcomes besides success: null means a failure, and the exact
        // string "DUPLICATE" means the code already exists.
        if (redeemCode == null) {
            manager.messages.sendMessage(sender, "redeem-code-create-failed");
        } else if ("DUPLICATE".equals(redeemCode)) {
            manager.messages.sendMessage(sender, "redeem-code-create-duplicate", "code", code.toUpperCase());
        } else {
            manager.messages.sendMessage(sender, "redeem-code-create-success", "code",
                    code.toUpperCase());
            // The success sound is played only for players, since other senders cannot hear one.
            if (sender instanceof Player) {
                SoundUtils.playSound((Player) sender, "NOTE_PLING", 1f);
            }
        }

        return true;
    }

    /**
     * Lists codes ten per page. The page comes from args[1], and text that is not a number, zero
     * or a negative value all fall back to page 1.
     */
    private boolean handleList(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }

        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (page <= 0)
            page = 1;

        RedeemCodeManager manager = core.getRedeemCodeManager();

        int pageSize = 10;
        // For example, page 3 gives offset 20, and the rows are numbered from 21. listCodes
        // receives only the offset, so the page size of 10 used here for numbering and page count
        // must agree with how many rows the DAO returns.
        int offset = (page - 1) * pageSize;

        List<Map<String, Object>> rows = manager.redeemCodeDao.listCodes(offset);
        // The page count is rounded up: 25 codes give 2.5, which becomes 3 pages, and 0 codes give
        // 0 pages.
        int totalPages = (int) Math.ceil(manager.redeemCodeDao.countCodes() / (double) pageSize);

        manager.messages.sendMessage(sender, "redeem-code-list-header");

        // An empty result, including a page past the end, stops after the header, with no footer
        // or page links.
        if (rows.isEmpty()) {
            manager.messages.sendMessage(sender, "redeem-code-list-empty");
            return true;
        }

        java.text.SimpleDateFormat sdfList = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            String status = String.valueOf(row.get("status"));
            String used = String.valueOf(row.get("used_count"));
            String max = String.valueOf(row.get("max_uses"));
            // The cast needs created_time to be a boxed Long; any other number type throws
            // ClassCastException.
            String createdStr = sdfList.format(new java.util.Date((long) row.get("created_time")));
            String rowCode = String.valueOf(row.get("code"));

            String baseLine = manager.messages.getMessage(sender, "redeem-code-list-line",
                    "index", String.valueOf(offset + i + 1),
                    "code", rowCode,
                    "amount", String.format("%.2f", row.get("amount")),
                    "status", status,
                    "used", used,
                    "max", max,
                    "time", createdStr);

            // Each line is clickable, carrying the code as its payload, and the hover text offers
            // to fill the code in.
            manager.sendClickableMessage(sender, baseLine, rowCode, "点击填入卡密 " + rowCode, rowCode);
        }

        manager.messages.sendMessage(sender, "redeem-code-list-footer");
        if (totalPages > 1) {
            // Page links are sent only when there is more than one page, and they use "code list"
            // as the base command.
            manager.sendPagination(sender, page, totalPages, "code list", label);
        }
        return true;
    }

    /**
     * args[1] is read as a page number if it parses, and otherwise as a code filter with an
     * optional page in args[2]. "logs ABC 2" shows page 2 for ABC, while "logs 3" shows page 3 of
     * all logs. An all-digit code is always taken as a page number.
     */
    private boolean handleLogs(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }

        String targetCode = null;
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                targetCode = args[1];
                if (args.length >= 3) {
                    try {
                        page = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        if (page <= 0)
            page = 1;

        RedeemCodeManager manager = core.getRedeemCodeManager();

        int pageSize = 10;
        int offset = (page - 1) * pageSize;

        // The filter is uppercased to match how codes are stored, and null means all codes.
        // findLogs and countLogs get the same filter, so the page count matches the rows.
        String tc = targetCode != null ? targetCode.toUpperCase() : null;
        List<Map<String, Object>> rows = manager.redeemCodeDao.findLogs(tc, offset);
        int total = manager.redeemCodeDao.countLogs(tc);
        int totalPages = (int) Math.ceil(total / (double) pageSize);

        if (tc != null) {
            manager.messages.sendMessage(sender, "redeem-code-logs-header-code", "code", tc);
        } else {
            manager.messages.sendMessage(sender, "redeem-code-logs-header");
        }

        if (rows.isEmpty()) {
            manager.messages.sendMessage(sender, "redeem-code-logs-empty");
            return true;
        }

        // Log times include seconds, unlike the list view, which stops at minutes.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            String rowCode = String.valueOf(row.get("code"));

            String baseLine = manager.messages.getMessage(sender, "redeem-code-logs-line",
                    "index", String.valueOf(offset + i + 1),
                    "code", rowCode,
                    "player", String.valueOf(row.get("player_name")),
                    "paid", String.format("%.2f", row.get("amount_paid")),
                    "time", sdf.format(new java.util.Date((long) row.get("redeem_time"))));

            manager.sendClickableMessage(sender, baseLine, rowCode, "点击填入卡密 " + rowCode, rowCode);
        }

        manager.messages.sendMessage(sender, "redeem-code-logs-footer");
        if (totalPages > 1) {
            // The page links keep the code filter, so moving between pages stays on the same code.
            String baseCmd = tc != null ? "code logs " + tc : "code logs";
            manager.sendPagination(sender, page, totalPages, baseCmd, label);
        }
        return true;
    }

    // ═══════════════════════════════════════════
    //  delete 子命令
    // ═══════════════════════════════════════════

    private boolean handleDelete(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            core.getMessageManager().sendMessage(sender, "redeem-code-delete-usage", "command", label);
            return true;
        }
        RedeemCodeManager manager = core.getRedeemCodeManager();

        // The code is uppercased because create stores codes in upper case.
        String code = args[1].toUpperCase();
        // 不允许删除保留码
        if (manager.isReserved(code)) {
            // Reserved codes are refused before the DAO is touched.
            manager.messages.sendMessage(sender, "redeem-code-delete-locked");
            return true;
        }
        // Delete goes through disableCode. A false result gives one generic failure message, so a
        // missing code and a failed write look the same to the sender.
        boolean success = manager.redeemCodeDao.disableCode(code);
        if (success) {
            manager.messages.sendMessage(sender, "redeem-code-delete-success", "code", code);
            if (sender instanceof Player)
                SoundUtils.playSound((Player) sender, "NOTE_BASS", 0.5f);
        } else {
            manager.messages.sendMessage(sender, "redeem-code-delete-failed");
        }
        return true;
    }

    // ═══════════════════════════════════════════
    //  modify 子命令
    // ═══════════════════════════════════════════

    private boolean handleModify(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }
        // Modify needs a code, a field and at least one value word. All words from args[3] onward
        // are joined with single spaces, so a remark or command list can contain spaces without
        // the quoting that create requires.
        if (args.length < 4) {
            core.getMessageManager().sendMessage(sender, "redeem-code-modify-usage", "command", label);
            return true;
        }
        String code = args[1];
        String field = args[2];
        String newValueStr = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
        RedeemCodeManager manager = core.getRedeemCodeManager();

        code = code.toUpperCase();
        // The code must exist before the field is even checked, so an unknown code is reported
        // first.
        Map<String, Object> existing = manager.redeemCodeDao.findCode(code);
        if (existing == null) {
            manager.messages.sendMessage(sender, "redeem-code-modify-code-not-found");
            return true;
        }

        // Dashes and underscores are removed before lookup, so max-uses, max_uses and maxuses all
        // map to the same column. Only the names in this table can reach updateCode as a column
        // name.
        String fieldKey = field.replace("-", "").replace("_", "").toLowerCase();
        Map<String, String> validFields = new java.util.LinkedHashMap<>();
        validFields.put("amount", "amount");
        validFields.put("economy", "economy_type");
        validFields.put("economytype", "economy_type");
        validFields.put("ecoamount", "economy_amount");
        validFields.put("economyamount", "economy_amount");
        validFields.put("maxuses", "max_uses");
        validFields.put("expire", "expire_time");
        validFields.put("expiretime", "expire_time");
        validFields.put("commands", "commands");
        validFields.put("remark", "remark");
        validFields.put("status", "status");

        // Field names outside the table are rejected here, before any value is parsed.
        String column = validFields.get(fieldKey);

        if (column == null) {
            manager.messages.sendMessage(sender, "redeem-code-modify-invalid-field");
            return true;
        }

        // 类型转换
        Object value;
        try {
            // Each column gets its own conversion and range check, and an early return skips the
            // update whenever a check fails.
            switch (column) {
                case "amount", "economy_amount" -> {
                    double d = Double.parseDouble(newValueStr);
                    if (d < 0) {
                        manager.messages.sendMessage(sender, "redeem-code-modify-invalid-number", "field",
                                column);
                        return true;
                    }
                    // Money values are rounded to two decimals, so 9.999 becomes 999.9, then 1000,
                    // then 10.0. Zero is allowed, and any negative value is rejected.
                    value = Math.round(d * 100.0) / 100.0;
                }
                case "max_uses" -> {
                    int i = Integer.parseInt(newValueStr);
                    // -1 is the lowest value accepted, and 0 is allowed. In the status warning
                    // below, only a positive max_uses counts as a use limit.
                    if (i < -1) {
                        manager.messages.sendMessage(sender,
                                "redeem-code-modify-invalid-max-uses");
                        return true;
                    }
                    value = i;
                }
                case "expire_time" -> {
                    // parseExpiry signals bad input with IllegalArgumentException, which the
                    // second catch reports together with its message.
                    value = RedeemCodeManager.parseExpiry(newValueStr);
                }
                case "status" -> {
                    String s = newValueStr.toUpperCase();
                    // The status must be one of four fixed upper-case values. Input is uppercased
                    // first, so "active" is accepted.
                    Set<String> valid = new HashSet<>(Arrays.asList("ACTIVE", "DISABLED", "DEPLETED", "EXPIRED"));
                    if (!valid.contains(s)) {
                        manager.messages.sendMessage(sender,
                                "redeem-code-modify-invalid-status");
                        return true;
                    }
                    value = s;
                }
                case "economy_type" -> {
                    Set<String> types = new HashSet<>(Arrays.asList("vault", "playerpoints", "none"));
                    String t = newValueStr.toLowerCase();
                    // "pp" is stored as "playerpoints", as create stores it.
                    if ("pp".equals(t)) t = "playerpoints";
                    if (!types.contains(t)) {
                        manager.messages.sendMessage(sender,
                                "redeem-code-modify-invalid-economy");
                        return true;
                    }
                    value = t;
                }
                // Commands and remark are stored as the raw joined text.
                default -> value = newValueStr;
            }
        } catch (NumberFormatException e) {
            manager.messages.sendMessage(sender,
                    "redeem-code-modify-invalid-number", "field", column);
            return true;
        } catch (IllegalArgumentException e) {
            manager.messages.sendMessage(sender,
                    "redeem-code-modify-invalid-expire", "error", e.getMessage());
            return true;
        }

        // 将已用尽的卡密改为禁用时，给予警告提示
        if (column.equals("status")) {
            Map<String, Object> row = manager.redeemCodeDao.findCode(code);
            int usedCount = (int) row.get("used_count");
            int maxUses = (int) row.get("max_uses");
            if (value.equals("DISABLED") && maxUses > 0 && usedCount >= maxUses) {
                manager.messages.sendMessage(sender,
                        "redeem-code-modify-status-depleted-warning", "code", code);
            }
        }

        // The column name always comes from the table above, never from raw user input.
        boolean success = manager.redeemCodeDao.updateCode(code, column, value);
        if (success) {
            // 检查修改过期时间后的状态
            if (column.equals("expire_time")) {
                Map<String, Object> row = manager.redeemCodeDao.findCode(code);
                if (row != null) {
                    long newExpire = (long) row.get("expire_time");
                    String status = (String) row.get("status");
                    if (newExpire > 0 && newExpire <= System.currentTimeMillis()) {
                        if (!"DISABLED".equals(status) && !"EXPIRED".equals(status)) {
                            manager.redeemCodeDao.updateCode(code, "status", "EXPIRED");
                        }
                    } else if (newExpire == -1 || newExpire > System.currentTimeMillis()) {
                        if ("EXPIRED".equals(status)) {
                            manager.redeemCodeDao.updateCode(code, "status", "ACTIVE");
                        }
                    }
                }
            }
            // The reply echoes the field and value as typed, not the stored form: "pp" is shown
            // even though "playerpoints" was saved, and 9.999 is shown although 10.0 was stored.
            manager.messages.sendMessage(sender, "redeem-code-modify-success",
                    "code", code, "field", field, "value", newValueStr);
            if (sender instanceof Player)
                SoundUtils.playSound((Player) sender, "NOTE_PLING", 1f);
        } else {
            manager.messages.sendMessage(sender, "redeem-code-modify-failed");
        }
        return true;
    }

    // ═══════════════════════════════════════════
    //  info 子命令
    // ═══════════════════════════════════════════

    private boolean handleInfo(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            core.getMessageManager().sendPrefixedMessage(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            core.getMessageManager().sendMessage(sender, "redeem-code-info-usage", "command", label);
            return true;
        }

        RedeemCodeManager manager = core.getRedeemCodeManager();

        // Lookup is by the uppercased code, the same as every other handler uses.
        Map<String, Object> row = manager.redeemCodeDao.findCode(args[1].toUpperCase());
        if (row == null) {
            manager.messages.sendMessage(sender, "redeem-code-lookup-not-found");
            return true;
        }

        String rowCode = String.valueOf(row.get("code"));

        manager.messages.sendMessage(sender, "redeem-code-info-header");
        manager.sendClickableMessage(sender, manager.messages.getMessage(sender, "redeem-code-info-code", "code", rowCode),
                rowCode, "点击填入卡密 " + rowCode, rowCode);
        manager.messages.sendMessage(sender, "redeem-code-info-amount",
                "amount", String.format("%.2f", row.get("amount")));
        manager.messages.sendMessage(sender, "redeem-code-info-economy",
                "type", row.get("economy_type"),
                "amount", String.format("%.2f", row.get("economy_amount")));
        manager.messages.sendMessage(sender, "redeem-code-info-uses",
                "used", String.valueOf(row.get("used_count")),
                "max", String.valueOf(row.get("max_uses")));

        // Any expiry of zero or less is shown with the "never expires" text rather than as a date.
        long exp = (long) row.get("expire_time");
        String expStr;
        if (exp <= 0) {
            expStr = manager.messages.getMessage(sender, "code-expire-never");
        } else {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expStr = sdf.format(new java.util.Date(exp));
        }
        manager.messages.sendMessage(sender, "redeem-code-info-expire", "expire", expStr);
        manager.messages.sendMessage(sender, "redeem-code-info-status",
                "status", row.get("status"));
        // Remark and commands lines are shown only when they hold non-empty text.
        if (row.get("remark") != null && !row.get("remark").toString().isEmpty()) {
            manager.messages.sendMessage(sender, "redeem-code-info-remark", "remark", row.get("remark"));
        }
        if (row.get("commands") != null && !row.get("commands").toString().isEmpty()) {
            manager.messages.sendMessage(sender, "redeem-code-info-commands", "commands", row.get("commands"));
        }
        manager.messages.sendMessage(sender, "redeem-code-info-footer");
        return true;
    }

    // ═══════════════════════════════════════════
    //  redeem 子命令
    // ═══════════════════════════════════════════

    private boolean handleRedeem(CommandSender sender, String[] args, String label) {
        // This is step one of redeeming: it only validates the code and shows a summary. Nothing
        // is granted or charged here. Only players can redeem.
        if (!(sender instanceof Player)) {
            core.getMessageManager().sendMessage(sender, "player-only");
            return true;
        }
        if (args.length < 2) {
            core.getMessageManager().sendMessage(sender, "redeem-code-redeem-usage", "command", label);
            return true;
        }

        Player player = (Player) sender;
        RedeemCodeManager manager = core.getRedeemCodeManager();

        String code = args[1].toUpperCase();

        // 保留码检查
        if (manager.isReserved(code)) {
            // A reserved code can go further only for the player it is reserved for. Any other
            // player, and any case where no owner UUID is returned, gets the locked message.
            java.util.UUID reservedPlayer = manager.getReservedPlayer(code);
            if (!player.getUniqueId().equals(reservedPlayer)) {
                manager.messages.sendMessage(sender, "redeem-code-locked");
                return true;
            }
        }

        // 有效性检查
        String error = manager.redeemCodeDao.validateCode(code);
        // validateCode returns either null or a message key, and the key is sent as it stands.
        if (error != null) {
            manager.messages.sendMessage(sender, error);
            SoundUtils.playDefault(player);
            return true;
        }

        // 防重复
        if (manager.redeemCodeDao.hasRedeemed(code, player.getUniqueId().toString())) {
            // Each player may redeem a code only once, checked by UUID string.
            manager.messages.sendMessage(sender, "redeem-code-already-redeemed");
            SoundUtils.playDefault(player);
            return true;
        }

        // 准备兑换
        Map<String, Object> row = manager.redeemCodeDao.findCode(code);
        // The unboxing casts need amount and economy_amount to be non-null Double values.
        double amount = (double) row.get("amount");
        String economyType = (String) row.get("economy_type");
        double economyAmount = (double) row.get("economy_amount");
        String commands = (String) row.get("commands");

        // 显示确认信息
        manager.messages.sendMessage(sender, "redeem-code-redeem-confirm-header");
        manager.messages.sendMessage(sender, "redeem-code-redeem-confirm-code", "code", code);
        // Only the parts that apply are listed: a price above 0, an economy reward with a real
        // type and a positive amount, and a non-empty command list.
        if (amount > 0) {
            manager.messages.sendMessage(sender, "redeem-code-redeem-confirm-pay",
                    "amount", String.format("%.2f", amount));
        }
        if (economyType != null && !economyType.equals("none") && economyAmount > 0) {
            manager.messages.sendMessage(sender,
                    "redeem-code-redeem-confirm-economy", "type", economyType,
                    "amount", String.format("%.2f", economyAmount));
        }
        if (commands != null && !commands.isEmpty()) {
            manager.messages.sendMessage(sender,
                    "redeem-code-redeem-confirm-commands", "commands", commands);
        }

        // 发送确认和取消按钮
        net.md_5.bungee.api.chat.TextComponent confirmMsg = MessageManager.buildCommandComponent(
                manager.messages.getMessage("redeem-code-redeem-confirm-click"),
                "&7点击确认核销卡密 &e" + code,
                "/yp code redeem-confirm " + code);

        // Both buttons run fixed "/yp code" commands rather than using the label, and each carries
        // the code so the callback knows what to act on.
        net.md_5.bungee.api.chat.TextComponent cancelMsg = MessageManager.buildCommandComponent(
                manager.messages.getMessage("redeem-code-redeem-cancel-click"),
                "&7点击取消",
                "/yp code redeem-cancel " + code);

        // The cancel button is appended to the confirm component after a spacer, so both arrive as
        // one chat line.
        confirmMsg.addExtra(new net.md_5.bungee.api.chat.TextComponent("    "));
        confirmMsg.addExtra(cancelMsg);

        MessageManager.sendComponent(player, confirmMsg);

        return true;
    }

    // ═══════════════════════════════════════════
    //  核销确认回调
    // ═══════════════════════════════════════════

    private boolean handleRedeemConfirm(CommandSender sender, String[] args) {
        // This is step two, reached from the confirm button. A missing code argument is ignored
        // without any reply.
        if (!(sender instanceof Player)) {
            core.getMessageManager().sendMessage(sender, "player-only");
            return true;
        }
        if (args.length < 2)
            return true;

        Player player = (Player) sender;
        RedeemCodeManager manager = core.getRedeemCodeManager();
        String code = args[1].toUpperCase();

        // 防重复再次检查
        String error = manager.redeemCodeDao.validateCode(code);
        // The checks are repeated because the code may have expired or been used since the summary
        // was shown, and because this command can also be typed directly.
        if (error != null) {
            manager.messages.sendMessage(player, error);
            return true;
        }
        if (manager.redeemCodeDao.hasRedeemed(code, player.getUniqueId().toString())) {
            manager.messages.sendMessage(player, "redeem-code-already-redeemed");
            return true;
        }

        Map<String, Object> row = manager.redeemCodeDao.findCode(code);
        // A price above 0 sends the player into the payment flow, while a price of 0 or less
        // completes the redeem at once, with 0 paid.
        double amount = (double) row.get("amount");

        if (amount > 0) {
            // 需要支付 → 走支付流程
            if (manager.isReserved(code)) {
                // 保留码：验证归属并刷新时间戳
                java.util.UUID reservedOwner = manager.getReservedPlayer(code);
                // A reserved code stays with its owner: the owner check is repeated, and then only
                // the timestamp is refreshed.
                if (!player.getUniqueId().equals(reservedOwner)) {
                    manager.messages.sendMessage(player, "redeem-code-locked");
                    return true;
                }
                manager.codeTimestamps.put(code, System.currentTimeMillis());
            } else {
                // 公开码：尝试加锁，已被他人占用则拒绝
                boolean locked = manager.codeOwners.putIfAbsent(code, player.getUniqueId()) == null;
                // The first player to confirm claims a public code through putIfAbsent. A later
                // confirm while an entry exists is refused, even from the player who holds it,
                // because putIfAbsent then returns that player's own UUID.
                if (locked) {
                    manager.codeTimestamps.put(code, System.currentTimeMillis());
                }
                if (!locked) {
                    manager.messages.sendMessage(player, "redeem-code-locked");
                    return true;
                }
            }
            // The payment flow starts only once the code is held, through the reservation or a new
            // entry in codeOwners.
            manager.startPayRedeem(player, code, amount);
        } else {
            // 免费卡密 → 直接发放
            manager.completeRedeem(player, code, 0, null);
        }

        return true;
    }

    // ═══════════════════════════════════════════
    //  取消核销
    // ═══════════════════════════════════════════

    private boolean handleRedeemCancel(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            core.getMessageManager().sendMessage(sender, "player-only");
            return true;
        }
        Player player = (Player) sender;
        // A missing code becomes an empty string, and it is passed on without being uppercased.
        String code = args.length >= 2 ? args[1] : "";

        RedeemCodeManager manager = core.getRedeemCodeManager();

        manager.cancelRedeem(player, code);
        return true;
    }

    // ═══════════════════════════════════════════
    //  SubCommand 接口实现
    // ═══════════════════════════════════════════

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args == null || args.length == 0) {
            return Collections.emptyList();
        }
        // The first word offered depends on the sender: admin subcommands need yupay.admin, and
        // redeem is offered only to players. redeem-confirm and redeem-cancel are accepted but
        // never suggested.
        if (args.length == 1) {
            List<String> completions = new java.util.ArrayList<>();
            if (sender.hasPermission("yupay.admin")) {
                completions.addAll(
                        CommandUtils.toList("create", "delete", "remove", "modify", "edit", "info", "lookup", "list",
                                "logs", "log"));
            }
            if (sender instanceof Player) {
                completions.add("redeem");
            }
            completions.add("help");
            return CommandUtils.filterCompletions(args, completions);
        }
        // Locale.ROOT keeps the lowercase match independent of the server's locale.
        String subCmd = args[0].toLowerCase(Locale.ROOT);

        if (subCmd.equals("help"))
            return Collections.emptyList();
        // For redeem commands, only a "<code>" placeholder is offered, and only to players.
        if (subCmd.equals("redeem") || subCmd.equals("redeem-confirm") || subCmd.equals("redeem-cancel")) {
            if (!(sender instanceof Player))
                return Collections.emptyList();
            if (args.length == 2) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("<code>"));
            }
            return Collections.emptyList();
        }

        // Every remaining subcommand is admin-only, so nothing is suggested to anyone else.
        if (!sender.hasPermission("yupay.admin"))
            return Collections.emptyList();

        if (subCmd.equals("create")) {
            // The token before the one being typed decides what is offered. After a flag, values
            // for that flag are offered; for ["create", "--amount", ""], that gives amount
            // choices. Otherwise the flags are offered.
            String prevFlag = args.length >= 2 ? args[args.length - 2].toLowerCase(Locale.ROOT) : "";
            if (prevFlag.equals("--code")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("CODE"));
            }
            if (prevFlag.equals("--amount")) {
                return CommandUtils.filterCompletions(args, CommandUtils.amountChoices());
            }
            if (prevFlag.equals("--economy")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("none", "vault", "playerpoints", "pp"));
            }
            if (prevFlag.equals("--eco-amount") || prevFlag.equals("--economy_amount")
                    || prevFlag.equals("--economyamount")) {
                return CommandUtils.filterCompletions(args, CommandUtils.amountChoices());
            }
            if (prevFlag.equals("--max-uses") || prevFlag.equals("--max_uses") || prevFlag.equals("--maxuses")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("1", "5", "10", "50", "100"));
            }
            if (prevFlag.equals("--expire")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("-1", "30m", "1h", "12h", "1d", "7d", "30d"));
            }
            if (prevFlag.equals("--commands")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("give_{player}_diamond_1"));
            }
            if (prevFlag.equals("--remark")) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("remark"));
            }

            // Only flags not already in the arguments are offered, compared without case, so each
            // flag is suggested at most once.
            String[] allFlags = {"--code", "--amount", "--economy", "--eco-amount", "--max-uses", "--expire", "--commands", "--remark"};
            List<String> suggestions = new java.util.ArrayList<>();
            for (String flag : allFlags) {
                if (!CommandUtils.containsIgnoreCase(args, flag)) {
                    suggestions.add(flag);
                }
            }
            return CommandUtils.filterCompletions(args, suggestions);
        }

        if (subCmd.equals("delete") || subCmd.equals("remove") || subCmd.equals("info") || subCmd.equals("lookup")) {
            if (args.length == 2) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("<code>"));
            }
            return Collections.emptyList();
        }

        if (subCmd.equals("modify") || subCmd.equals("edit")) {
            if (args.length == 2) {
                return CommandUtils.filterCompletions(args, CommandUtils.toList("<code>"));
            }
            // The suggested field names do not include status or expiretime, although handleModify
            // accepts both.
            if (args.length == 3) {
                return CommandUtils.filterCompletions(args,
                        CommandUtils.toList("amount", "economy", "economy_amount", "eco-amount",
                                "max_uses", "max-uses", "expire", "commands", "remark"));
            }
            // Value suggestions are keyed on the field word as typed, without the dash and
            // underscore removal that handleModify applies.
            if (args.length >= 4) {
                String field = args[2].toLowerCase(Locale.ROOT);
                if (field.equals("economy"))
                    return CommandUtils.filterCompletions(args, CommandUtils.toList("none", "vault", "playerpoints", "pp"));
                if (field.equals("amount") || field.equals("economy_amount")
                        || field.equals("eco-amount") || field.equals("economyamount")) {
                    return CommandUtils.filterCompletions(args, CommandUtils.amountChoices());
                }
                if (field.equals("max_uses") || field.equals("max-uses") || field.equals("maxuses")) {
                    return CommandUtils.filterCompletions(args, CommandUtils.toList("1", "5", "10", "50", "100"));
                }
                if (field.equals("expire")) {
                    return CommandUtils.filterCompletions(args, CommandUtils.toList("-1", "30m", "1h", "12h", "1d", "7d", "30d"));
                }
                if (field.equals("commands")) {
                    return CommandUtils.filterCompletions(args, CommandUtils.toList("give_{player}_diamond_1"));
                }
                if (field.equals("remark")) {
                    return CommandUtils.filterCompletions(args, CommandUtils.toList("remark"));
                }
            }
            return Collections.emptyList();
        }

        if (subCmd.equals("list")) {
            if (args.length == 2) {
                // The list subcommand's only argument is a page number, so small numbers are
                // offered.
                return CommandUtils.filterCompletions(args, CommandUtils.smallAmounts());
            }
            return Collections.emptyList();
        }

        if (subCmd.equals("logs") || subCmd.equals("log")) {
            // As handleLogs allows, the first argument may be a code or a page, so both kinds of
            // suggestion are offered.
            if (args.length == 2) {
                List<String> completions = new java.util.ArrayList<>();
                completions.add("<code>");
                completions.addAll(CommandUtils.smallAmounts());
                return CommandUtils.filterCompletions(args, completions);
            }
            if (args.length == 3) {
                return CommandUtils.filterCompletions(args, CommandUtils.smallAmounts());
            }
            return Collections.emptyList();
        }

        // Any subcommand not matched above gets no suggestions.
        return Collections.emptyList();
    }

}
