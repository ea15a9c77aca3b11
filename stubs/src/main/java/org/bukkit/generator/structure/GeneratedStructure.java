// Stand-in for the Paper server API (not Paper's code): one structure instance placed in a world.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public class GeneratedStructure {
    private final Structure structure;
    private final BoundingBox box;

    public GeneratedStructure(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public Structure getStructure() { return structure; }
    public BoundingBox getBoundingBox() { return box.clone(); }
}
