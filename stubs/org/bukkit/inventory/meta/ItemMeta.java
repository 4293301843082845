// Stand-in for the Bukkit API's ItemMeta: display name, lore and persistent data of an item.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A plain class here, while Bukkit's ItemMeta is an interface, with hasDisplayName and hasLore
 * checks that this stub lacks.
 */
public class ItemMeta {
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String displayName;
    private List<String> lore;

    public void setDisplayName(String name) { displayName = name; }

    public String getDisplayName() { return displayName; }

    public void setLore(List<String> lore) { this.lore = lore; }

    public List<String> getLore() { return lore; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, data); }
}
