package org.bukkit.inventory;

/** Stand-in for the Paper API: a player's inventory slots. */
public class PlayerInventory {

    private final ItemStack[] slots = new ItemStack[41];

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }
}
