/*
 * Keeps a paying player frozen in place with a payment map in one hotbar slot until the order is
 * unlocked or cancelled. lock records a LockState both in the in-memory lockedPlayers map and in
 * lock_states.yml. On legacy servers it puts the map into the real held slot; otherwise it only
 * shows the map to the client through ProtocolLib packets. While a player's UUID is in the map,
 * Bukkit event handlers and an incoming packet filter cancel their actions, and an outgoing filter
 * keeps painting the map into the held slot for virtual locks. unlock and unlockOrder undo this,
 * while the constructor and join replay saved entries.
 */
package payment;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * 地图支付锁定管理器（TransferHook 实现）
 *
 * - 1.12 及以下版本使用真实锁定（直接替换手持槽位物品），更高版本使用虚拟锁定（ProtocolLib 发包覆盖）
 * - 锁定期间通过事件取消与 ProtocolLib 入站包过滤限制玩家操作
 * - 锁定状态持久化到 lock_states.yml，玩家重新上线时恢复
 */
public final class MapLockManager implements TransferHook, Listener {

    /**
     * Chosen once per lock by isLegacyVersion and saved by name in the state file, so loadState
     * and unlock know whether the real inventory was changed and must be restored.
     */
    enum LockMode {
        /** 虚拟锁定：通过发包让客户端在锁定槽位显示地图，不修改真实物品栏 */
        VIRTUAL,
        /** 真实锁定：1.12 及以下版本直接把地图放入锁定槽位 */
        REAL
    }

    private final Yupay plugin;
    private final YuPayCore core;
    private final ProtocolManager protocolManager;
    
    private final MessageManager messageManager;

    /**
     * Holds locks of online players only; the YAML file also keeps entries for offline players.
     * Presence here is what every listener and isLocked test. It is a ConcurrentHashMap because
     * the ProtocolLib listeners read it from whatever thread delivers the packet. It is
     * package-visible, not private.
     */
    final Map<UUID, LockState> lockedPlayers = new ConcurrentHashMap<>();
    /**
     * Trimmed, lower-cased command prefixes that onPlayerCommandPreprocess lets through while a
     * player is locked.
     */
    private final Set<String> allowedCommands = new HashSet<>();
    /**
     * One top-level section per player UUID. Every saveState and removeState call rewrites the
     * whole file synchronously.
     */
    private final File stateFile;
    private final YamlConfiguration stateConfig;

    /**
     * Kept so shutdown can remove exactly these two packet listeners.
     */
    private PacketAdapter incomingListener;
    private PacketAdapter outgoingListener;
    /**
     * Guards registerListeners against registering the handlers and packet listeners twice;
     * shutdown resets it.
     */
    private boolean eventsRegistered = false;

    public MapLockManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messageManager = core.getMessageManager();
        this.protocolManager = ProtocolLibrary.getProtocolManager();

        // A missing or empty config list falls back to the two cancel commands, so a locked player
        // always has a way out.
        List<String> allowed = plugin.getConfig().getStringList("commands.allowed-while-locked");
        if (allowed == null || allowed.isEmpty()) {
            allowed = new ArrayList<>();
            allowed.add("/yupay cancel");
            allowed.add("/yp cancel");
        }
        // Blank entries are dropped and the rest normalised, so the later prefix test against a
        // lower-cased message is case-insensitive.
        for (String s : allowed) {
            if (s != null && !s.trim().isEmpty()) {
                allowedCommands.add(s.trim().toLowerCase());
            }
        }

        this.stateFile = new File(plugin.getDataFolder(), "lock_states.yml");
        this.stateConfig = YamlConfiguration.loadConfiguration(stateFile);

        // Listeners are registered before any state is restored, so the restored locks are
        // enforced from the first tick.
        registerListeners();

