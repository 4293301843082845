// Stand-in for the Bukkit API's PlayerInventory: 36 slots, a selected main-hand slot and the off hand; equal items pile up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack offHand;
    private int heldSlot;

    public ItemStack getItemInMainHand() { return orAir(contents[heldSlot]); }

    public void setItemInMainHand(ItemStack item) { contents[heldSlot] = orNull(item); }

    public ItemStack getItemInOffHand() { return orAir(offHand); }

    public void setItemInOffHand(ItemStack item) { offHand = orNull(item); }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (contents[slot] == null || !contents[slot].isSimilar(items[i])) continue;
                // Every material stacks to 64 here, whereas Bukkit uses the item's own maximum,
                // such as 16 for ender pearls or 1 for a sword.
                int add = Math.max(0, Math.min(left, 64 - contents[slot].getAmount()));
                contents[slot].setAmount(contents[slot].getAmount() + add);
                left -= add;
            }
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                if (contents[slot] != null) continue;
                contents[slot] = items[i].clone(Math.min(left, 64));
                left -= contents[slot].getAmount();
            }
            if (left > 0) leftovers.put(i, items[i].clone(left));
        }
        return leftovers;
    }

    /** Host: the selected hotbar slot. */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    /** Host: puts an item in a slot. */
    public void setItem(int slot, ItemStack item) { contents[slot] = orNull(item); }

    /** Host: every slot, empty ones null. */
    public ItemStack[] getContents() { return contents; }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }

    private static ItemStack orNull(ItemStack item) { return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item; }
}
