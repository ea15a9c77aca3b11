// Stand-in for the Paper server API (not Paper's code): a world with blocks, placed structures and
// dropped items. Chunks near an online player in this world count as loaded.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class World {
    private static final int VIEW_DISTANCE = 10;
    private final String name;
    private final NamespacedKey key;
    private final UUID uid;
    private final Biome biome;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<GeneratedStructure> structures = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, NamespacedKey key, Biome biome) {
        this.name = name;
        this.key = key;
        this.biome = biome;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }
    public UUID getUID() { return uid; }
    public List<Entity> getEntities() { return entities; }

    public Block getBlockAt(int x, int y, int z) {
        // A position never set reads as air in the world's one biome, where a real world returns
        // its generated terrain.
        return blocks.computeIfAbsent(x + "," + y + "," + z, ignored -> new Block(biome));
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (at.getWorld() == this && Math.abs((at.getBlockX() >> 4) - chunkX) <= VIEW_DISTANCE
                    && Math.abs((at.getBlockZ() >> 4) - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Host side: a structure generated in this world. */
    public void addStructure(GeneratedStructure structure) {
        structures.add(structure);
    }

    /** The structures whose box reaches into the given chunk. */
    public List<GeneratedStructure> getStructures(int chunkX, int chunkZ) {
        List<GeneratedStructure> result = new ArrayList<>();
        for (GeneratedStructure structure : structures) {
            BoundingBox box = structure.getBoundingBox();
            if (box.getMinX() < (chunkX + 1) * 16 && box.getMaxX() > chunkX * 16
                    && box.getMinZ() < (chunkZ + 1) * 16 && box.getMaxZ() > chunkZ * 16) result.add(structure);
        }
        return result;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, while Bukkit's dropItemNaturally adds a
        // small random offset.
        Item dropped = new Item(item, location);
        entities.add(dropped);
        return dropped;
    }
}
