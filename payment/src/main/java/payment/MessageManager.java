package payment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * Texts from messages.yml (the main language, config "language") with {name} placeholders filled
 * from key/value argument pairs and '&' colour codes translated.
 */
public class MessageManager {

    private final Yupay plugin;
    /** Language code -> its messages: the main language and en_us. */
    public volatile Map<String, FileConfiguration> entries;
    public volatile String defaultLang;

    public MessageManager(Yupay plugin) {
        this.plugin = plugin;
        reloadConfigs();
    }

    /**
     * The main language always reads messages.yml; every other code reads messages_<code>.yml.
     */
    public final String getMessageFile(String code) {
        return code.equals(defaultLang) ? "messages.yml" : "messages_" + code + ".yml";
    }

    /**
     * Re-reads the language setting and the language files; a file not on disk reads as empty.
     */
    public final void reloadConfigs() {
        defaultLang = plugin.getConfig().getString("language", "zh_cn");
        Map<String, FileConfiguration> loaded = new LinkedHashMap<>();
        // When the language setting is en_us, both codes are the same, so the map ends up with a
        // single entry read from messages.yml.
        for (String code : new String[]{defaultLang, "en_us"}) {
            loaded.put(code, ConfigLoader.loadFile(new File(plugin.getDataFolder(), getMessageFile(code))));
        }
        // The map is filled completely before it is published, so readers of the volatile field
        // never see a half-loaded set.
        entries = loaded;
    }

    public final void reload() {
        reloadConfigs();
    }

    /**
     * Returns null when the file lacks the key. Colours are translated before the placeholders are
     * filled, so '&' inside a value (a URL, a command) stays as it is.
     */
    public final String getMessage(String key, Object... kv) {
        // Only the main language is read here; the en_us entry plays no part in these lookups.
        String text = entries.get(defaultLang).getString(key);
        if (text == null) return null;
        text = ChatColor.translateAlternateColorCodes('&', text);
        // Arguments come in key/value pairs, and an unpaired last key is ignored. For example,
        // ("amount", 5) turns "{amount} pts" into "5 pts".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            text = text.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        return text;
    }

    /**
     * The sender does not choose the language; every sender gets the main language.
     */
    public final String getMessage(CommandSender sender, String key, Object... kv) {
        return getMessage(key, kv);
    }

    /** Like getMessage, but a missing key gives the key itself. */
    public final String getPlainMessage(String key, Object... kv) {
        String text = getMessage(key, kv);
        return text == null ? key : text;
    }

    public final String format(String key, Object... kv) {
        return getPlainMessage(key, kv);
    }

    public final String get(String key) {
        return getMessage(key);
    }

    public final void sendMessage(CommandSender sender, String key, Object... kv) {
        // A missing prefix adds nothing, and a missing key is shown as the key name.
        sender.sendMessage(Objects.toString(getMessage("prefix"), "") + getPlainMessage(key, kv));
    }

    public final void sendPrefixedMessage(CommandSender sender, String key, Object... kv) {
        sendMessage(sender, key, kv);
    }

    public final void sendMessageWithArgs(CommandSender sender, String key, Object... kv) {
        sendMessage(sender, key, kv);
    }

    public final void sendRawMessage(CommandSender sender, String key) {
        sender.sendMessage(getPlainMessage(key));
    }

    public static TextComponent buildCommandComponent(String text, String hover, String command) {
        return clickable(text, hover, new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
    }

    /**
     * The amount is shown with two decimals, so 5 becomes "5.00".
     */
    public final TextComponent buildQrMessage(Player player, double amount, String url) {
        return clickable(getPlainMessage("qr-link-text", "amount", String.format("%.2f", amount)),
                getPlainMessage("qr-link-hover"), new ClickEvent(ClickEvent.Action.OPEN_URL, url));
    }

    private static TextComponent clickable(String text, String hover, ClickEvent click) {
        // Colour codes are translated here as well, so callers of buildCommandComponent can pass
        // raw '&' codes.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text)));
        component.setClickEvent(click);
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', hover))));
        return component;
    }

    public static void sendComponent(CommandSender sender, TextComponent component) {
        sender.spigot().sendMessage(component);
    }
}
