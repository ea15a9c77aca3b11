// Stand-in for the Paper server API (not Paper's code): the entity types the plug-in's files and tests name.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), SPIDER(true), ENDERMAN(true), COW(true), PIG(true),
    SHEEP(true), CHICKEN(true), WOLF(true), CAT(true), HORSE(true), PARROT(true), ITEM(false), ARROW(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() { return alive; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
