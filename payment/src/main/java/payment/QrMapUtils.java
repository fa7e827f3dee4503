/*
 * Builds QR codes from a text string and delivers them either as a multiline text block or as a
 * Minecraft map. For maps, createQrMapId encodes the text through encodeMatrix and toQrImage into
 * a 128×128 image. It then turns each pixel into one of two palette bytes and attaches a
 * PixelMapRenderer that paints them. Callers pass the returned id to createQrMapItem to get a
 * holdable map item. Version-dependent server calls go through reflection or fallbacks, and
 * failures yield -1, null, a blank image or a translated message instead of an exception. The
 * plugin, the core and the two cached palette bytes are static state shared by all calls.
 */
package payment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

public final class QrMapUtils {
    private static Yupay plugin;
    private static YuPayCore core;
    /**
     * Becomes true only once a plugin instance is found, so initPlugins retries on every call
     * until then; core may still be null afterwards.
     */
    private static boolean initialized = false;
    /**
     * Palette bytes for dark and light pixels, filled by mapColorIndex on first use; null means
     * not looked up yet.
     */
    private static Byte blackColor;
    private static Byte whiteColor;

    private static void initPlugins() {
        if (initialized) return;
        // Each lookup is guarded separately, so a failure fetching one instance still leaves the
        // other usable.
        try { plugin = Yupay.getInstance(); } catch (Throwable ignored) { plugin = null; }
        try { core = YuPayCore.getInstance(); } catch (Throwable ignored) { core = null; }
        initialized = (plugin != null);
    }

    /**
     * 生成ASCII形式的二维码字符串，使用给定的字符来表示黑暗模块。
     */
    public static String toAsciiQr(String content, int size, String darkChar) {
        // Null or whitespace-only content gets the same translated failure text as an encoding
        // error, not a QR string.
        if (isBlank(content)) {
            return translateMessage("qr-generate-failed-message", "&cQR Code generation failed, please retry.");
        }
        // Requested width in modules is clamped, for example 0 becomes 128, 10 becomes 16 and 5000
        // becomes 1024.
        int w = clampSize(size);
        String d = isBlank(darkChar) ? "\u2588" : darkChar;
        try {
            BitMatrix m = encodeMatrix(content, w);
            int width = m.getWidth();
            int height = m.getHeight();
            // Capacity assumes one character per module plus one newline per row.
            StringBuilder sb = new StringBuilder((width + 1) * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // x walks columns and y walks rows, so the text reads top to bottom like the
                    // code itself.
                    sb.append(m.get(x, y) ? d : ' ');
                }
                sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable e) {
            logWarning("QR Code generation failed: " + describeError(e), "log-qr-generate-failed", "error", describeError(e));
            return translateMessage("qr-generate-failed-message", "&cQR Code generation failed, please retry.");
        }
    }

    /**
     * 生成具有给定尺寸的二维码图片。
     */
    private static BufferedImage toQrImage(String content, int size) {
        int w = clampSize(size);
        // Blank content still yields a white image of the clamped size, so callers never receive
        // null.
        if (isBlank(content)) return blankImage(w);
        try {
            BitMatrix m = encodeMatrix(content, w);
            BufferedImage img = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
            // Set modules are painted BLACK and unset ones WHITE, so the output is a normal
            // dark-on-light code.
            int dark = Color.BLACK.getRGB();
            int light = Color.WHITE.getRGB();
            // Reads the matrix over the clamped w×w area, the same size as the image being filled.
            for (int y = 0; y < w; y++) {
                for (int x = 0; x < w; x++) {
                    img.setRGB(x, y, m.get(x, y) ? dark : light);
                }
            }
            return img;
        } catch (Throwable e) {
            logWarning("QR Code generation failed: " + describeError(e), "log-qr-generate-failed", "error", describeError(e));
            return blankImage(w);
        }
    }

