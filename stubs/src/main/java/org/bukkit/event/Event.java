// Stand-in for the Paper server API (not Paper's code): something that happened, passed to listeners.
// The cancelled flag only matters for events that implement Cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
