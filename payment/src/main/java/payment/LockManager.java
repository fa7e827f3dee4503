/*
 * Freezes a player in place with a payment map in their hand and keeps that freeze across quits
 * and reloads. lock records the held slot, the item it held and the player's position, first in
 * lockedPlayers and then in lock_states.yml, before it puts the map item into that slot. The event
 * handlers test lockedPlayers on every event: most of them only cancel the event, but inventory
 * clicks, drags and opens, drops and entity interaction end the lock through cancelUnlock. unlock
 * puts the original item back, then either hands the map back or strips every copy of it, and
 * teleports the player to the saved spot. The constructor and onPlayerJoin read the file again, so
 * they either re-apply a lock or finish an unlock that was marked pending while the player was
 * offline.
 */
package payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.internal.YuPayCore;

/**
 * Holds a player in place with a map in hand while a payment is pending. It blocks movement,
 * inventory use, interaction, damage and most commands until unlock or unlockOrder ends the lock,
 * and it keeps each lock in lock_states.yml so it survives reloads and rejoins.
 */
public final class LockManager implements TransferHook, Listener {

    private final Yupay plugin;
    private final YuPayCore core;
    private final MessageManager messages;
    /**
     * Every handler decides whether a player is locked by whether their UUID is a key here. The
     * entry is dropped when the player quits, but the disk entry stays.
     */
    final Map<UUID, LockState> lockedPlayers = new ConcurrentHashMap<UUID, LockState>();
    /**
     * Holds trimmed, lower-case command prefixes. onCommand lower-cases each message and lets it
     * through when it starts with any of them.
     */
    private final Set<String> allowedCommands = new HashSet<String>();
    private final File stateFile;
    /**
     * Holds one in-memory copy of the file, loaded once. Every saveState and removeState writes
     * the whole copy back to disk.
     */
    private final YamlConfiguration stateConfig;
    /**
     * Stops the listener from being registered twice. shutdown clears it after unregistering the
     * handlers.
     */
    private boolean registered = false;

    public LockManager(Yupay plugin) {
        this.plugin = plugin;
        this.core = YuPayCore.getInstance();
        this.messages = core.getMessageManager();
        List<String> cfg = plugin.getConfig().getStringList("commands.allowed-while-locked");
        // A missing or empty list in the config falls back to the two cancel commands, so a locked
        // player always has a way out.
        if (cfg == null || cfg.isEmpty()) {
            cfg = new ArrayList<String>();
            cfg.add("/yupay cancel");
            cfg.add("/yp cancel");
        }
        for (String cmd : cfg) {
            if (cmd != null && !cmd.trim().isEmpty()) {
                // Entries are lower-cased because onCommand compares against a lower-cased
                // message. For example, " /YP Cancel " is stored as "/yp cancel".
                allowedCommands.add(cmd.trim().toLowerCase());
            }
        }
        this.stateFile = new File(plugin.getDataFolder(), "lock_states.yml");
        this.stateConfig = YamlConfiguration.loadConfiguration(stateFile);
        // The listener is registered before any lock is re-applied, so the handlers already cover
        // players who are restored in the loop below.
        registerListener();
        // Re-apply locks persisted from before a reload
        for (Player p : Bukkit.getOnlinePlayers()) {
            LockState saved = loadState(p.getUniqueId());
            if (saved == null) {
                continue;
            }
            // A pending entry is put into memory only so that unlock can find it. It is then
            // finished with the map removed, the same as in onPlayerJoin.
            if (saved.pendingUnlock) {
                lockedPlayers.put(p.getUniqueId(), saved);
                unlock(p, true);
            } else {
                restoreLock(p, saved);
            }
        }
    }

    private void registerListener() {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
    }

