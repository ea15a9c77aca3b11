// Stand-in for the Paper server API (not Paper's code): a kind of generated structure, named by its key.
package org.bukkit.generator.structure;

import org.bukkit.NamespacedKey;

public class Structure {
    private final NamespacedKey key;

    public Structure(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() { return key; }
}
