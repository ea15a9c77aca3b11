/*
 * Lists every kind of condition an achievement can require; parse maps configuration text to a
 * constant.
 */
package top.pelnonex.serveradvancements.model;

import java.util.Locale;

public enum ConditionType {
    FIRST_JOIN,
    ONLINE_TIME,
    MINE_BLOCK,
    COLLECT_ITEM,
    OBTAIN_ITEM,
    KILL_MOB,
    VISIT_DIMENSION,
    MOVE_DISTANCE,
    REACH_LOCATION,
    CRAFT_ITEM,
    BREED_MOB,
    EXPERIENCE_LEVEL,
    COMPLETE_ACHIEVEMENT,
    MANUAL,
    PLAYER_STATISTIC,
    VANILLA_ADVANCEMENT,
    INVENTORY_SET,
    VISIT_BIOME,
    VISIT_STRUCTURE,
    ALTITUDE,
    EVENT_COUNT,
    EVENT_DISTINCT;

    public static ConditionType parse(String value) {
        // Case and surrounding spaces are ignored; an unknown name throws
        // IllegalArgumentException.
        return ConditionType.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
