// Stand-in for the Paper server API (not Paper's code): the entity types the plug-in's files and tests name.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), COW(true), WOLF(true), CAT(true), PARROT(true), ITEM(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() { return alive; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
