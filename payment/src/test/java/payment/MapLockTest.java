package payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import host.HostItemMeta;
import host.HostMap;
import host.HostPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.Test;

/**
 * The QR map and the payment lock: LockManager (no ProtocolLib: the map really in hand) and
 * MapLockManager (ProtocolLib: the map shown through packets), their blocked actions, each way a
 * lock ends, and the lock saved across quit and join.
 */
class MapLockTest {

    /**
     * Matched as substrings of player output, so they must stay equal to the plugin's messages.
     */
    static final String GIVEN = "二维码地图已放到你的手上", CANCELLED = "已取消支付，二维码地图已收回",
            WARNING = "你正在进行二维码支付，无法执行此操作";
    /**
     * Lock entries in lock_states.yml are keyed by this UUID string.
     */
    static final String STEVE = HostPlayer.uuid("Steve").toString();

    @Test
    void lockWithoutProtocolLibHoldsThePlayerUntilCancelledOrPaid() throws Exception {
        try (TestServer s = TestServer.start("gateway: true\nprotocollib: false\n", "qrcode:\n  default-output-mode: map\n")) {
            // Enable writes the map default back to link: without ProtocolLib a redeem would get no map.
            assertEquals("link", yaml(s, "config.yml").getString("qrcode.default-output-mode"));
            assertEquals("link", TestServer.call(s.core(), "getDefaultOutputMode"));
            s.console("join Steve op");
            s.console("join Alex");
            s.console("hold Steve diamond");

            String order = pay(s);
            ItemStack held = steve().getInventory().getItem(0);
            assertEquals(Material.FILLED_MAP, held.getType());
            // This is the map id that decode() reads back below.
            int mapId = ((HostItemMeta) held.getItemMeta()).getMapId();
            assertTrue(steve().maps.contains(mapId));
            // The map holds a readable QR code of the gateway URL, which ends with the order id.
            assertEquals("https://qr.alipay.com/" + order, decode(mapId));
            assertEquals(order, yaml(s, "lock_states.yml").getString(STEVE + ".orderId"));

            // Off the block: back on the lock's place; within the block: allowed.
            assertTrue(s.console("move Steve 3 64 0.5").contains("[host] Steve is at 0.5 64.0 0.5"));
            assertTrue(s.console("move Steve 0.9 64 0.2").contains("[host] Steve is at 0.9 64.0 0.2"));
            List<String> slot = s.console("slot Steve 4");
            assertTrue(slot.contains("[event] PlayerItemHeldEvent Steve cancelled"), slot::toString);
            assertTrue(slot.stream().anyMatch(l -> l.contains(WARNING)), slot::toString);
            // The held slot stays 0 because the change was cancelled.
            assertEquals(0, steve().getInventory().getHeldItemSlot());
            // The warning comes at most every 3 s.
            List<String> interact = s.console("interact Steve");
            assertTrue(interact.contains("[event] PlayerInteractEvent Steve cancelled"), interact::toString);
            assertFalse(interact.stream().anyMatch(l -> l.contains(WARNING)), interact::toString);
            for (String[] blocked : new String[][]{{"damage Steve", "EntityDamageEvent"}, {"hit Steve Alex", "EntityDamageByEntityEvent"},
                    {"hunger Steve", "FoodLevelChangeEvent"}, {"pickup Steve", "PlayerPickupItemEvent"},
                    {"bed Steve", "PlayerBedEnterEvent"}, {"fish Steve", "PlayerFishEvent"}}) {
                assertTrue(s.console(blocked[0]).contains("[event] " + blocked[1] + " Steve cancelled"), blocked[0]);
            }
            // The same event for Alex, who holds no lock, passes, so only the locked player is
            // affected.
            assertTrue(s.console("damage Alex").contains("[event] EntityDamageEvent Alex passed"));
            List<String> command = s.console("as Steve spawn");
            assertTrue(command.stream().anyMatch(l -> l.contains(WARNING)), command::toString);
            // A "[dispatch]" line would mean the command ran; none means the lock filter blocked
            // it.
            assertFalse(command.stream().anyMatch(l -> l.startsWith("[dispatch]")), command::toString);

            // /yp cancel passes the command filter and ends the lock: the diamond is back, the map gone.
            assertTrue(s.console("as Steve yp cancel").stream().anyMatch(l -> l.contains(CANCELLED)));
            assertUnlocked(s);
            // Once unlocked, movement off the block is no longer pulled back.
            assertTrue(s.console("move Steve 3 64 0.5").contains("[host] Steve is at 3.0 64.0 0.5"));

            // An inventory click, drag or open, using an entity, or dropping (refused first) ends it too.
            for (String line : new String[]{"click Steve", "drag Steve", "open Steve", "interact-entity Steve", "drop Steve"}) {
                // Each action needs a fresh lock, because the previous one has ended.
                pay(s);
                List<String> out = s.console(line);
                assertTrue(out.stream().anyMatch(l -> l.startsWith("[event]") && l.endsWith("Steve cancelled")), out::toString);
                // No "[drop]" line, so the refused drop never put the map on the ground.
                assertFalse(out.stream().anyMatch(l -> l.startsWith("[drop]")), out::toString);
                s.await(CANCELLED);
                assertUnlocked(s);
            }

            // Payment ends it without the cancel notice.
            String paid = pay(s);
            s.gateway().markPaid(paid);
            s.await("支付成功");
            // The unlock after payment arrives asynchronously, so it is polled for.
            eventually(() -> diamondHeld());
            assertUnlocked(s);
            assertFalse(s.printed(CANCELLED));
        }
    }

