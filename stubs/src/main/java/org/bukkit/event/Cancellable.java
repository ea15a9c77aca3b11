// Stand-in for the Paper server API (not Paper's code): an event whose listeners may stop it.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancelled);
}