    @Override
    public boolean lock(Player player, String orderId, ItemStack sourceMapItem, int mapId) {
        // Rejects a null or offline player, a missing order or map item, and a negative map id,
        // and returns false before any state is touched.
        if (player == null || !player.isOnline() || orderId == null || sourceMapItem == null || mapId < 0) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // A player can hold only one lock at a time, so a second lock fails even when it is for a
        // different order.
        if (lockedPlayers.containsKey(uuid)) {
            return false;
        }

        PlayerInventory inv = player.getInventory();
        int slot = inv.getHeldItemSlot();
        // Takes a copy of the held item, or null for an empty hand, so the value stays what it was
        // after the slot is overwritten.
        ItemStack currentItem = cloneOrNull(inv.getItem(slot));
        ItemStack mapItem = makeMapItem(sourceMapItem, mapId);
        if (mapItem == null) {
            return false;
        }

        Location loc = player.getLocation().clone();
        // The LockState constructor clones the items and the location again, and a new lock always
        // starts with pendingUnlock false.
        LockState state = new LockState(orderId, mapId, slot, mapItem.clone(), currentItem, loc, false);

        // The state goes into memory and onto disk before the inventory changes, so the original
        // item is recorded by the time the slot is overwritten.
        lockedPlayers.put(uuid, state);
        saveState(uuid, state);

        inv.setHeldItemSlot(slot);
        inv.setItem(slot, mapItem);
        try {
            player.updateInventory();
        } catch (Throwable ignored) {
        }
        // Sends the map view now and again after 5 and 20 ticks, and stops once the player is no
        // longer locked.
        scheduleMapRefresh(player, mapId);

        messages.sendMessage(player, "map-locked-hint", "command", "/yupay cancel");
        return true;
    }

    @Override
    public boolean unlock(Player player, boolean removeMap) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // Take the state out of memory before touching the inventory, so isLocked and the
        // listeners stop treating the player as locked during the restore. If memory has no entry
        // (for example after a quit cleared it), the state saved on disk is used instead.
        LockState state = lockedPlayers.remove(uuid);
        if (state == null) {
            state = loadState(uuid);
        }
        if (state == null) {
            return false;
        }

        PlayerInventory inv = player.getInventory();
        ItemStack current = inv.getItem(state.slot);
        // Two cases put the original item straight back into the saved slot: the slot still holds
        // the lock map, or it is empty. If the slot now holds something else, the original item
        // goes through giveItem instead, which adds it to the inventory or drops it at the
        // player's feet.
        if (isLockMap(current, state.mapId, state.mapItem) || isEmpty(current)) {
            inv.setItem(state.slot, cloneOrNull(state.originalItem));
        } else {
            if (state.originalItem != null && !isEmpty(state.originalItem)) {
                giveItem(player, state.originalItem.clone());
            }
        }

        // The map is handed back only when the caller asked to keep it. With removeMap set,
        // every copy of it is stripped below.
        if (!removeMap && state.mapItem != null && !isEmpty(state.mapItem)) {
            giveItem(player, state.mapItem.clone());
        }

        // The disk entry is deleted only after the items are restored, so a failure earlier in
        // unlock leaves the record in place.
        removeState(uuid);
        if (removeMap) {
            // Strips the map now and on the next two ticks.
            scheduleMapRemoval(player, state.mapId);
        }

        try {
            player.updateInventory();
        } catch (Throwable ignored) {
        }
        try {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        } catch (Throwable ignored) {
        }

        try {
            if (state.location != null && state.location.getWorld() != null) {
                // Sends the player back to the position saved at lock time. The method then
                // returns true even when an inventory, effect or teleport step threw and was
                // ignored.
                player.teleport(state.location);
            }
        } catch (Throwable ignored) {
        }