    @Test
    void savedLockComesBackOnRejoinAndAnOfflineUnlockFinishesAtJoin() throws Exception {
        try (TestServer s = TestServer.start("gateway: true\nprotocollib: false\n", "")) {
            s.console("join Steve");
            s.console("hold Steve diamond");
            String order = pay(s);
            s.console("quit Steve");
            // The lock is written to lock_states.yml and survives the quit.
            assertEquals(order, yaml(s, "lock_states.yml").getString(STEVE + ".orderId"));
            s.console("join Steve");
            // The lock is restored after the join command returns, so it is polled for.
            eventually(() -> locked(s));
            assertTrue(s.console("move Steve 3 64 0.5").contains("[host] Steve is at 0.5 64.0 0.5"));
            assertTrue(s.console("slot Steve 2").contains("[event] PlayerItemHeldEvent Steve cancelled"));

            // Paid while offline: the unlock waits in the file and finishes when the player joins.
            s.console("quit Steve");
            s.gateway().markPaid(order);
            // The payment lands while Steve is offline, so the unlock is written to the file as
            // pending.
            eventually(() -> yaml(s, "lock_states.yml").getBoolean(STEVE + ".pendingUnlock"));
            s.console("join Steve");
            eventually(() -> diamondHeld());
            assertUnlocked(s);
            assertTrue(s.console("move Steve 3 64 0.5").contains("[host] Steve is at 3.0 64.0 0.5"));
        }
    }

