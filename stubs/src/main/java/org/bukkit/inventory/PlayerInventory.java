// Stand-in for the Paper API: a player's 36 storage slots (0 to 8 the hotbar), four armour slots
// (36 to 39) and the off-hand (40).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {

    private static final int STORAGE_SIZE = 36;
    private static final int OFF_HAND_SLOT = 40;

    private int heldItemSlot;

    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, null);
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    /** The live stack in the held slot, so changing its amount changes the slot. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldItemSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public ItemStack getItemInOffHand() {
        ItemStack offHand = getItem(OFF_HAND_SLOT);
        return offHand != null ? offHand : new ItemStack(Material.AIR);
    }

    public ItemStack[] getArmorContents() {
        ItemStack[] armour = new ItemStack[4];
        for (int index = 0; index < armour.length; index++) {
            armour[index] = getItem(STORAGE_SIZE + index);
        }
        return armour;
    }
}
