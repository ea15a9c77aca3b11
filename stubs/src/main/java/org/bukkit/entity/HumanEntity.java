// Stand-in for the Paper server API (not Paper's code): a player-shaped entity that can have an inventory open.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;

public class HumanEntity extends LivingEntity {
    private Inventory open;

    public HumanEntity(EntityType type, Location location) {
        super(type, location);
    }

    public void openInventory(Inventory inventory) { open = inventory; }
    public void closeInventory() { open = null; }
    /** Host side: the inventory shown above the player's own, or null. */
    public Inventory getTopInventory() { return open; }
}