    @Test
    void virtualLockWithProtocolLibShowsTheMapThroughPackets() throws Exception {
        try (TestServer s = TestServer.start("gateway: true\n", "qrcode:\n  default-output-mode: map\n")) {
            assertEquals("map", yaml(s, "config.yml").getString("qrcode.default-output-mode"));
            s.console("join Steve op");
            s.console("join Alex");
            s.console("hold Steve diamond");
            // Cleared so that first() finds only the packets sent for this lock.
            steve().packets.clear();

            String order = pay(s);
            // The real slot keeps the diamond; the client is sent the slot, then the map in it.
            assertEquals(Material.DIAMOND, steve().getInventory().getItem(0).getType());
            assertEquals(0, (int) first(PacketType.Play.Server.HELD_ITEM_SLOT).getIntegers().read(0));
            ItemStack map = shown();
            assertEquals(Material.FILLED_MAP, map.getType());
            int mapId = ((HostItemMeta) map.getItemMeta()).getMapId();
            assertEquals("https://qr.alipay.com/" + order, decode(mapId));
            // The server's own SET_SLOT and WINDOW_ITEMS for that slot are rewritten to the map.
            s.console("hold Steve diamond");
            // The server's own update puts the diamond back, but what reaches the client is the
            // map.
            assertEquals(map, last(PacketType.Play.Server.SET_SLOT).getItemModifier().read(0));
            steve().updateInventory();
            // In the player window, index 36 is hotbar slot 0, where the diamond and the map sit.
            assertEquals(map, last(PacketType.Play.Server.WINDOW_ITEMS).getItemListModifier().read(0).get(36));

            // Incoming packets: a slot change is dropped and the slot sent again; a use is dropped with a warning.
            steve().packets.clear();
            assertTrue(s.console("slot Steve 3").contains("[packet] Play.Client.HELD_ITEM_SLOT Steve cancelled"));
            assertEquals(0, steve().getInventory().getHeldItemSlot());
            // The dropped slot change is answered by sending slot 0 to the client again.
            assertEquals(0, (int) first(PacketType.Play.Server.HELD_ITEM_SLOT).getIntegers().read(0));
            List<String> use = s.console("interact Steve");
            assertTrue(use.contains("[packet] Play.Client.USE_ITEM Steve cancelled"), use::toString);
            assertTrue(use.stream().anyMatch(l -> l.contains(WARNING)), use::toString);
            assertTrue(s.console("move Steve 3 64 0.5").contains("[host] Steve is at 0.5 64.0 0.5"));
            for (String[] blocked : new String[][]{{"damage Steve", "EntityDamageEvent"}, {"hit Steve Alex", "EntityDamageByEntityEvent"},
                    {"hunger Steve", "FoodLevelChangeEvent"},
                    {"pickup Steve", "PlayerPickupItemEvent"}, {"bed Steve", "PlayerBedEnterEvent"}, {"fish Steve", "PlayerFishEvent"}}) {
                assertTrue(s.console(blocked[0]).contains("[event] " + blocked[1] + " Steve cancelled"), blocked[0]);
            }
            assertFalse(s.console("as Steve spawn").stream().anyMatch(l -> l.startsWith("[dispatch]")));

            // Each ending: the client is shown the diamond again.
            assertTrue(s.console("as Steve yp cancel").stream().anyMatch(l -> l.contains(CANCELLED)));
            assertEquals(Material.DIAMOND, shown().getType());
            // Cancelling removes the player's entry from lock_states.yml.
            assertNull(yaml(s, "lock_states.yml").get(STEVE));
            for (String line : new String[]{"click Steve", "open Steve", "drop Steve", "interact-entity Steve"}) {
                pay(s);
                s.console(line);
                s.await(CANCELLED);
                assertEquals(Material.DIAMOND, shown().getType(), line);
                assertFalse(locked(s), line);
            }
            String paid = pay(s);
            s.gateway().markPaid(paid);
            s.await("支付成功");
            eventually(() -> !locked(s));
            assertEquals(Material.DIAMOND, shown().getType());
            assertFalse(s.printed(CANCELLED));

            // Saved across quit and join: the packets come again; paid while offline, the lock is simply dropped.
            String kept = pay(s);
            steve().packets.clear();
            s.console("quit Steve");
            s.console("join Steve op");
            eventually(() -> locked(s));
            assertEquals(Material.FILLED_MAP, shown().getType());
            s.console("quit Steve");
            s.gateway().markPaid(kept);
            // With ProtocolLib, a payment made while offline drops the saved entry outright; no
            // pendingUnlock waits for the join.
            eventually(() -> yaml(s, "lock_states.yml").get(STEVE) == null);
            s.console("join Steve op");
            assertFalse(locked(s));

            // A paid redeem code gives the map of its order (the default output mode) and locks until paid.
            s.console("yp code create --code MAPCODE --amount 5");
            s.host.clearOutput();
            s.console("as Steve yp code redeem-confirm MAPCODE");
            s.await(GIVEN);
            String redeem = s.lastOrder();
            // Orders created by redeeming a code carry the REDEEM_ prefix.
            assertTrue(redeem.startsWith("REDEEM_"), redeem);
            int redeemMap = ((HostItemMeta) shown().getItemMeta()).getMapId();
            // Each order gets its own map id.
            assertNotEquals(mapId, redeemMap);
            // The QR text is the gateway URL ending in the order id, hence endsWith.
            assertTrue(decode(redeemMap).endsWith(redeem));
            assertTrue(locked(s));
            s.gateway().markPaid(redeem);
            s.await("卡密 MAPCODE 兑换成功");
            eventually(() -> !locked(s));
            assertEquals(Material.DIAMOND, shown().getType());
        }
    }