        return true;
    }

    @Override
    public void unlockOrder(String orderId, boolean removeMap) {
        // A null or blank order id matches nothing, so the method returns without doing anything.
        if (orderId == null || orderId.trim().isEmpty()) {
            return;
        }
        // Matching UUIDs are collected first and unlocked afterwards, because unlock removes
        // entries from the map this loop reads.
        List<UUID> toUnlock = new ArrayList<UUID>();
        for (Map.Entry<UUID, LockState> entry : lockedPlayers.entrySet()) {
            LockState st = entry.getValue();
            if (st != null && orderId.equals(st.orderId)) {
                toUnlock.add(entry.getKey());
            }
        }

        for (UUID uuid : toUnlock) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                unlock(p, removeMap);
            } else {
                // A player who is not online keeps the lock, but it is flagged so that their next
                // join finishes the unlock.
                markPendingUnlock(uuid);
            }
        }

        // This second pass covers locks that exist only on disk, such as a player who quit and so
        // has no memory entry. The keys are copied because unlock deletes entries while the loop
        // runs. A player already handled above is skipped, since their entry is gone or now
        // pending.
        for (String key : new ArrayList<String>(stateConfig.getKeys(false))) {
            String saved = stateConfig.getString(key + ".orderId");
            if (!orderId.equals(saved)) {
                continue;
            }
            try {
                // A top-level key that is not a UUID makes fromString throw, and the catch skips
                // that entry.
                UUID uuid = UUID.fromString(key);
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    unlock(p, removeMap);
                } else {
                    markPendingUnlock(uuid);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public boolean isLocked(Player player) {
        // Checks memory only, so a player whose lock exists only on disk, such as one who has
        // quit, counts as unlocked.
        return player != null && lockedPlayers.containsKey(player.getUniqueId());
    }

    @Override
    public void shutdown() {
        // Only refreshes the inventory and clears blindness. It neither unlocks players nor
        // deletes disk entries, so the next construction restores each saved lock.
        for (UUID uuid : new ArrayList<UUID>(lockedPlayers.keySet())) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                try {
                    p.updateInventory();
                    p.removePotionEffect(PotionEffectType.BLINDNESS);
                } catch (Throwable ignored) {
                }
            }
        }
        // After this, none of the handlers fire. Clearing registered lets registerListener
        // register them again.
        HandlerList.unregisterAll(this);
        lockedPlayers.clear();
        registered = false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(final PlayerJoinEvent e) {
        final Player player = e.getPlayer();
        final UUID uuid = player.getUniqueId();
        // Reads the saved state now, at join. The 5-tick task below applies this snapshot rather
        // than reading the file again.
        final LockState saved = loadState(uuid);
        if (saved == null) return;

        // The delay is 5 ticks, a quarter second at 20 ticks per second. The task first checks
        // that the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                if (!player.isOnline()) return;
                // The state is put back into memory first so that unlock finds it. A pending
                // unlock always counts as map removed.
                if (saved.pendingUnlock) {
                    lockedPlayers.put(uuid, saved);
                    unlock(player, true);
                } else {
                    restoreLock(player, saved);
                }
            }
        }, 5L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Clears only the in-memory entry. The disk entry stays, so onPlayerJoin can restore the
        // lock or finish a pending unlock.
        lockedPlayers.remove(e.getPlayer().getUniqueId());
    }

    private void restoreLock(Player player, LockState saved) {
        if (player == null || saved == null || !player.isOnline()) return;
        // Putting the player back into lockedPlayers re-enables every handler for them.
        lockedPlayers.put(player.getUniqueId(), saved);
        PlayerInventory inv = player.getInventory();
        inv.setHeldItemSlot(saved.slot);
        // Whatever the slot holds now is replaced. The saved originalItem is what unlock later
        // gives back.
        inv.setItem(saved.slot, makeMapItem(saved.mapItem, saved.mapId));
        try { player.updateInventory(); } catch (Throwable ignored) {}
        scheduleMapRefresh(player, saved.mapId);
    }

    // Player is offline: keep the state but unlock on the next join
    private void markPendingUnlock(UUID uuid) {
        if (uuid == null) return;
        LockState st = lockedPlayers.get(uuid);
        // Falls back to the disk entry for players who have no memory entry. If neither exists,
        // nothing is flagged.
        if (st == null) st = loadState(uuid);
        if (st == null) return;
        // LockState fields are final, so the pending flag is set by building a copy with every
        // other field unchanged.
        LockState pending = new LockState(st.orderId, st.mapId, st.slot, st.mapItem, st.originalItem, st.location, true);
        lockedPlayers.put(uuid, pending);
        saveState(uuid, pending);
    }

    private static void giveItem(Player player, ItemStack item) {
        if (player == null || item == null || isEmpty(item)) return;
        try {
            // addItem returns the leftovers that did not fit, keyed by argument index. Each
            // leftover is dropped at the player's feet.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            if (overflow != null && !overflow.isEmpty()) {
                for (ItemStack extra : overflow.values()) {
                    if (extra != null && !isEmpty(extra)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), extra);
                    }
                }
            }
        } catch (Throwable t) {
            // If adding throws, the whole item is dropped instead, so it is not lost.
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    static void removeMapItems(Player player, int mapId) {
        if (player == null || mapId < 0) return;
        PlayerInventory inv = player.getInventory();
        // Indexes into getContents are used directly as setItem slots. expected is null below, so
        // only a map whose id matches is cleared, never the type-only fallback.
        ItemStack[] items = inv.getContents();
        boolean changed = false;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (isLockMap(item, mapId, null)) {
                inv.setItem(i, null);
                changed = true;
            }
        }
        if (changed) {
            try {
                player.updateInventory();
            } catch (Throwable ignored) {
            }
        }
    }

    // Removes the map now and again on the next ticks
    private void scheduleMapRemoval(final Player player, final int mapId) {
        if (player == null || mapId < 0) return;
        removeMapItems(player, mapId);
        // The later passes catch a copy that lands back in the inventory after the first sweep,
        // one tick later and again two ticks later. Each pass runs only while the player is
        // online.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline()) {
                    removeMapItems(player, mapId);
                }
            }
        });
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline()) {
                    removeMapItems(player, mapId);
                }
            }
        }, 2L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();
        LockState state = lockedPlayers.get(player.getUniqueId());
        if (state == null) return;
        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;
        // Only a change of block or world counts as movement. Turning the head or moving inside
        // one block is allowed. For example, x going from 10.2 to 10.8 stays in block 10 and
        // passes, but 10.2 to 11.1 is snapped back.
        boolean blockMoved = from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()
                || !from.getWorld().equals(to.getWorld());
        if (blockMoved) {
            Location safe = state.location.clone();
            // The saved position is reused with the player's current yaw and pitch, so the player
            // can still look around while being held in place.
            safe.setYaw(to.getYaw());
            safe.setPitch(to.getPitch());
            e.setTo(safe);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemHeld(PlayerItemHeldEvent e) {
        Player player = e.getPlayer();
        LockState state = lockedPlayers.get(player.getUniqueId());
        if (state == null) return;
        // The hotbar switch is cancelled and the map is stamped into the saved slot again. The
        // throttled warning does not end the lock.
        e.setCancelled(true);
        player.getInventory().setHeldItemSlot(state.slot);
        player.getInventory().setItem(state.slot, makeMapItem(state.mapItem, state.mapId));
        warnLocked(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        e.setCancelled(true);
        // Any inventory click ends the lock with the map removed, after the click itself is
        // cancelled.
        cancelUnlock(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        e.setCancelled(true);
        cancelUnlock(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        Player player = (Player) e.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        e.setCancelled(true);
        // The open is cancelled and the view is also closed, and then the lock ends.
        player.closeInventory();
        cancelUnlock(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        final Player player = e.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        e.setCancelled(true);
        // The drop is cancelled now and the unlock runs one tick later. The task checks again that
        // the player is still online and locked, because something may have unlocked them in
        // between.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                    cancelUnlock(player);
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        // Block and air interaction only warns and keeps the lock, unlike entity interaction
        // below, which ends it.
        e.setCancelled(true);
        warnLocked(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        Player player = e.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        e.setCancelled(true);
        cancelUnlock(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player player = e.getPlayer();
        if (!lockedPlayers.containsKey(player.getUniqueId())) return;
        // Matching uses a lower-case prefix. For example, "/YP cancel" matches "/yp cancel".
        // Unlike warnLocked, this warning is not throttled.
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        for (String allowed : allowedCommands) {
            if (msg.startsWith(allowed)) return;
        }
        e.setCancelled(true);
        messages.sendMessage(player, "map-locked-warning", "command", "/yupay cancel");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPickup(PlayerPickupItemEvent e) {
        if (lockedPlayers.containsKey(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBed(PlayerBedEnterEvent e) {
        if (lockedPlayers.containsKey(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFish(PlayerFishEvent e) {
        if (lockedPlayers.containsKey(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        // A locked player takes no damage.
        if (e.getEntity() instanceof Player && lockedPlayers.containsKey(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamageByEntity(EntityDamageByEntityEvent e) {
        // A locked player cannot deal damage to anything.
        if (e.getDamager() instanceof Player && lockedPlayers.containsKey(e.getDamager().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFood(FoodLevelChangeEvent e) {
        // A locked player's food level does not change.
        if (e.getEntity() instanceof Player && lockedPlayers.containsKey(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    private void cancelUnlock(Player player) {
        // Ends the lock with every copy of the map removed. The message and sound play only when
        // unlock actually found a lock.
        if (unlock(player, true)) {
            messages.sendMessage(player, "map-cancelled");
            SoundUtils.playSound(player, "NOTE_BASS", 0.5f);
        }
    }

    // Sends the locked warning at most once every 3 seconds
    private void warnLocked(Player player) {
        if (player == null) return;
        long now = System.currentTimeMillis();
        long last = 0L;
        try {
            if (player.hasMetadata("yupay_last_warn")) {
                // If the metadata is missing or cannot be read as a Long, last stays 0, so the
                // warning is sent.
                last = ((Long) player.getMetadata("yupay_last_warn").get(0).value()).longValue();
            }
        } catch (Throwable ignored) {
        }
        // For example, a warning at 1000 ms suppresses the next one at 2500 ms (a 1500 ms gap) and
        // allows one at 4000 ms.
        if (now - last < 3000L) return;
        player.setMetadata("yupay_last_warn", new FixedMetadataValue(plugin, now));
        messages.sendMessage(player, "map-locked-warning", "command", "/yupay cancel");
    }

    private void scheduleMapRefresh(final Player player, final int mapId) {
        sendMap(player, mapId);
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                // Each delayed resend runs only while the player is online and still locked.
                if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                    sendMap(player, mapId);
                }
            }
        }, 5L);
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline() && lockedPlayers.containsKey(player.getUniqueId())) {
                    sendMap(player, mapId);
                }
            }
        }, 20L);
    }

    private static void sendMap(Player player, int mapId) {
        if (player == null || !player.isOnline() || mapId < 0) return;
        try {
            MapView view = getMapView(mapId);
            // Any failure to find or send the map view is ignored, so a broken map never blocks
            // the lock.
            if (view != null) player.sendMap(view);
        } catch (Throwable ignored) {
        }
    }

    // Newer servers take an int map id, older ones a short
    private static MapView getMapView(int mapId) {
        try {
            // Tries the int overload first. A NoSuchMethodException falls through to the short
            // overload, and any other error returns null.
            Object mapObj = Bukkit.class.getMethod("getMap", int.class).invoke(null, mapId);
            if (mapObj instanceof MapView) return (MapView) mapObj;
            return null;
        } catch (NoSuchMethodException e) {
            try {
                // The cast to short keeps only the low 16 bits of mapId.
                Object mapObj = Bukkit.class.getMethod("getMap", short.class).invoke(null, (short) mapId);
                if (mapObj instanceof MapView) return (MapView) mapObj;
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null only for a null source. Otherwise it always returns a clone, and a failed stamp
     * leaves that clone's map id as it was in the source.
     */
    private static ItemStack makeMapItem(ItemStack source, int mapId) {
        if (source == null) return null;
        ItemStack item = source.clone();
        // Legacy servers keep the map id in the durability, while newer ones set it through
        // setMapId on the item meta.
        if (isLegacyVersion()) {
            item.setDurability((short) mapId);
            return item;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                Method m = meta.getClass().getMethod("setMapId", int.class);
                m.setAccessible(true);
                m.invoke(meta, mapId);
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }
        return item;
    }

    private static boolean isLockMap(ItemStack item, int mapId, ItemStack expected) {
        if (item == null || isEmpty(item)) return false;
        // Rejects any material whose name does not contain MAP before reading an id.
        if (!item.getType().name().contains("MAP")) return false;
        if (isLegacyVersion()) {
            return item.getDurability() == (short) mapId;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                try {
                    Method m = meta.getClass().getMethod("getMapId");
                    m.setAccessible(true);
                    Object idObj = m.invoke(meta);
                    // First compares the id from getMapId. If that gives no match, it tries the id
                    // of the attached MapView.
                    if (idObj instanceof Number && ((Number) idObj).intValue() == mapId) return true;
                } catch (Throwable ignored) {
                }
                try {
                    Method m = meta.getClass().getMethod("getMapView");
                    m.setAccessible(true);
                    Object mapObj = m.invoke(meta);
                    if (mapObj instanceof MapView && getMapId((MapView) mapObj) == mapId) return true;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // When neither id matches, an item of the same material as expected still counts as a
        // match. With a null expected, as in removeMapItems, this fallback is never used.
        return expected != null && item.getType() == expected.getType();
    }

    private static int getMapId(MapView view) {
        if (view == null) return -1;
        try {
            Object id = view.getClass().getMethod("getId").invoke(view);
            // Returns -1 when the id cannot be read. That value never matches, because lock and
            // removeMapItems reject negative ids.
            return id instanceof Number ? ((Number) id).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Holds the legacy check after its first run. If two threads run it at once, both compute the
     * same value, so the volatile write is enough.
     */
    private static volatile Boolean legacyVersionCache = null;

    // Versions up to 1.12 store the map id in the item durability
    private static boolean isLegacyVersion() {
        Boolean cached = legacyVersionCache;
        if (cached != null) return cached.booleanValue();

        String version = "";
        try {
            version = Bukkit.getBukkitVersion();
        } catch (Throwable ignored) {
        }
        // For example, "1.12.2-R0.1-SNAPSHOT" is legacy and "1.13.2-R0.1-SNAPSHOT" is not. An
        // unreadable version leaves the string empty, which counts as not legacy.
        boolean legacy = version.startsWith("1.7.") || version.startsWith("1.7-")
                || version.startsWith("1.8.") || version.startsWith("1.8-")
                || version.startsWith("1.9.") || version.startsWith("1.9-")
                || version.startsWith("1.10.") || version.startsWith("1.10-")
                || version.startsWith("1.11.") || version.startsWith("1.11-")
                || version.startsWith("1.12.") || version.startsWith("1.12-");
        legacyVersionCache = Boolean.valueOf(legacy);
        return legacy;
    }

    private void saveState(UUID uuid, LockState state) {
        if (uuid == null) return;
        try {
            String key = uuid.toString();
            // Each lock is stored under its UUID as a section. Items are stored as Base64 strings,
            // and an empty item becomes an empty string.
            stateConfig.set(key + ".orderId", state.orderId);
            stateConfig.set(key + ".mapId", state.mapId);
            stateConfig.set(key + ".slot", state.slot);
            stateConfig.set(key + ".mapItem", serializeItem(state.mapItem));
            stateConfig.set(key + ".originalItem", serializeItem(state.originalItem));
            stateConfig.set(key + ".pendingUnlock", state.pendingUnlock);

            Location loc = state.location;
            // Without a world, no position is written. loadState then treats the entry as
            // unreadable and returns null.
            if (loc != null && loc.getWorld() != null) {
                stateConfig.set(key + ".world", loc.getWorld().getName());
                stateConfig.set(key + ".x", loc.getX());
                stateConfig.set(key + ".y", loc.getY());
                stateConfig.set(key + ".z", loc.getZ());
                stateConfig.set(key + ".yaw", (double) loc.getYaw());
                stateConfig.set(key + ".pitch", (double) loc.getPitch());
            }

            // Writes the whole file on each call, and any error is only logged.
            stateConfig.save(stateFile);
        } catch (Throwable t) {
            plugin.getLogger().warning("[YuPay] 保存支付锁状态失败: " + t.getMessage());
        }
    }

    private LockState loadState(UUID uuid) {
        if (uuid == null) return null;
        String key = uuid.toString();
        // An absent key means no lock. Missing numbers read as 0 and a missing pendingUnlock reads
        // as false.
        if (!stateConfig.contains(key)) return null;
        try {
            String orderId = stateConfig.getString(key + ".orderId");
            int mapId = stateConfig.getInt(key + ".mapId");
            int slot = stateConfig.getInt(key + ".slot");
            ItemStack mapItem = deserializeItem(stateConfig.getString(key + ".mapItem"));
            ItemStack originalItem = deserializeItem(stateConfig.getString(key + ".originalItem"));

            String worldName = stateConfig.getString(key + ".world");
            World world = Bukkit.getWorld(worldName);
            // Without an order id, a loadable world or a map item, the entry is ignored, but it is
            // not deleted from the file.
            if (orderId == null || world == null || mapItem == null) return null;

            double x = stateConfig.getDouble(key + ".x");
            double y = stateConfig.getDouble(key + ".y");
            double z = stateConfig.getDouble(key + ".z");
            float yaw = (float) stateConfig.getDouble(key + ".yaw");
            float pitch = (float) stateConfig.getDouble(key + ".pitch");
            boolean pending = stateConfig.getBoolean(key + ".pendingUnlock", false);
            Location loc = new Location(world, x, y, z, yaw, pitch);
            // The map id is stamped onto the loaded item again, so it matches the saved mapId.
            ItemStack fixedMap = makeMapItem(mapItem, mapId);
            return new LockState(orderId, mapId, slot, fixedMap, originalItem, loc, pending);
        } catch (Throwable t) {
            plugin.getLogger().warning("[YuPay] 读取支付锁状态失败: " + t.getMessage());
            return null;
        }
    }

    private void removeState(UUID uuid) {
        if (uuid == null) return;
        try {
            // Setting the UUID key to null removes its whole section before the file is written.
            stateConfig.set(uuid.toString(), null);
            stateConfig.save(stateFile);
        } catch (Throwable t) {
            plugin.getLogger().warning("[YuPay] 删除支付锁状态失败: " + t.getMessage());
        }
    }

    private String serializeItem(ItemStack item) {
        // An empty string stands for no item, and deserializeItem reads a blank string back as
        // null.
        if (item == null || isEmpty(item)) return "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bo);
            oos.writeObject(item);
            oos.close();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (Throwable t) {
            plugin.getLogger().warning("[YuPay] 序列化物品失败: " + t.getMessage());
            return "";
        }
    }

    private static ItemStack deserializeItem(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            BukkitObjectInputStream ois = new BukkitObjectInputStream(new ByteArrayInputStream(bytes));
            Object obj = ois.readObject();
            ois.close();
            // Returns null for a blank string, bad Base64, a stream error, or an object that is
            // not an ItemStack.
            return obj instanceof ItemStack ? (ItemStack) obj : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        return item == null || isEmpty(item) ? null : item.clone();
    }

    private static boolean isEmpty(ItemStack item) {
        // Only AIR counts as empty. A null item is also treated as empty.
        return item == null || item.getType() == Material.AIR;
    }

    /**
     * Holds an immutable snapshot of one lock. The constructor clones the items and the location,
     * so later changes to the caller's objects do not reach the stored state.
     */
    static final class LockState {
        final String orderId;
        final int mapId;
        final int slot;
        final ItemStack mapItem;
        final ItemStack originalItem;
        final Location location;
        final boolean pendingUnlock;

        LockState(String orderId, int mapId, int slot, ItemStack mapItem, ItemStack originalItem, Location location, boolean pendingUnlock) {
            this.orderId = orderId;
            this.mapId = mapId;
            this.slot = slot;
            this.mapItem = mapItem == null ? null : mapItem.clone();
            this.originalItem = originalItem == null ? null : originalItem.clone();
            this.location = location == null ? null : location.clone();
            this.pendingUnlock = pendingUnlock;
        }
    }
}
