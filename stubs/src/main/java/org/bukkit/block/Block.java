// Stand-in for the Paper server API (not Paper's code): one block position with its material and biome.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
    private final Location location;
    private Material type = Material.AIR;
    private Biome biome;

    public Block(Location location, Biome biome) {
        this.location = location;
        this.biome = biome;
    }

    public Location getLocation() { return location; }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public Biome getBiome() { return biome; }
    public void setBiome(Biome biome) { this.biome = biome; }
}