        // Players already online when this manager is built never fire a join event for it, so
        // their saved states are replayed here just as onPlayerJoin would replay them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            LockState state = loadState(p.getUniqueId());
            if (state == null) continue;
            // A pending unlock was recorded while the player was offline. The state is put into
            // the map first because unlock removes it from there.
            if (state.pendingUnlock) {
                lockedPlayers.put(p.getUniqueId(), state);
                unlock(p, state.pendingRemoveMap);   // 执行解锁
            } else {
                restoreLock(p, state);
            }
        }
    }

    // ==================== TransferHook 实现 ====================

    @Override
    public boolean lock(Player player, String orderId, ItemStack mapItem,
                        int mapId) {
        // Rejects offline players, blank order ids, empty items and negative map ids before any
        // state is touched; each rejection returns false with nothing saved.
        if (player == null || !player.isOnline()) return false;
        if (orderId == null || orderId.trim().isEmpty()) return false;
        if (mapItem == null || isEmptyItem(mapItem)) return false;
        if (mapId < 0) return false;

        UUID uuid = player.getUniqueId();
        // The file is checked as well as the map, so a player with any saved entry (including one
        // waiting for a pending unlock after rejoining) cannot start a second lock.
        if (lockedPlayers.containsKey(uuid) || loadState(uuid) != null) {
            messageManager.sendMessage(player, "map-already-locked",
                "command", "/yupay cancel");
            return false;
        }

        PlayerInventory inv = player.getInventory();
        // The lock is pinned to whatever hotbar slot (0 to 8) is held right now.
        final int slot = inv.getHeldItemSlot();
        final LockMode mode = isLegacyVersion() ? LockMode.REAL : LockMode.VIRTUAL;

        // withMapId returns a stamped clone, so the caller's mapItem is never modified.
        ItemStack mapCopy = withMapId(mapItem, mapId);
        if (mapCopy == null || isEmptyItem(mapCopy)) return false;
        // Only REAL mode replaces a real item and needs the original back; an empty slot is stored
        // as null.
        ItemStack original = (mode == LockMode.REAL) ? cloneOrNull(inv.getItem(slot)) : null;

        // The cloned location becomes the freeze point for onPlayerMove and the teleport target in
        // unlock. pendingUnlock starts false and pendingRemoveMap true.
        LockState state = new LockState(orderId, mapId, slot, mapCopy, original,
                player.getLocation().clone(), mode, false, true);
        // The state is on disk and in the map before any packet goes out. Otherwise, the
        // updateInventory below would resend the real slot before the outgoing listener knew to
        // overlay the map on it.
        saveState(uuid, state);
        lockedPlayers.put(uuid, state);

        if (mode == LockMode.REAL) {
            inv.setHeldItemSlot(slot);
            inv.setItem(slot, mapCopy.clone());
            updateInventory(player);
            // The client also needs the map's pixel data, which is sent now and again after 5 and
            // 20 ticks.
            scheduleMapResend(player, mapId);
        } else {
            // In VIRTUAL mode the real slot is untouched; the held-slot and set-slot packets make
            // only the client show the map. Later inventory resends are rewritten by the outgoing
            // listener.
            inv.setHeldItemSlot(slot);
            sendHeldItemSlot(player, slot);
            sendSlotItem(player, slot, mapCopy.clone());
            updateInventory(player);
            scheduleMapResend(player, mapId);
        }

        messageManager.sendMessage(player, "map-locked-hint",
            "command", "/yupay cancel");
        return true;
    }

    @Override
    public boolean unlock(Player player, boolean removeMap) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        // Removing the entry first switches off every listener and the outgoing overlay for this
        // player, so the restores below reach the client unaltered.
        LockState state = lockedPlayers.remove(uuid);
        if (state == null) {
            // Falls back to the file, which lets unlock work on states that exist only on disk,
            // such as a pending unlock.
            state = loadState(uuid);
        }
        if (state == null) return false;

        if (state.mode == LockMode.REAL) {
            PlayerInventory inv = player.getInventory();
            ItemStack cur = inv.getItem(state.slot);
            // Passing fallbackMap true means any item of the saved map's type also counts as the
            // lock's map when its id cannot be read.
            boolean matched = matchesMapItem(cur, state.mapId, state.mapItem, true);
            if (removeMap) {
                // The slot still holds the map or is empty, so the original item (or null, if the
                // slot was empty at lock time) goes straight back into it.
                if (matched || isEmptyItem(cur)) {
                    inv.setItem(state.slot, cloneOrNull(state.originalItem));
                } else {
                    // 玩家手动替换了槽位 → 尝试归还原始物品
                    if (state.originalItem != null && !isEmptyItem(state.originalItem)) giveItem(player, state.originalItem.clone());
                    removeMapItems(player, state.mapId);
                }
            } else {
                // With removeMap false the map stays in the slot, so the displaced original is
                // added to the inventory, or dropped at the player's feet if there is no room.
                if (state.originalItem != null && !isEmptyItem(state.originalItem)) giveItem(player, state.originalItem.clone());
            }
        } else {
            // A virtual lock changed no real item, so only real copies of the map elsewhere in the
            // inventory need removing.
            if (removeMap) {
                removeMapItems(player, state.mapId);
            }
        }

        // 清理状态
        removeState(uuid);

        // 清理地图（多次 tick 保证）
        if (removeMap) {
            final int mapId = state.mapId;
            if (player != null && mapId >= 0) {
                removeMapItems(player, mapId);
                // The later passes re-check isOnline because the player may leave between this
                // call and the next tick or the 2-tick delay.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) removeMapItems(player, mapId);
                });
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) removeMapItems(player, mapId);
                }, 2L);
            }
        }

        // 通用清理
        updateInventory(player);
        try { player.removePotionEffect(PotionEffectType.BLINDNESS); } catch (Throwable ignored) {}
        // The player is sent back to the freeze point; this is skipped when that world is no
        // longer loaded.
        if (state.location != null && state.location.getWorld() != null) {
            try { player.teleport(state.location); } catch (Throwable ignored) {}
        }
        return true;
    }

    @Override
    public void unlockOrder(String orderId, boolean removeMap) {
        if (orderId == null || orderId.trim().isEmpty()) return;
        // 禁止在异步线程修改 lockedPlayers
        if (!Bukkit.isPrimaryThread()) {
            // Called off the main thread, it re-runs itself as a main-thread task and returns at
            // once; the caller sees no result either way.
            Bukkit.getScheduler().runTask(plugin, () -> unlockOrder(orderId, removeMap));
            return;
        }

        // 收集需要处理的玩家（含离线）
        Set<UUID> targets = new HashSet<>();
        for (Map.Entry<UUID, LockState> e : lockedPlayers.entrySet()) {
            LockState s = e.getValue();
            if (s != null && orderId.equals(s.orderId)) targets.add(e.getKey());
        }
        for (String key : new ArrayList<>(stateConfig.getKeys(false))) {
            if (orderId.equals(stateConfig.getString(key + ".orderId"))) {
                // Keys that are not valid UUIDs are skipped silently.
                try { targets.add(UUID.fromString(key)); } catch (Throwable ignored) {}
            }
        }
        // 处理每个目标玩家
        for (UUID uuid : targets) {
            Player player = Bukkit.getPlayer(uuid);
            LockState state = lockedPlayers.get(uuid);
            if (state == null) state = loadState(uuid);
            if (state == null) continue;

            if (player != null && player.isOnline()) {
                // 在线：复用现有解锁逻辑
                lockedPlayers.put(uuid, state);
                unlock(player, removeMap);
            } else {
                // 离线：REAL 模式标记待解锁，VIRTUAL 模式直接移除
                if (state.mode == LockMode.REAL) {
                    markPendingUnlock(uuid, state, removeMap);
                } else {
                    lockedPlayers.remove(uuid);
                    removeState(uuid);
                }
            }
        }
    }

    @Override
    public boolean isLocked(Player player) {
        if (player == null) return false;
        // Only the in-memory map is consulted, so an offline player with a saved entry reports
        // false.
        return lockedPlayers.containsKey(player.getUniqueId());
    }

    @Override
    public void shutdown() {
        // The keys are copied first because the map is cleared at the end, after the loop still
        // needs the states.
        Set<UUID> toClear = new HashSet<>(lockedPlayers.keySet());

        // 卸载包监听器，停止全局拦截
        if (incomingListener != null) {
            // Removing the outgoing listener before updateInventory below lets the real slot
            // contents reach the client again.
            try { protocolManager.removePacketListener(incomingListener); } catch (Throwable ignored) {}
            incomingListener = null;
        }
        if (outgoingListener != null) {
            try { protocolManager.removePacketListener(outgoingListener); } catch (Throwable ignored) {}
            outgoingListener = null;
        }

        // 卸载所有已注册的 Bukkit 事件监听器（包括反射注册的事件）
        HandlerList.unregisterAll(this);
        eventsRegistered = false;

        // 对当前仍在线的虚拟锁定玩家执行清理（刷新物品栏、取消状态效果）
        for (UUID uuid : toClear) {
            Player pl = Bukkit.getPlayer(uuid);
            LockState st = lockedPlayers.get(uuid);
            if (pl != null && pl.isOnline() && st != null && st.mode == LockMode.VIRTUAL) {
                updateInventory(pl);
                try { pl.removePotionEffect(PotionEffectType.BLINDNESS); } catch (Throwable ignored) {}
            }
        }
        lockedPlayers.clear();
    }

    // ==================== 生命周期 ====================

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        final UUID uuid = player.getUniqueId();
        // A player without a saved entry costs nothing; no task is scheduled.
        LockState state = loadState(uuid);
        if (state == null) return;

        // Waits 5 ticks after the join and re-reads the file, because an unlockOrder in that
        // window may have removed the entry or marked it pending.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            LockState st = loadState(uuid);
            if (st == null) return;
            if (st.pendingUnlock) {
                lockedPlayers.put(uuid, st);
                unlock(player, st.pendingRemoveMap);
            } else {
                restoreLock(player, st);
            }
        }, 5L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the memory entry goes; the file entry stays so onPlayerJoin can restore the lock or
        // finish a pending unlock.
        lockedPlayers.remove(event.getPlayer().getUniqueId());
    }

    // ==================== 锁定恢复 ====================

    private void restoreLock(Player player, LockState state) {
        // Re-applies a saved state without saving it again, since the file already holds it.
        if (player == null || !player.isOnline() || state == null) return;
        lockedPlayers.put(player.getUniqueId(), state);
        if (state.mode == LockMode.REAL) {
            PlayerInventory inv = player.getInventory();
            inv.setHeldItemSlot(state.slot);
            // Overwrites whatever is now in the slot with a freshly stamped map. The original item
            // remains in state.originalItem for unlock.
            inv.setItem(state.slot, withMapId(state.mapItem, state.mapId));
            updateInventory(player);
            scheduleMapResend(player, state.mapId);
        } else {
            player.getInventory().setHeldItemSlot(state.slot);
            sendHeldItemSlot(player, state.slot);
            sendSlotItem(player, state.slot, state.mapItem.clone());
            updateInventory(player);
            scheduleMapResend(player, state.mapId);
        }
    }

    // ==================== 地图物品清理 ====================

    static void removeMapItems(Player player, int mapId) {
        // Clears every inventory index whose item carries this map id. fallbackMap is false, so
        // other maps of the same type are left alone. The client is only updated when something
        // was actually removed.
        if (player == null || mapId < 0) return;
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        boolean changed = false;
        for (int i = 0; i < contents.length; i++) {
            if (matchesMapItem(contents[i], mapId, null, false)) {
                inv.setItem(i, null);
                changed = true;
            }
        }
        if (changed) updateInventory(player);
    }

    private static void giveItem(Player player, ItemStack item) {
        // Items that do not fit are dropped naturally at the player's location. If adding fails
        // outright, the whole item is dropped instead, so it is not lost.
        if (player == null || item == null || isEmptyItem(item)) return;
        try {
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (leftover != null && !leftover.isEmpty()) {
                for (ItemStack rem : leftover.values()) {
                    if (rem != null && !isEmptyItem(rem)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), rem);
                    }
                }
            }
        } catch (Throwable t) {
            try { player.getWorld().dropItemNaturally(player.getLocation(), item); } catch (Throwable ignored) {}
        }
    }

    // ==================== packet ====================

    private static void addPacketType(List<PacketType> types, PacketTypeSupplier supplier) {
        // The supplier delays reading the PacketType constant, so a constant the running
        // ProtocolLib lacks fails only inside this call and is skipped. Types that compare equal
        // are added once.
        try {
            PacketType pt = supplier.getPacketType();
            if (pt != null && !types.contains(pt)) types.add(pt);
        } catch (Throwable ignored) {}
    }

    private static boolean samePacketType(PacketType current, PacketType expected) {
        return current != null && expected != null && current.equals(expected);
    }

    /**
     * First tries the client-command enum and matches any action whose name contains
     * OPEN_INVENTORY. For packet layouts that carry the action as an integer, a value of 1 is
     * treated as the same request; any read failure means false.
     */
    private static boolean isOpenInventoryPacket(PacketContainer packet) {
        try {
            Object action = packet.getClientCommands().read(0);
            if (action != null && action.toString().contains("OPEN_INVENTORY")) return true;
        } catch (Throwable ignored) {}
        try {
            Integer action = packet.getIntegers().read(0);
            return action != null && action == 1;
        } catch (Throwable ignored) {}
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        LockState state = lockedPlayers.get(player.getUniqueId());
        if (state == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || state.location == null || state.location.getWorld() == null) return;

        // Only a change of world or coordinates counts as movement. Pure head rotation passes
        // through, and worlds are compared by reference.
        boolean blocked = from.getWorld() != to.getWorld()
            || Double.compare(from.getX(), to.getX()) != 0
            || Double.compare(from.getY(), to.getY()) != 0
            || Double.compare(from.getZ(), to.getZ()) != 0;
        if (!blocked) return;

        // The target is the saved freeze point with the new yaw and pitch. For example, walking
        // from x 10 to 10.2 with the lock at x 10 sends the player back to 10 but keeps the new
        // view direction.
        Location cancel = state.location.clone();
        cancel.setYaw(to.getYaw());
        cancel.setPitch(to.getPitch());
        event.setTo(cancel);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        // Cancelling only stops the server-side change. refreshSlot also re-sends the held slot so
        // the client's hotbar snaps back to the map.
        event.setCancelled(true);
        refreshSlot(player);
        sendLockWarning(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        // Clicking in any inventory cancels the whole lock and payment, with the map removed,
        // rather than only warning the player.
        cancelLockWithNotice(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        cancelLockWithNotice(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        // Closing explicitly is a second guard in case the client already shows the window.
        try { player.closeInventory(); } catch (Throwable ignored) {}
        cancelLockWithNotice(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        // The unlock runs in a main-thread task one tick later, after this cancelled drop has been
        // handled.
        scheduleCancel(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        // Plain interaction with air or blocks only warns, through the throttled sendLockWarning;
        // interacting with an entity cancels the lock instead.
        event.setCancelled(true);
        sendLockWarning(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        cancelLockWithNotice(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        // The whole message, slash included, is lower-cased and prefix-matched. For example, "/YP
        // Cancel 42" becomes "/yp cancel 42" and passes with the default list.
        String message = event.getMessage() == null ? "" : event.getMessage().toLowerCase();
        for (String allowed : allowedCommands) {
            if (message.startsWith(allowed)) return;
        }
        event.setCancelled(true);
        messageManager.sendMessage(player, "map-locked-warning",
            "command", "/yupay cancel");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerFish(PlayerFishEvent event) {
        if (lockedPlayers.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // A locked player takes no damage, deals none to others through the handler below, and
        // does not get hungry.
        if (lockedPlayers.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;
        if (lockedPlayers.containsKey(event.getDamager().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (lockedPlayers.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ==================== 取消辅助 ====================

    private void scheduleCancel(Player player) {
        if (player == null) return;
        // The lock is checked again inside the task because it may already have been undone before
        // the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            if (lockedPlayers.containsKey(player.getUniqueId())) {
                cancelLockWithNotice(player);
            }
        });
    }

    private void cancelLockWithNotice(Player player) {
        // The notice and sound only follow when unlock found a state, so several triggers in the
        // same tick notify the player just once.
        if (unlock(player, true)) {
            messageManager.sendMessage(player, "map-cancelled");
            SoundUtils.playSound(player, "NOTE_BASS", 0.5f);
        }
    }

    void sendLockWarning(Player player) {
        if (player == null) return;
        // Throttles warnings to one per 3000 ms, using a metadata value that belongs to this
        // plugin. With no value stored, last is 0 and the warning goes out. For example, warnings
        // at 0 ms and 2500 ms send once; the next one at 3000 ms sends again.
        long now = System.currentTimeMillis();
        long last = 0L;
        try {
            if (player.hasMetadata("yupay_last_warn")) {
                for (MetadataValue val : player.getMetadata("yupay_last_warn")) {
                    if (val.getOwningPlugin() == plugin && val.value() instanceof Number) {
                        last = ((Number) val.value()).longValue();
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (now - last < 3000L) return;
        try { player.setMetadata("yupay_last_warn", new FixedMetadataValue(plugin, now)); } catch (Throwable ignored) {}
        messageManager.sendMessage(player, "map-locked-warning",
            "command", "/yupay cancel");
    }

    final void refreshSlot(final Player player) {
        if (player == null || !player.isOnline()) return;
        final LockState state = lockedPlayers.get(player.getUniqueId());
        if (state == null) return;

        // The server-side slot and the held-slot packet are both set, so the server and the client
        // agree on the pinned slot.
        try { player.getInventory().setHeldItemSlot(state.slot); } catch (Throwable ignored) {}
        sendHeldItemSlot(player, state.slot);
        if (state.mode == LockMode.REAL) {
            PlayerInventory inv = player.getInventory();
            // In REAL mode the map is written back into the real slot every time, undoing anything
            // the player managed to put there.
            inv.setItem(state.slot, withMapId(state.mapItem, state.mapId));
            updateInventory(player);
        } else {
            sendSlotItem(player, state.slot, state.mapItem.clone());
        }
    }

    private void sendHeldItemSlot(Player player, int slot) {
        try {
            PacketContainer packet =
                protocolManager.createPacket(PacketType.Play.Server.HELD_ITEM_SLOT);
            packet.getIntegers().write(0, slot);
            protocolManager.sendServerPacket(player, packet);
        } catch (Throwable t) {
            // If the packet cannot be built or sent, at least the server-side held slot is set.
            try { player.getInventory().setHeldItemSlot(slot); } catch (Throwable ignored) {}
        }
    }

    private void sendSlotItem(Player player, int slot, ItemStack item) {
        if (player == null || item == null) return;
        try {
            PacketContainer packet =
                protocolManager.createPacket(PacketType.Play.Server.SET_SLOT);
            // Window id 0 is the player's own inventory. For example, hotbar slot 3 becomes window
            // slot 39. When the packet has three integer fields the slot is the third one,
            // otherwise the second.
            int invSlot = toInventorySlot(slot);
            if (packet.getIntegers().size() >= 3) {
                packet.getIntegers().write(0, 0);
                packet.getIntegers().write(2, invSlot);
            } else {
                packet.getIntegers().write(0, 0);
                packet.getIntegers().write(1, invSlot);
            }
            packet.getItemModifier().write(0, item.clone());
            protocolManager.sendServerPacket(player, packet);
        } catch (Throwable t) {
            // A failed packet falls back to a full inventory resend, which the outgoing listener
            // overlays.
            updateInventory(player);
        }
    }

    private static int readSlotIndex(PacketContainer packet) {
        try {
            // Reads the slot from the same field position that sendSlotItem writes it to.
            if (packet.getIntegers().size() >= 3) return packet.getIntegers().read(2);
            return packet.getIntegers().read(1);
        } catch (Throwable ignored) {
            return -999;
        }
    }

    private static int toInventorySlot(int hotbarSlot) {
        // Hotbar 0 to 8 maps to window slots 36 to 44; any other value is passed through
        // unchanged.
        if (hotbarSlot >= 0 && hotbarSlot <= 8) return 36 + hotbarSlot;
        return hotbarSlot;
    }

    // ==================== 地图数据发送 ====================

    private void scheduleMapResend(Player player, int mapId) {
        // The first send happens at once. The 5 and 20 tick retries only run while the player is
        // still online and locked; the reason tag only appears in log messages.
        sendMapData(player, mapId, "initial");
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                sendMapData(player, mapId, "retry-5t");
            }
        }, 5L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                sendMapData(player, mapId, "retry-20t");
            }
        }, 20L);
    }

    private void sendMapData(Player player, int mapId, String reason) {
        if (player == null || !player.isOnline() || mapId < 0) return;
        try {
            MapView view = findMapView(mapId);
            if (view == null) {
                logWarning("MapView not found: " + mapId + " / " + reason,
                    "log-mapview-not-found",
                    "id", String.valueOf(mapId), "tag", reason);
                return;
            }
            // sendMap pushes the map's rendered contents to this one player.
            player.sendMap(view);
        } catch (Throwable t) {
            logWarning("Failed to send map data: " + mapId + " / " + messageOf(t),
                "log-send-map-data-failed",
                "id", String.valueOf(mapId),
                "tag", reason,
                "error", messageOf(t));
        }
    }

    // ==================== 地图版本兼容 ====================

    @SuppressWarnings("deprecation")
    private static MapView findMapView(int mapId) {
        try {
            // Bukkit.getMap is looked up by reflection. The int signature is tried first and the
            // short signature only when no int version exists; any other failure, or a result that
            // is not a MapView, gives null.
            Method m = Bukkit.class.getMethod("getMap", int.class);
            Object result = m.invoke(null, mapId);
            return (result instanceof MapView) ? (MapView) result : null;
        } catch (NoSuchMethodException ignored) {
            try {
                Method m = Bukkit.class.getMethod("getMap", short.class);
                Object result = m.invoke(null, (short) mapId);
                return (result instanceof MapView) ? (MapView) result : null;
            } catch (Throwable t) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private ItemStack withMapId(ItemStack item, int mapId) {
        if (item == null) return null;
        // Always returns a clone, so stored states and the caller's item are never modified.
        ItemStack copy = item.clone();

        if (isLegacyVersion()) {
            // On legacy servers the id lives in the durability field. An id above Short.MAX_VALUE
            // is only logged and then wraps in the cast; for example, 40000 is stored as -25536.
            if (mapId > Short.MAX_VALUE) {
                logWarning("Map ID out of short range: " + mapId,
                    "log-mapid-out-of-range", "mapId", String.valueOf(mapId));
            }
            copy.setDurability((short) mapId);
            return copy;
        }

        try {
            ItemMeta meta = copy.getItemMeta();
            if (meta == null) return copy;
            MapView view = findMapView(mapId);
            // The resolved MapView is preferred, then a plain id setter. If neither works, the
            // clone is returned without any id change.
            if (view != null && setMapViewOnMeta(meta, view)) {
                copy.setItemMeta(meta);
                return copy;
            }
            if (setMapIdOnMeta(meta, mapId)) {
                copy.setItemMeta(meta);
                return copy;
            }
        } catch (Throwable ignored) {}

        return copy;
    }

    private static boolean setMapViewOnMeta(ItemMeta meta, MapView view) {
        try {
            // Reflection lets this run on APIs with or without the setter; it returns true only
            // when the call succeeded.
            Method m = meta.getClass().getMethod("setMapView", MapView.class);
            m.setAccessible(true);
            m.invoke(meta, view);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean setMapIdOnMeta(ItemMeta meta, int mapId) {
        try {
            Method m = meta.getClass().getMethod("setMapId", int.class);
            m.setAccessible(true);
            m.invoke(meta, mapId);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean matchesMapItem(ItemStack item, int mapId, ItemStack expected, boolean fallbackMap) {
        if (item == null || isEmptyItem(item)) return false;
        // Only items whose material name contains MAP can match, for example FILLED_MAP.
        if (item == null || item.getType() == null || !item.getType().name().contains("MAP")) return false;

        if (isLegacyVersion()) {
            // On legacy servers a match is a durability equal to the id after the same short cast
            // withMapId uses.
            return item.getDurability() == (short) mapId;
        }

        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                try {
                    Method m = meta.getClass().getMethod("getMapView");
                    m.setAccessible(true);
                    Object view = m.invoke(meta);
                    // The id is read from the meta's MapView first and from a direct id getter
                    // second, each one optional.
                    if (view instanceof MapView && getMapId((MapView) view) == mapId) return true;
                } catch (Throwable ignored) {}
                try {
                    Method m = meta.getClass().getMethod("getMapId");
                    m.setAccessible(true);
                    Object val = m.invoke(meta);
                    if (val instanceof Number && ((Number) val).intValue() == mapId) return true;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // With fallbackMap set, any item of the same material as the expected map counts as a
        // match, even without a readable id.
        return fallbackMap && expected != null && item.getType() == expected.getType();
    }

    private static int getMapId(MapView mapView) {
        // -1 stands for an unknown id and can never equal a lock's id, since lock rejects
        // negatives.
        if (mapView == null) return -1;
        try {
            Object id = mapView.getClass().getMethod("getId").invoke(mapView);
            return (id instanceof Number) ? ((Number) id).intValue() : -1;
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Computed once per run; concurrent first calls may both compute it, but they get the same
     * answer.
     */
    private static volatile Boolean legacyVersionCache = null;

    private static boolean isLegacyVersion() {
        Boolean cached = legacyVersionCache;
        if (cached != null) return cached;
        // If the version cannot be read, the empty string matches no prefix and the server counts
        // as non-legacy. The trailing dot or dash stops shorter prefixes from matching longer
        // minor numbers.
        String version = "";
        try { version = Bukkit.getBukkitVersion(); } catch (Throwable ignored) {}
        boolean legacy = version.startsWith("1.7.") || version.startsWith("1.7-")
            || version.startsWith("1.8.") || version.startsWith("1.8-")
            || version.startsWith("1.9.") || version.startsWith("1.9-")
            || version.startsWith("1.10.") || version.startsWith("1.10-")
            || version.startsWith("1.11.") || version.startsWith("1.11-")
            || version.startsWith("1.12.") || version.startsWith("1.12-");
        legacyVersionCache = legacy;
        return legacy;
    }

    // ==================== 锁定状态持久化 ====================

    /**
     * 离线玩家的 REAL 锁定：不在此处直接回填，改为标记 pendingUnlock，确保玩家上线时完成回填与地图清理。
     */
    private void markPendingUnlock(UUID uuid, LockState state, boolean removeMap) {
        if (uuid == null || state == null) return;

        // 标记为 pending：保持锁定状态，待玩家上线时执行物品归还与地图清理
        LockState pendingState = new LockState(
            state.orderId,
            state.mapId,
            state.slot,
            state.mapItem,
            state.originalItem,
            state.location,
            state.mode,
            true,
            removeMap
        );
        // Kept in memory as well, so a lookup before the player's next join sees the pending form
        // rather than the old state.
        lockedPlayers.put(uuid, pendingState);
        // The file copy is what onPlayerJoin reads to run unlock with pendingRemoveMap.
        saveState(uuid, pendingState);
    }

    private void saveState(UUID uuid, LockState state) {
        if (uuid == null) return;
        try {
            String base = uuid.toString();
            // Writes over any earlier keys for this UUID. Items are stored as Base64 strings, with
            // an empty string meaning no item.
            stateConfig.set(base + ".orderId", state.orderId);
            stateConfig.set(base + ".mapId", state.mapId);
            stateConfig.set(base + ".slot", state.slot);
            stateConfig.set(base + ".mode", state.mode.name());
            stateConfig.set(base + ".pendingUnlock", state.pendingUnlock);
            stateConfig.set(base + ".pendingRemoveMap", state.pendingRemoveMap);
            stateConfig.set(base + ".mapItem", serializeItem(state.mapItem));
            stateConfig.set(base + ".originalItem", serializeItem(state.originalItem));
            // The location is written only when its world is known. Without it, loadState later
            // returns null for this entry.
            if (state.location != null && state.location.getWorld() != null) {
                Location loc = state.location;
                stateConfig.set(base + ".world", loc.getWorld().getName());
                stateConfig.set(base + ".x", loc.getX());
                stateConfig.set(base + ".y", loc.getY());
                stateConfig.set(base + ".z", loc.getZ());
                stateConfig.set(base + ".yaw", (double) loc.getYaw());
                stateConfig.set(base + ".pitch", (double) loc.getPitch());
            }
            stateConfig.save(stateFile);
        } catch (Throwable t) {
            logWarning("Failed to save lock state: " + messageOf(t),
                "log-lock-state-save-failed", "error", messageOf(t));
        }
    }

    private LockState loadState(UUID uuid) {
        if (uuid == null) return null;
        String base = uuid.toString();
        // Null means no usable lock. That covers a missing section, a missing order id or map
        // item, an unloaded world, and any read failure; an entry skipped this way stays in the
        // file.
        if (!stateConfig.contains(base)) return null;
        try {
            String orderId = stateConfig.getString(base + ".orderId");
            int mapId = stateConfig.getInt(base + ".mapId");
            int slot = stateConfig.getInt(base + ".slot");
            ItemStack mapItem = deserializeItem(stateConfig.getString(base + ".mapItem"));
            ItemStack original = deserializeItem(stateConfig.getString(base + ".originalItem"));
            String modeName = stateConfig.getString(base + ".mode");
            LockMode mode;
            // A missing or unknown mode is read as VIRTUAL on modern servers and REAL on legacy
            // ones, matching what lock would pick there.
            if ("REAL".equalsIgnoreCase(modeName)) {
                mode = LockMode.REAL;
            } else if ("VIRTUAL".equalsIgnoreCase(modeName) || !isLegacyVersion()) {
                mode = LockMode.VIRTUAL;
            } else {
                mode = LockMode.REAL;
            }
            boolean pending = stateConfig.getBoolean(base + ".pendingUnlock", false);
            // pendingRemoveMap defaults to true, the same value lock stores for new states.
            boolean removeFlag = stateConfig.getBoolean(base + ".pendingRemoveMap", true);
            String worldName = stateConfig.getString(base + ".world");
            World world = (worldName == null) ? null : Bukkit.getWorld(worldName);
            if (orderId == null || mapItem == null || world == null) return null;
            double x = stateConfig.getDouble(base + ".x");
            double y = stateConfig.getDouble(base + ".y");
            double z = stateConfig.getDouble(base + ".z");
            float yaw = (float) stateConfig.getDouble(base + ".yaw");
            float pitch = (float) stateConfig.getDouble(base + ".pitch");
            Location loc = new Location(world, x, y, z, yaw, pitch);
            // 按当前版本重新写入地图 ID
            mapItem = withMapId(mapItem, mapId);
            return new LockState(orderId, mapId, slot, mapItem, original, loc, mode, pending, removeFlag);
        } catch (Throwable t) {
            logWarning("Failed to load lock state: " + messageOf(t),
                "log-lock-state-load-failed", "error", messageOf(t));
            return null;
        }
    }

    private void removeState(UUID uuid) {
        if (uuid == null) return;
        try {
            // Setting the section to null deletes it along with all its keys.
            stateConfig.set(uuid.toString(), null);
            stateConfig.save(stateFile);
        } catch (Throwable t) {
            logWarning("Failed to remove lock state: " + messageOf(t),
                "log-lock-state-save-failed", "error", messageOf(t));
        }
    }

    private String serializeItem(ItemStack item) {
        // Serialises with Bukkit's object stream so item meta survives, then Base64-encodes the
        // result for the YAML file.
        if (item == null || isEmptyItem(item)) return "";
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos);
            oos.writeObject(item);
            oos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Throwable t) {
            logWarning("Failed to serialize item: " + messageOf(t),
                "log-lock-state-save-failed", "error", messageOf(t));
            return "";
        }
    }

    private static ItemStack deserializeItem(String data) {
        // Blank data, decoding failures and objects that are not ItemStacks all give null.
        if (data == null || data.trim().isEmpty()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            BukkitObjectInputStream ois = new BukkitObjectInputStream(new java.io.ByteArrayInputStream(bytes));
            Object obj = ois.readObject();
            ois.close();
            return (obj instanceof ItemStack) ? (ItemStack) obj : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================== 事件监听器注册 ====================

    interface PacketTypeSupplier {
        PacketType getPacketType();
    }

    /**
     * Action run for a reflectively hooked event, only after the event's player is known to be
     * locked.
     */
    interface EventCallback {
        void onEvent(Player player, Object event) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private void registerListeners() {
        if (eventsRegistered) return;
        // This registers the annotated handlers above. The hooks below name their events as
        // strings, so an event class that does not exist on this server is simply skipped.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Swapping hands is cancelled and the slot re-sent, so the map cannot be moved to the
        // offhand.
        registerEventHook("org.bukkit.event.player.PlayerSwapHandItemsEvent",
            (player, event) -> {
                try { event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true); } catch (Throwable ignored) {}
                runOnMainThread(() -> refreshSlot(player));
            });
        registerEventHook("org.bukkit.event.player.PlayerLaunchProjectileEvent",
            (player, event) -> {
                try { event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true); } catch (Throwable ignored) {}
            });
        registerEventHook("org.bukkit.event.player.PlayerPickupItemEvent",
            (player, event) -> {
                try { event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true); } catch (Throwable ignored) {}
            });
        // The executor only passes events whose getPlayer or getEntity returns a locked Player, so
        // mobs picking up items are never affected.
        registerEventHook("org.bukkit.event.entity.EntityPickupItemEvent",
            (player, event) -> {
                try { event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true); } catch (Throwable ignored) {}
            });

        // 入站包监听
        List<PacketType> incomingTypes = new ArrayList<>();
        // Movement packets are listened to but let through below; onPlayerMove snaps the position
        // back instead.
        addPacketType(incomingTypes, () -> PacketType.Play.Client.POSITION);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.POSITION_LOOK);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.LOOK);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.HELD_ITEM_SLOT);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.WINDOW_CLICK);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.BLOCK_DIG);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.ARM_ANIMATION);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.ENTITY_ACTION);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.CLIENT_COMMAND);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.BLOCK_PLACE);
        addPacketType(incomingTypes, () -> PacketType.Play.Client.USE_ITEM);

        if (!incomingTypes.isEmpty()) {
            try {
                incomingListener = new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                        incomingTypes.toArray(new PacketType[incomingTypes.size()])) {
                    @Override
                    public void onPacketReceiving(PacketEvent event) {
                        final Player player = event.getPlayer();
                        if (player == null) return;
                        final LockState state = lockedPlayers.get(player.getUniqueId());
                        if (state == null) return;

                        PacketType type = event.getPacketType();
                        // Letting movement through avoids fighting the server's own position
                        // handling; onPlayerMove restores the freeze point.
                        if (samePacketType(type, PacketType.Play.Client.POSITION)
                            || samePacketType(type, PacketType.Play.Client.POSITION_LOOK)
                            || samePacketType(type, PacketType.Play.Client.LOOK)) {
                            return;
                        }
                        // Slot changes are dropped at the packet level, and the slot is re-sent
                        // from the main thread so the client shows the map again.
                        if (samePacketType(type, PacketType.Play.Client.HELD_ITEM_SLOT)) {
                            event.setCancelled(true);
                            runOnMainThread(() -> MapLockManager.this.refreshSlot(player));
                            return;
                        }
                        if (samePacketType(type, PacketType.Play.Client.BLOCK_DIG)
                            || samePacketType(type, PacketType.Play.Client.WINDOW_CLICK)) {
                            event.setCancelled(true);
                            // Digging or clicking a window slot cancels the whole lock rather than
                            // just warning. The cancel is deferred to a main-thread task because
                            // unlock touches the inventory and the state file.
                            scheduleCancel(player);
                            return;
                        }
                        // Only the open-inventory request is treated as a cancel; other client
                        // commands pass untouched.
                        if (samePacketType(type, PacketType.Play.Client.CLIENT_COMMAND)) {
                            if (isOpenInventoryPacket(event.getPacket())) {
                                event.setCancelled(true);
                                runOnMainThread(() -> {
                                    if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                                        cancelLockWithNotice(player);
                                    }
                                });
                            }
                            return;
                        }
                        // Every remaining listened type is dropped, such as arm swings, entity
                        // actions, block placement and item use. The player is warned and their
                        // slot refreshed.
                        event.setCancelled(true);
                        runOnMainThread(() -> {
                            if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                                sendLockWarning(player);
                                MapLockManager.this.refreshSlot(player);
                            }
                        });
                    }
                };
                protocolManager.addPacketListener(incomingListener);
            } catch (Throwable t) {
                plugin.getLogger().warning("[YuPay] Failed to register incoming packet listener: " + messageOf(t));
            }
        } else {
            plugin.getLogger().warning("[YuPay] ProtocolLib incoming packet types are empty; player lock packet protection disabled.");
        }

        // 出站包监听 — 虚拟锁时把 SET_SLOT / WINDOW_ITEMS 里锁定槽位强制为地图
        List<PacketType> outgoingTypes = new ArrayList<>();
        addPacketType(outgoingTypes, () -> PacketType.Play.Server.SET_SLOT);
        addPacketType(outgoingTypes, () -> PacketType.Play.Server.WINDOW_ITEMS);

        if (!outgoingTypes.isEmpty()) {
            try {
                outgoingListener = new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                    outgoingTypes.toArray(new PacketType[outgoingTypes.size()])) {
                    @Override
                    public void onPacketSending(PacketEvent event) {
                        Player player = event.getPlayer();
                        if (player == null) return;
                        LockState state = lockedPlayers.get(player.getUniqueId());
                        // Only VIRTUAL locks need the overlay, because REAL locks already hold the
                        // map in the real slot.
                        if (state == null || state.mode != LockMode.VIRTUAL) return;

                        PacketContainer packet = event.getPacket();
                        PacketType type = event.getPacketType();
                        try {
                            int windowId = packet.getIntegers().read(0);
                            // Only packets for window 0, the player's own inventory, carry the
                            // locked hotbar slot.
                            if (windowId != 0) return;

                            int slotIndex = toInventorySlot(state.slot);
                            if (samePacketType(type, PacketType.Play.Server.SET_SLOT)) {
                                if (readSlotIndex(packet) == slotIndex) {
                                    packet.getItemModifier().write(0, state.mapItem.clone());
                                }
                            } else if (samePacketType(type, PacketType.Play.Server.WINDOW_ITEMS)) {
                                try {
                                    List<ItemStack> items = packet.getItemListModifier().read(0);
                                    if (items != null && slotIndex >= 0 && slotIndex < items.size()) {
                                        // The list is copied before the slot is replaced, so the
                                        // list read from the packet is not edited in place.
                                        List<ItemStack> modified = new ArrayList<>(items);
                                        modified.set(slotIndex, state.mapItem.clone());
                                        packet.getItemListModifier().write(0, modified);
                                    }
                                } catch (Throwable e) {
                                    // If the item list cannot be rewritten, a separate set-slot
                                    // packet is sent from the main thread after this one, to paint
                                    // the map over it.
                                    final int fSlot = state.slot;
                                    final ItemStack fItem = state.mapItem.clone();
                                    runOnMainThread(() -> {
                                        if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                                            sendSlotItem(player, fSlot, fItem);
                                        }
                                    });
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                };
                protocolManager.addPacketListener(outgoingListener);
            } catch (Throwable t) {
                plugin.getLogger().warning("[YuPay] Failed to register outgoing packet listener: " + messageOf(t));
            }
        } else {
            plugin.getLogger().warning("[YuPay] ProtocolLib outgoing packet types are empty; virtual item overlay disabled.");
        }
        // Marked as registered even when a packet listener failed, so a later call does not
        // register the Bukkit handlers twice.
        eventsRegistered = true;
    }

    @SuppressWarnings("unchecked")
    private void registerEventHook(String eventClassName, EventCallback callback) {
        try {
            final Class<?> eventClass = Class.forName(eventClassName);
            // PluginManager.registerEvent is found by reflection and called with this manager as
            // the listener. That way, HandlerList.unregisterAll in shutdown also removes these
            // hooks.
            Method registerMethod = Bukkit.getPluginManager().getClass().getMethod(
                "registerEvent",
                Class.class,
                Listener.class,
                EventPriority.class,
                EventExecutor.class,
                Plugin.class
            );
            EventExecutor executor = new EventExecutor() {
                @Override
                public void execute(Listener listener, Event event) {
                    // Skips events that are not of the hooked type, then any event without a
                    // locked player. Exceptions from the callback are swallowed so they cannot
                    // break event dispatch.
                    if (!eventClass.isInstance(event)) return;
                    final Player player = getPlayerFromEvent(event);
                    if (player == null) return;
                    if (!lockedPlayers.containsKey(player.getUniqueId())) return;
                    try { callback.onEvent(player, event); } catch (Throwable ignored) {}
                }
            };
            registerMethod.invoke(Bukkit.getPluginManager(),
                eventClass, MapLockManager.this, EventPriority.HIGHEST, executor, plugin);
        } catch (Throwable ignored) {}
    }

    private static Player getPlayerFromEvent(Object event) {
        if (event == null) return null;
        try {
            // Tries getPlayer first, then getEntity, and returns null unless either result is a
            // Player.
            Object player = event.getClass().getMethod("getPlayer").invoke(event);
            if (player instanceof Player) return (Player) player;
        } catch (Throwable ignored) {}
        try {
            Object entity = event.getClass().getMethod("getEntity").invoke(event);
            if (entity instanceof Player) return (Player) entity;
        } catch (Throwable ignored) {}
        return null;
    }

    private void runOnMainThread(Runnable task) {
        if (task == null) return;
        // Runs inline on the main thread; from other threads, such as packet threads, it runs as a
        // task on the next tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    private static void updateInventory(Player player) {
        if (player == null) return;
        try { player.updateInventory(); } catch (Throwable ignored) {}
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        return (item == null || isEmptyItem(item)) ? null : item.clone();
    }

    private static boolean isEmptyItem(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    private static String messageOf(Throwable t) {
        String msg = t.getMessage();
        return msg == null ? t.getClass().getSimpleName() : msg;
    }

    private void logWarning(String fallback, String key, Object... replacements) {
        String msg = null;
        // Uses the localised message for the key when one exists, otherwise the English fallback;
        // if both are blank, nothing is logged.
        try { msg = messageManager.getPlainMessage(key, replacements); } catch (Throwable ignored) {}
        if (msg == null || msg.trim().isEmpty()) msg = fallback;
        if (msg == null || msg.trim().isEmpty()) return;
        try { plugin.getLogger().warning(msg); } catch (Throwable ignored) {}
    }

    /**
     * This is an immutable snapshot of one lock. Changing a field means building a new instance,
     * as markPendingUnlock does.
     */
    static final class LockState {
        final String orderId;
        final int mapId;
        final int slot;
        final ItemStack mapItem;
        final ItemStack originalItem;
        final Location location;
        final LockMode mode;
        final boolean pendingUnlock;
        final boolean pendingRemoveMap;

        LockState(String orderId, int mapId, int slot, ItemStack mapItem, ItemStack originalItem,
                  Location location, LockMode mode, boolean pendingUnlock, boolean pendingRemoveMap) {
            this.orderId = orderId;
            this.mapId = mapId;
            this.slot = slot;
            // Items and location are cloned on the way in, so later changes to the caller's
            // objects cannot alter a stored lock; a null mode becomes VIRTUAL.
            this.mapItem = (mapItem == null) ? null : mapItem.clone();
            this.originalItem = (originalItem == null) ? null : originalItem.clone();
            this.location = (location == null) ? null : location.clone();
            this.mode = (mode == null) ? LockMode.VIRTUAL : mode;
            this.pendingUnlock = pendingUnlock;
            this.pendingRemoveMap = pendingRemoveMap;
        }
    }
}
