// Stand-in for the Paper server API (not Paper's code).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
