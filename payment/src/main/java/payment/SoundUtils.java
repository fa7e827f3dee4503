package payment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Resolves sound names across server versions. It tries the Sound enum through aliases, then the
 * registry, then string names chosen by server minor version, and finally an orb-pickup sound.
 * init must be called first.
 */
public final class SoundUtils {
    /**
     * Aliases list enum constant names from newest to oldest. The first one that resolves wins, so
     * their order matters.
     */
    private static final Map<String, String[]> aliases = new HashMap<>();
    private static final Map<String, String> legacyNames = new HashMap<>();
    private static final Map<String, String> modernNames = new HashMap<>();
    private static final Map<String, String> newestNames = new HashMap<>();
    /**
     * Both caches are keyed by the normalized uppercase name and guarded by soundCache's monitor.
     * A miss is remembered permanently, so a name never resolves later within the same run.
     */
    private static final Map<String, Sound> soundCache = new HashMap<>();
    private static final Set<String> missingSounds = new HashSet<>();
    private static Yupay plugin;
    private static YuPayCore core;
    private static boolean initialized = false;

    static {
        // Aliases
        aliases.put("NOTE_PLING", new String[]{"BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING"});
        aliases.put("NOTE_BASS", new String[]{"BLOCK_NOTE_BLOCK_BASS", "NOTE_BASS"});
        aliases.put("LEVEL_UP", new String[]{"ENTITY_PLAYER_LEVELUP", "LEVEL_UP"});
        aliases.put("ORB_PICKUP", new String[]{"ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"});
        aliases.put("CLICK", new String[]{"UI_BUTTON_CLICK", "CLICK"});
        aliases.put("CHEST_OPEN", new String[]{"BLOCK_CHEST_OPEN", "CHEST_OPEN"});
        aliases.put("CHEST_CLOSE", new String[]{"BLOCK_CHEST_CLOSE", "CHEST_CLOSE"});
        aliases.put("HURT_FLESH", new String[]{"ENTITY_PLAYER_HURT", "HURT_FLESH"});
        aliases.put("ANVIL_BREAK", new String[]{"BLOCK_ANVIL_BREAK", "ANVIL_BREAK"});
        aliases.put("ANVIL_USE", new String[]{"BLOCK_ANVIL_USE", "ANVIL_USE"});
        aliases.put("FIREWORK_BLAST", new String[]{"ENTITY_FIREWORK_ROCKET_BLAST", "ENTITY_FIREWORK_BLAST", "FIREWORK_BLAST"});
        aliases.put("ITEM_PICKUP", new String[]{"ENTITY_ITEM_PICKUP", "ITEM_PICKUP"});

        // Legacy names
        legacyNames.put("NOTE_PLING", "note.pling");
        legacyNames.put("NOTE_BASS", "note.bass");
        legacyNames.put("LEVEL_UP", "random.levelup");
        legacyNames.put("ORB_PICKUP", "random.orb");
        legacyNames.put("CLICK", "random.click");
        legacyNames.put("CHEST_OPEN", "random.chestopen");
        legacyNames.put("CHEST_CLOSE", "random.chestclosed");
        legacyNames.put("HURT_FLESH", "game.player.hurt");
        legacyNames.put("ANVIL_BREAK", "random.anvil_break");
        legacyNames.put("ANVIL_USE", "random.anvil_use");
        legacyNames.put("FIREWORK_BLAST", "fireworks.blast");
        legacyNames.put("ITEM_PICKUP", "random.pop");

        // Modern (1.9-1.12) names
        modernNames.put("NOTE_PLING", "block.note.pling");
        modernNames.put("NOTE_BASS", "block.note.bass");
        modernNames.put("LEVEL_UP", "entity.player.levelup");
        modernNames.put("ORB_PICKUP", "entity.experience_orb.pickup");
        modernNames.put("CLICK", "ui.button.click");
        modernNames.put("CHEST_OPEN", "block.chest.open");
        modernNames.put("CHEST_CLOSE", "block.chest.close");
        modernNames.put("HURT_FLESH", "entity.player.hurt");
        modernNames.put("ANVIL_BREAK", "block.anvil.break");
        modernNames.put("ANVIL_USE", "block.anvil.use");
        modernNames.put("FIREWORK_BLAST", "entity.firework.blast");
        modernNames.put("ITEM_PICKUP", "entity.item.pickup");

        // Newest (1.13+) names
        newestNames.put("NOTE_PLING", "block.note_block.pling");
        newestNames.put("NOTE_BASS", "block.note_block.bass");
        newestNames.put("LEVEL_UP", "entity.player.levelup");
        newestNames.put("ORB_PICKUP", "entity.experience_orb.pickup");
        newestNames.put("CLICK", "ui.button.click");
        newestNames.put("CHEST_OPEN", "block.chest.open");
        newestNames.put("CHEST_CLOSE", "block.chest.close");
        newestNames.put("HURT_FLESH", "entity.player.hurt");
        newestNames.put("ANVIL_BREAK", "block.anvil.break");
        newestNames.put("ANVIL_USE", "block.anvil.use");
        newestNames.put("FIREWORK_BLAST", "entity.firework_rocket.blast");
        newestNames.put("ITEM_PICKUP", "entity.item.pickup");
    }

