// Stand-in for the Bukkit API's Event and Cancellable: an event the host fires to the listeners.
package org.bukkit.event;

public class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