    /**
     * 将内容编码为QR码BitMatrix。由toAsciiQr和toQrImage方法使用。
     */
    private static BitMatrix encodeMatrix(String content, int w) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Level L gives the lowest redundancy and so the most room for data; UTF-8 lets non-ASCII
        // text encode; margin 1 keeps a one-module quiet border.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        return writer.encode(content, BarcodeFormat.QR_CODE, w, w, hints);
    }

    /**
     * 创建一个带有"white"的空白图片
     */
    private static BufferedImage blankImage(int size) {
        // Returned wherever a real QR image cannot be built, so downstream code always has pixels
        // of the requested size.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size, size);
        } finally {
            g.dispose();
        }
        return img;
    }

    /**
     * 获取黑暗或浅色的Minecraft地图调色板索引颜色。
     */
    private static byte mapColorIndex(boolean dark) {
        // Cached bytes short-circuit the palette search after the first call for each shade.
        if (dark && blackColor != null) return blackColor;
        if (!dark && whiteColor != null) return whiteColor;
        byte c;
        try {
            // matchColor picks the nearest palette entry; if that call throws, fixed indices are
            // used instead.
            c = MapPalette.matchColor(dark ? Color.BLACK : Color.WHITE);
        } catch (Throwable ignored) {
            c = dark ? (byte) 0 : (byte) 119;
        }
        if (dark) blackColor = c; else whiteColor = c;
        return c;
    }

    private static MapView createQrMap(World world, String content) {
        if (world == null || isBlank(content)) return null;
        // clampSize(128) leaves 128 unchanged, so the image normally already has the map's 128×128
        // size.
        BufferedImage img = toQrImage(content, clampSize(128));
        // Guarantees exactly 128×128 pixels, the size PixelMapRenderer paints.
        if (img.getWidth() != 128 || img.getHeight() != 128) img = scaleTo128(img);

        MapView map;
        try {
            map = Bukkit.createMap(world);
        } catch (Throwable e) {
            logWarning("Failed to create QR map: " + describeError(e), "log-qr-map-create-failed", "id", "-1");
            return null;
        }
        if (map != null) {
            // Called by name because these setters may not exist on every server API; missing ones
            // are skipped silently.
            invokeBooleanMethod(map, "setTrackingPosition", false);
            invokeBooleanMethod(map, "setUnlimitedTracking", false);
            invokeBooleanMethod(map, "setLocked", true);

            try {
                // The renderer list is copied first so removing entries does not modify the
                // collection being iterated.
                List<MapRenderer> old = new ArrayList<>(map.getRenderers());
                for (MapRenderer r : old) map.removeRenderer(r);
            } catch (Throwable ignored) {
            }
        }

        if (img == null) img = blankImage(128);
        int w = img.getWidth();
        int h = img.getHeight();
        // One byte per pixel in row-major order (index y*w+x), the same order the renderer reads
        // them back.
        byte[] pixels = new byte[w * h];
        byte black = mapColorIndex(true);
        byte white = mapColorIndex(false);
        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // Standard Rec. 709 luma: black gives 0 and becomes dark, white gives 255 and
                // becomes light; grey (128,128,128) gives exactly 128.0, which is not below 128,
                // so it counts as light.
                double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
                boolean dark = lum < 128.0;
                pixels[idx++] = dark ? black : white;
            }
        }

        MapRenderer renderer = new PixelMapRenderer(pixels);
        map.addRenderer(renderer);
        return map;
    }

    private static void invokeBooleanMethod(Object target, String method, boolean value) {
        if (target == null) return;
        try {
            // getMethod only finds public methods, including inherited ones.
            Method m = target.getClass().getMethod(method, boolean.class);
            m.setAccessible(true);
            m.invoke(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static BufferedImage scaleTo128(BufferedImage src) {
        if (src == null) return blankImage(128);
        BufferedImage dst = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        try {
            // Nearest-neighbour scaling keeps module edges hard instead of blending them into
            // grey, which would blur the later dark/light threshold.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g.drawImage(src, 0, 0, 128, 128, null);
        } finally {
            g.dispose();
        }
        return dst;
    }

    /**
     * Returns -1 when no world is loaded, map creation fails or the id cannot be read.
     */
    public static int createQrMapId(String content) {
        World world = firstWorld();
        if (world == null) return -1;
        MapView map = createQrMap(world, content);
        if (map == null) return -1;
        return getMapId(map);
    }

    private static World firstWorld() {
        try {
            List<World> worlds = Bukkit.getWorlds();
            if (worlds == null || worlds.isEmpty()) return null;
            return worlds.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static ItemStack createQrMapItem(int mapId) {
        // The -1 failure value from createQrMapId is rejected here, giving null.
        if (mapId < 0) return null;
        ItemStack item = new ItemStack(mapMaterial(), 1);
        ItemMeta meta = safeItemMeta(item);
        // First path: a setMapId method on the meta; only if that is absent or fails is the
        // durability route tried.
        if (meta != null && setMapIdReflective(meta, mapId)) {
            item.setItemMeta(meta);
            return item;
        }
        if (applyLegacyMapId(item, mapId)) return item;
        logWarning("Failed to create QR map item: " + mapId, "log-qr-map-create-failed", "id", String.valueOf(mapId));
        return null;
    }

    private static Material mapMaterial() {
        Material mat = null;
        try {
            // Looked up by name so the code still runs where the constant does not exist; a null
            // result falls back to MAP.
            mat = Material.matchMaterial("FILLED_MAP");
        } catch (Throwable ignored) {
        }
        if (mat != null) return mat;
        return Material.MAP;
    }

    private static ItemMeta safeItemMeta(ItemStack item) {
        try {
            return item.getItemMeta();
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean setMapIdReflective(ItemMeta meta, int mapId) {
        if (meta == null || mapId < 0) return false;
        try {
            Method m = meta.getClass().getMethod("setMapId", int.class);
            m.setAccessible(true);
            m.invoke(meta, mapId);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean applyLegacyMapId(ItemStack item, int mapId) {
        if (mapId < 0) return false;
        int minor = getServerMinorVersion();
        // Durability holds the map id only for minor versions 1 through 12; an unknown version
        // (-1) or 13 and above return false.
        if (minor <= 0 || minor > 12) return false;
        try {
            item.setDurability((short) mapId);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int getMapId(MapView map) {
        if (map == null) return -1;
        try {
            // Called reflectively and read as any Number, since getId's return type differs
            // between server APIs.
            Method m = map.getClass().getMethod("getId");
            Object value = m.invoke(map);
            if (!(value instanceof Number)) return -1;
            return ((Number) value).intValue();
        } catch (Throwable e) {
            logWarning("Unable to get map ID: " + describeError(e), null);
            return -1;
        }
    }

    private static int clampSize(int size) {
        if (size <= 0) return 128;
        if (size < 16) return 16;
        if (size > 1024) return 1024;
        return size;
    }

    /**
     * 获取服务器Minecraft版本的小版本号。
     * 例如，对于服务器版本1.9.4, 将返回9。
     */
    private static int getServerMinorVersion() {
        String version = null;
        try {
            version = Bukkit.getBukkitVersion();
        } catch (Throwable ignored) {
        }
        if (isBlank(version)) {
            try {
                version = Bukkit.getVersion();
            } catch (Throwable ignored) {
            }
        }
        if (isBlank(version)) return -1;
        // Example: "1.12.2-R0.1-SNAPSHOT" finds "1." at index 0, scans the digits "12" from index
        // 2 and returns 12.
        int idx = version.indexOf("1.");
        if (idx < 0) return -1;
        int i = idx + 2;
        while (i < version.length()) {
            char c = version.charAt(i);
            if (c < '0' || c > '9') break;
            i++;
        }
        // No digit after "1." means the version cannot be read.
        if (i <= idx + 2) return -1;
        try {
            return Integer.parseInt(version.substring(idx + 2, i));
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String describeError(Throwable e) {
        String msg = e.getMessage();
        // Falls back to the exception's simple class name when it carries no message.
        return msg == null ? e.getClass().getSimpleName() : msg;
    }

    private static String translateMessage(String key, String fallback) {
        initPlugins();
        // Without the core, the built-in English fallback text is returned.
        if (core == null) return fallback;
        try {
            String translated = core.getMessageManager().getMessage(key);
            return translated == null ? fallback : translated;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void logWarning(String fallback, String key, Object... args) {
        initPlugins();
        // Nothing is logged until a plugin instance exists.
        if (plugin == null) return;
        String msg = null;
        // args are passed on as alternating placeholder names and values, for example "error" then
        // the message.
        if (core != null && key != null) {
            try {
                msg = core.getMessageManager().getMessage(key, args);
            } catch (Throwable ignored) {
            }
        }
        if (msg == null) msg = fallback;
        if (msg == null) return;
        try {
            plugin.getLogger().warning(msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Paints a fixed byte array onto the map canvas; createQrMap builds one per map.
     */
    static final class PixelMapRenderer extends MapRenderer {
        private final byte[] pixels;
        private boolean rendered = false;

        private PixelMapRenderer(byte[] pixels) {
            // A null array becomes empty, so every pixel then takes the light fallback colour.
            this.pixels = pixels == null ? new byte[0] : pixels;
        }

        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            // After the first full paint, later render calls return at once and the canvas keeps
            // its contents.
            if (rendered) return;
            byte fallback = mapColorIndex(false);
            int idx = 0;
            // Always covers 128×128 = 16384 pixels, reading the array in the same row-major order
            // createQrMap wrote it.
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    // Indexes past the end of a short array are painted light instead of throwing.
                    byte color = idx < pixels.length ? pixels[idx] : fallback;
                    canvas.setPixel(x, y, color);
                    idx++;
                }
            }
            rendered = true;
        }
    }
}
