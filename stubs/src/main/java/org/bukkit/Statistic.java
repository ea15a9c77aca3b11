// Stand-in for the Paper server API (not Paper's code): the vanilla statistics the plug-in's files name.
package org.bukkit;

public enum Statistic {
    JUMP(Type.UNTYPED), MINE_BLOCK(Type.BLOCK), CRAFT_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY);

    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }

    private final Type type;

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }
    public boolean isBlock() { return type == Type.BLOCK; }
}
