// Stand-in for the Paper server API (not Paper's code): a crafting-result click.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CraftItemEvent extends Event implements Cancellable {
}
