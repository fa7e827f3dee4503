// STAND-IN: a player's inventory: 36 storage slots, armour and off hand (41 in all), a held slot;
// each slot set is sent to the player as a SET_SLOT packet (see HostPlayer).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class HostInventory implements PlayerInventory {
    private final HostPlayer owner;
    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    HostInventory(HostPlayer owner) {
        this.owner = owner;
    }

    /** The inventory window's slot of a Bukkit index: hotbar 36-44, storage 9-35, armour 8-5, off hand 45. */
    static int windowSlot(int index) {
        return index < 9 ? 36 + index : index < 36 ? index : index < 40 ? 44 - index : 45;
    }

    /** The 46 slots of the inventory window (crafting slots empty), as WINDOW_ITEMS carries them. */
    synchronized List<ItemStack> window() {
        List<ItemStack> window = new ArrayList<>(Collections.nCopies(46, (ItemStack) null));
        for (int i = 0; i < slots.length; i++) window.set(windowSlot(i), slots[i]);
        return window;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        synchronized (this) {
            slots[index] = item;
        }
        owner.sendSlot(index, item);
    }

    /** Each item into the first empty storage slot; what finds none is returned by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        next:
        for (int i = 0; i < items.length; i++) {
            // Items never merge onto a matching partial stack here, unlike Bukkit, which fills
            // those before empty slots.
            for (int slot = 0; slot < 36; slot++) {
                if (getItem(slot) == null) {
                    setItem(slot, items[i]);
                    continue next;
                }
            }
            left.put(i, items[i]);
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized int getHeldItemSlot() {
        return held;
    }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
