// Stand-in for the Bukkit API's PersistentDataContainer: typed values under plugin keys.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * Ignores the type; Bukkit stores type.toPrimitive(value) instead.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <C> C get(NamespacedKey key, PersistentDataType<?, C> type) { return type.cast(values.get(key)); }

    public <C> void set(NamespacedKey key, PersistentDataType<?, C> type, C value) { values.put(key, value); }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
