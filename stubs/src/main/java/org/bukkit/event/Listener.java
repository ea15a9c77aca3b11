// Stand-in for the Paper server API (not Paper's code).
package org.bukkit.event;

public interface Listener {
}
