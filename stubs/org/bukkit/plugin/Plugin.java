// Stand-in for the Bukkit API's Plugin: anything installed on the server.
package org.bukkit.plugin;

/**
 * Bukkit's Plugin is an interface.
 */
public class Plugin {
}
