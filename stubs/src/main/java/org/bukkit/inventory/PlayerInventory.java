// Stand-in for the Paper server API (not Paper's code): a player's 36 slots; addItem tops up stacks
// of the same material to its stack size, then fills empty slots, and returns what did not fit.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, null);
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount(), max = item.getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                    ItemStack present = contents[slot];
                    if (pass == 0 && (present == null || present.getType() != item.getType())) continue;
                    if (pass == 1 && present != null) continue;
                    int have = present == null ? 0 : present.getAmount(), moved = Math.min(remaining, max - have);
                    if (moved <= 0) continue;
                    contents[slot] = new ItemStack(item.getType(), have + moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) leftover.put(index, new ItemStack(item.getType(), remaining));
        }
        return leftover;
    }
}
