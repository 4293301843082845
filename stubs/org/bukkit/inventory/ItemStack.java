// Stand-in for the Bukkit API's ItemStack: a pile of one material with optional meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() { return meta != null ? meta : new ItemMeta(); }

    public void setItemMeta(ItemMeta meta) { this.meta = meta; }

    /** Host: the same item in another amount. */
    public ItemStack clone(int newAmount) {
        ItemStack copy = new ItemStack(type, newAmount);
        copy.meta = meta;
        return copy;
    }

    /** Host: equal items pile up. */
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && Objects.equals(meta, other.meta); }
}
