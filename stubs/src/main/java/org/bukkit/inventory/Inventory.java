// Stand-in for the Paper API: a fixed number of item slots with their holder and title. A stack
// whose amount reached 0 counts as an empty slot.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    Component title() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    /** The live stack in the slot, or null for an empty slot. */
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && (item.getAmount() <= 0 || item.getType().isAir())) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            contents[index] = getItem(index);
        }
        return contents;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        System.arraycopy(getContents(), 0, contents, 0, contents.length);
        return contents;
    }

    /** Slots that addItem fills; a player's armour and off-hand slots are left out. */
    protected int storageSize() {
        return slots.length;
    }

    /**
     * Tops up similar stacks first, then fills empty slots, never past the material's stack size.
     * Returns what did not fit, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int index = 0; index < storageSize() && remaining > 0; index++) {
                    ItemStack current = getItem(index);
                    if (pass == 0 && current != null && current.isSimilar(item) && current.getAmount() < max) {
                        int moved = Math.min(remaining, max - current.getAmount());
                        current.setAmount(current.getAmount() + moved);
                        remaining -= moved;
                    } else if (pass == 1 && current == null) {
                        ItemStack placed = item.clone();
                        placed.setAmount(Math.min(remaining, max));
                        slots[index] = placed;
                        remaining -= placed.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(argument, rest);
            }
        }
        return leftover;
    }

    /** Takes similar stacks until each amount is removed. Returns what could not be removed. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            int remaining = item.getAmount();
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                ItemStack current = getItem(index);
                if (current != null && current.isSimilar(item)) {
                    int taken = Math.min(remaining, current.getAmount());
                    current.setAmount(current.getAmount() - taken);
                    remaining -= taken;
                    getItem(index);
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(argument, rest);
            }
        }
        return leftover;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }
}
