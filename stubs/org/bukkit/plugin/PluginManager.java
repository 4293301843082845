// Stand-in for the Bukkit API's PluginManager: installed plugins, permission defaults and event dispatch.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Host: installs a plugin under its name. */
    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }

    /** Host: a permission's default from plugin.yml (true, false, op). */
    public void setPermissionDefault(String permission, String value) { permissionDefaults.put(permission, value); }

    /** Host: whether a player who is not an operator has the permission by default. */
    public boolean isDefaultPermission(String permission) { return "true".equals(permissionDefaults.get(permission)); }

    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1 || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(listener, event);
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), ex);
                }
            }
        }
    }
}
