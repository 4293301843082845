// Stand-in for the Bukkit API's static Bukkit class: forwards to the one running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static List<World> getWorlds() { return List.of(server.getWorld()); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    /**
     * This stub returns a fixed string, whereas Bukkit reports the running server's version.
     */
    public static String getVersion() { return "stand-in (MC: 1.21)"; }
}
