// Stand-in for the Paper server API (not Paper's code): one block position with its material and biome.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private Material type = Material.AIR;
    private Biome biome;

    public Block(Biome biome) {
        this.biome = biome;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public Biome getBiome() { return biome; }
    public void setBiome(Biome biome) { this.biome = biome; }
}
