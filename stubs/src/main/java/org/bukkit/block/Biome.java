// Stand-in for the Paper server API (not Paper's code): the biomes the plug-in's files and tests name.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, DESERT, NETHER_WASTES, THE_END;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
