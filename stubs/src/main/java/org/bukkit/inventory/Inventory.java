// Stand-in for the Paper server API (not Paper's code): a row of item slots with a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a positive multiple of 9");
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public int getSize() { return contents.length; }
    public Component getTitle() { return title; }
    public ItemStack getItem(int slot) { return contents[slot]; }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
    public ItemStack[] getContents() { return contents.clone(); }
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
}
