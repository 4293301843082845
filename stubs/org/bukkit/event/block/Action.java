// Stand-in for the Bukkit API's Action of a PlayerInteractEvent.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