    // ---- helpers ----

    static HostPlayer steve() {
        return (HostPlayer) Bukkit.getPlayerExact("Steve");
    }

    /** Steve pays 10 in map mode; returns the order once the map is in hand. */
    static String pay(TestServer s) {
        // Cleared so that await and lastOrder see only this payment's output.
        s.host.clearOutput();
        s.console("as Steve yp pay 10 alipay map");
        s.await(GIVEN);
        return s.lastOrder();
    }

    static boolean locked(TestServer s) {
        // Reached by reflection, whichever lock manager the core chose.
        return (Boolean) TestServer.call(TestServer.call(s.core(), "getLockManager"), "isLocked", steve());
    }

    static boolean diamondHeld() {
        ItemStack item = steve().getInventory().getItem(0);
        // An empty slot gives null, which counts as not holding the diamond.
        return item != null && item.getType() == Material.DIAMOND;
    }

    static void assertUnlocked(TestServer s) throws Exception {
        assertTrue(diamondHeld());
        // No filled map may be left anywhere in the inventory, not only in the held slot.
        assertTrue(Arrays.stream(steve().getInventory().getContents()).noneMatch(i -> i != null && i.getType() == Material.FILLED_MAP));
        assertFalse(locked(s));
        assertNull(yaml(s, "lock_states.yml").get(STEVE));
    }

    static YamlConfiguration yaml(TestServer s, String file) {
        return YamlConfiguration.loadConfiguration(s.data.resolve(file).toFile());
    }

    /** Waits for the condition, then for the main thread to finish the task in hand. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 s, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
        ((host.Host) Bukkit.getServer()).runSync(() -> { });
    }

    static PacketContainer first(PacketType type) {
        return steve().packets.stream().filter(p -> p.getType() == type).findFirst().orElseThrow();
    }

    static PacketContainer last(PacketType type) {
        List<PacketContainer> packets = steve().packets;
        // Searched newest first, so the latest packet of the type is returned.
        for (int i = packets.size() - 1; i >= 0; i--) if (packets.get(i).getType() == type) return packets.get(i);
        throw new AssertionError("no " + type);
    }

    /** What the client last got for hotbar slot 0 (window slot 36), from SET_SLOT or WINDOW_ITEMS. */
    static ItemStack shown() {
        List<PacketContainer> packets = steve().packets;
        for (int i = packets.size() - 1; i >= 0; i--) {
            PacketContainer p = packets.get(i);
            if (p.getType() == PacketType.Play.Server.WINDOW_ITEMS) return p.getItemListModifier().read(0).get(36);
            // SET_SLOT's third integer is the window slot. The newest packet of either kind wins,
            // because a full WINDOW_ITEMS replaces earlier single-slot updates.
            if (p.getType() == PacketType.Play.Server.SET_SLOT && p.getIntegers().read(2) == 36) return p.getItemModifier().read(0);
        }
        throw new AssertionError("nothing shown in slot 0");
    }

    /** The map's pixels (white and black palette entries only) read back as a QR code. */
    static String decode(int mapId) throws Exception {
        HostMap map = (HostMap) Bukkit.getMap(mapId);
        byte black = MapPalette.matchColor(Color.BLACK), white = MapPalette.matchColor(Color.WHITE);
        int[] rgb = new int[128 * 128];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                byte pixel = map.getPixel(x, y);
                // Any other palette shade fails the test, so the QR renderer may draw only pure
                // black and white.
                assertTrue(pixel == black || pixel == white, "pixel " + x + "," + y + " = " + pixel);
                rgb[y * 128 + x] = pixel == black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // PURE_BARCODE tells ZXing the image holds only the code, upright, so it skips locating
        // it; the map must be drawn that way.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(128, 128, rgb))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
