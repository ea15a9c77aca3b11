// Stand-in for the Paper server API (not Paper's code): the materials that the plug-in, its bundled
// files and its tests name, with Minecraft's block/item/food facts and stack sizes for each.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0, 0), STONE(3, 64), COBBLESTONE(3, 64), SAND(3, 64), OAK_PLANKS(3, 64), OAK_SAPLING(3, 64),
    CRAFTING_TABLE(3, 64), FURNACE(3, 64), CHEST(3, 64), NETHERRACK(3, 64), BELL(3, 64), BARRIER(3, 64),
    PLAYER_HEAD(3, 64), WATER(1, 0), REDSTONE(2, 64), ARROW(2, 64), WRITABLE_BOOK(2, 1), NETHER_STAR(2, 64),
    DIAMOND(2, 64), EMERALD(2, 64), IRON_INGOT(2, 64), GOLD_INGOT(2, 64), FEATHER(2, 64), BONE(2, 64), EGG(2, 16),
    COMPASS(2, 64), POTION(2, 1), IRON_SWORD(2, 1), DIAMOND_SWORD(2, 1), FISHING_ROD(2, 1), ELYTRA(2, 1),
    BREAD(6, 64), APPLE(6, 64), GOLDEN_APPLE(6, 64), CARROT(6, 64), COOKED_BEEF(6, 64), COD(6, 64), COOKED_COD(6, 64);

    private static final int BLOCK = 1, ITEM = 2, EDIBLE = 4;
    private final int flags;
    private final int maxStackSize;

    Material(int flags, int maxStackSize) {
        this.flags = flags;
        this.maxStackSize = maxStackSize;
    }

    /** Accepts "minecraft:stone", "stone" and any case; other namespaces and unknown names give null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String path = name.regionMatches(true, 0, "minecraft:", 0, 10) ? name.substring(10) : name;
        String wanted = path.trim().replaceAll("\\s+", "_").toUpperCase(Locale.ROOT);
        for (Material material : values()) if (material.name().equals(wanted)) return material;
        return null;
    }

    public boolean isBlock() { return (flags & BLOCK) != 0; }
    public boolean isItem() { return (flags & ITEM) != 0; }
    public boolean isEdible() { return (flags & EDIBLE) != 0; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStackSize; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