    /**
     * Initializes the SoundUtils with the YuPay plugin instance.
     *
     * @param yupay The YuPay plugin instance.
     */
    public static void init(Yupay yupay) {
        // Only the first call takes effect; later calls are ignored even if they pass another
        // instance.
        if (initialized) return;
        plugin = yupay;
        // Runs before the try block, so an exception from getInstance propagates out of init with
        // initialized already true.
        core = YuPayCore.getInstance();
        initialized = true;
        try {
            plugin.getLogger().info(core.getMessageManager().getMessage("log-sound-init"));
        } catch (Throwable ignored) {
            plugin.getLogger().info("SoundUtils initialized.");
        }
    }

    /**
     * Ensures that the SoundUtils has been properly initialized.
     *
     * @throws IllegalStateException If init() has not been called yet.
     */
    private static void ensureInitialized() {
        if (!initialized || plugin == null) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    /**
     * Retrieves a Sound object from the given name or key. If the sound is not found, it will be cached as a missing sound.
     * This method tries to find the sound by enum name, registry name, or aliases, and caches the result for future lookups.
     *
     * @param nameOrKey The name or key of the sound to retrieve.
     * @return The corresponding Sound object, or null if the sound is not found.
     */
    private static Sound getSound(String nameOrKey) {
        ensureInitialized();
        if (nameOrKey == null || nameOrKey.trim().isEmpty()) return null;
        String key = normalizeKey(nameOrKey);
        // Checked and filled under the lock, but resolved outside it. Two threads may resolve the
        // same key at once; both store the same result.
        synchronized (soundCache) {
            if (soundCache.containsKey(key)) return soundCache.get(key);
            if (missingSounds.contains(key)) return null;
        }

        Sound sound = null;
        String[] aliasList = aliases.get(key);
        // A name with no alias is tried as the enum constant itself, for example
        // "ENTITY_VILLAGER_YES".
        if (aliasList == null) aliasList = new String[]{key};
        for (String alias : aliasList) {
            sound = lookupSoundByEnum(alias);
            if (sound != null) break;
        }

        if (sound == null) {
            String newestName = newestNames.get(key);
            if (newestName != null) {
                sound = lookupRegistrySound(newestName);
            } else {
                // Names with no alias go to the registry as given. lookupRegistrySound lowercases
                // them and strips any "minecraft:" prefix.
                sound = lookupRegistrySound(nameOrKey);
            }
        }

        synchronized (soundCache) {
            if (sound != null) {
                soundCache.put(key, sound);
            } else {
                missingSounds.add(key);
            }
        }
        return sound;
    }

    /**
     * Attempts to find a Sound enum value by the given name.
     * This method uses reflection to access the Sound enum and retrieve the value by name.
     *
     * @param name The name of the sound enum to look up.
     * @return The corresponding Sound enum value, or null if it does not exist or cannot be accessed.
     */
    private static Sound lookupSoundByEnum(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        try {
            // valueOf is called reflectively, so a missing constant, or a Sound that is not an
            // enum, gives null instead of an error.
            Object value = Sound.class.getMethod("valueOf", String.class).invoke(null, name);
            return value instanceof Sound ? (Sound) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Attempts to retrieve a Sound from the Minecraft registry using reflection.
     * This method works with Bukkit's NamespacedKey and Registry.
     *
     * @param key The name or key of the sound to look up in the registry.
     * @return The corresponding Sound object, or null if it does not exist or cannot be accessed.
     */
    private static Sound lookupRegistrySound(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        try {
            String raw = key.trim().toLowerCase(Locale.ENGLISH);
            if (raw.startsWith("minecraft:")) raw = raw.substring("minecraft:".length());
            Class<?> keyClass = Class.forName("org.bukkit.NamespacedKey");
            Class<?> registryClass = Class.forName("org.bukkit.Registry");
            // NamespacedKey and Registry are looked up by name so this compiles and runs on
            // servers that lack them. There it returns null.
            Object namespacedKey = keyClass.getMethod("minecraft", String.class).invoke(null, raw);
            Object registry = registryClass.getField("SOUNDS").get(null);
            Object value = registryClass.getMethod("get", keyClass).invoke(registry, namespacedKey);
            return value instanceof Sound ? (Sound) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Plays the default sound (NOTE_BASS) for the given player.
     *
     * @param player The Player to play the sound for.
     */
    public static void playDefault(Player player) {
        // Pitch 0.5, the lowest normal pitch.
        playSound(player, "NOTE_BASS", 0.5f);
    }

    /**
     * Plays a specific sound for a player at a given pitch. If the sound is missing, it falls back to a legacy sound or default sound.
     *
     * @param player    The Player to play the sound for.
     * @param nameOrKey The name or key of the sound to play.
     * @param pitch     The pitch of the sound.
     */
    public static void playSound(Player player, String nameOrKey, float pitch) {
        ensureInitialized();
        if (player == null || nameOrKey == null || nameOrKey.trim().isEmpty()) return;
        try {
            Sound sound = getSound(nameOrKey);
            if (sound != null) {
                try {
                    // Volume is fixed at 1.0.
                    player.playSound(player.getLocation(), sound, 1.0f, pitch);
                    return;
                } catch (Throwable ignored) {
                }
            }
            // Both paths end here: a sound that resolved but failed to play, and one that never
            // resolved.
            if (tryPlayLegacy(player, nameOrKey, pitch)) return;
            playFallback(player, pitch);
        } catch (Throwable e) {
            logPlayFailure(nameOrKey, e);
            playFallback(player, pitch);
        }
    }

    /**
     * Attempts to play a sound using legacy naming conventions based on server version.
     *
     * @param player    The Player to play the sound for.
     * @param nameOrKey The name or key of the sound to play.
     * @param pitch     The pitch of the sound.
     * @return True if the sound was played successfully, false otherwise.
     */
    private static boolean tryPlayLegacy(Player player, String nameOrKey, float pitch) {
        if (player == null || nameOrKey == null || nameOrKey.trim().isEmpty()) return false;
        String key = normalizeKey(nameOrKey);
        String name = null;
        int minor = getMinorVersion();
        // Picks the name table for the server era. Versions that can't be parsed skip straight to
        // the fallback chain, which tries newest first.
        if (minor > 0 && minor <= 8) {
            name = legacyNames.get(key);
        } else if (minor >= 9 && minor <= 12) {
            name = modernNames.get(key);
        } else if (minor >= 13) {
            name = newestNames.get(key);
        }
        if (name == null) name = newestNames.get(key);
        if (name == null) name = modernNames.get(key);
        if (name == null) name = legacyNames.get(key);
        if (name == null) {
            // An unknown name that already looks like a resource key is used lowercased. Otherwise
            // underscores become dots, so "BLOCK_STONE_BREAK" becomes "block.stone.break".
            if (nameOrKey.indexOf('.') >= 0 || nameOrKey.indexOf(':') >= 0) {
                name = nameOrKey.trim().toLowerCase(Locale.ENGLISH);
            } else {
                name = nameOrKey.trim().toLowerCase(Locale.ENGLISH).replace('_', '.');
            }
        }
        if (name == null || name.trim().isEmpty()) return false;
        try {
            // The string overload reports no error for an unknown name, so true means the call
            // succeeded, not that a sound was heard.
            player.playSound(player.getLocation(), name, 1.0f, pitch);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Plays a fallback sound (ORB_PICKUP) if the original sound cannot be played.
     *
     * @param player The Player to play the fallback sound for.
     * @param pitch  The pitch of the fallback sound.
     */
    private static void playFallback(Player player, float pitch) {
        if (player == null) return;
        try {
            // Uses the string path directly, so the fallback does not depend on the enum or on the
            // cache.
            tryPlayLegacy(player, "ORB_PICKUP", pitch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs an error message when a sound cannot be played.
     *
     * @param soundName The name of the sound that failed to play.
     * @param e         The exception that occurred during the playing attempt.
     */
    private static void logPlayFailure(String soundName, Throwable e) {
        try {
            String message = core.getMessageManager().getMessage(
                    "log-sound-play-failed",
                    "sound",
                    soundName,
                    "error",
                    String.valueOf(e.getMessage())
            );
            plugin.getLogger().warning(message);
        } catch (Throwable ignored) {
            try {
                plugin.getLogger().warning("Failed to play sound: " + soundName);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Normalizes a sound name or key by trimming whitespace and converting it to uppercase.
     *
     * @param nameOrKey The name or key to normalize.
     * @return The normalized name or key.
     */
    private static String normalizeKey(String nameOrKey) {
        return nameOrKey.trim().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Retrieves the minor version of the Minecraft server (e.g., 9 for 1.9.x).
     *
     * @return The minor version number, or -1 if it cannot be determined.
     */
    private static int getMinorVersion() {
        try {
            String version = Bukkit.getBukkitVersion();
            if (version == null || version.isEmpty()) version = Bukkit.getVersion();
            if (version == null) return -1;
            // Matches the first "1." followed by digits, for example "1.16.5-R0.1-SNAPSHOT" gives
            // 16. The pattern is compiled on every call.
            Matcher matcher = Pattern.compile("1\\.(\\d+)").matcher(version);
            if (!matcher.find()) return -1;
            return Integer.parseInt(matcher.group(1));
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
