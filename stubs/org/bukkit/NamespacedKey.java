// Stand-in for the Bukkit API's NamespacedKey: a plugin-scoped key for persistent data.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getClass().getSimpleName().toLowerCase(), key);
    }
}
