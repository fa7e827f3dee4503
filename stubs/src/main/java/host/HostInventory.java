// STAND-IN: a player's inventory: 36 storage slots, armour and off hand (41 in all), a held slot.
package host;

import java.util.HashMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class HostInventory implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];
    private int held;

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    /** Each item into the first empty storage slot; what finds none is returned by argument index. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        next:
        for (int i = 0; i < items.length; i++) {
            for (int slot = 0; slot < 36; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = items[i];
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
