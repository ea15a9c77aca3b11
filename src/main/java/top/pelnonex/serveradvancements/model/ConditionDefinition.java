/*
 * Holds one parsed condition: its type plus a read-only parameter map, with typed lookups and the
 * derived statistic key and numeric target.
 */
package top.pelnonex.serveradvancements.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public record ConditionDefinition(ConditionType type, Map<String, Object> parameters) {
    public ConditionDefinition {
        // Copies into a LinkedHashMap, keeping key order, so later changes to the caller's map do
        // not leak in; a null map throws NullPointerException.
        parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String string(String key, String fallback) {
        Object value = parameters.get(key);
        // Non-string values go through String.valueOf, so an Integer 10 gives "10" but a Double 10
        // gives "10.0", which changes any key built from it.
        return value == null ? fallback : String.valueOf(value);
    }

    public double number(String key, double fallback) {
        Object value = parameters.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        // A missing key gives the fallback, but a present value that does not parse, such as
        // "ten", gives NaN, so callers can tell bad input from absent input.
        try {
            return value == null ? fallback : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    public String statisticKey() {
        return switch (type) {
            case ONLINE_TIME -> "online_time_ms";
            case FIRST_JOIN -> "first_join";
            case MINE_BLOCK -> "mine_block:" + string("block", "");
            case COLLECT_ITEM -> "collect_item:" + string("item", "");
            case OBTAIN_ITEM -> "obtain_item:" + string("item", "");
            case KILL_MOB -> "kill_mob:" + string("entity", "*");
            case VISIT_DIMENSION -> "visit_dimension:" + string("dimension", "");
            case MOVE_DISTANCE -> "move_distance";
            // Uses the id parameter when present; otherwise it builds x,y,z,radius, so x=10, y=64,
            // z=-3 with no world or radius gives "reach_location:world:10,64,-3,5".
            case REACH_LOCATION -> "reach_location:" + string("world", "world") + ":"
                    + string("id", string("x", "") + "," + string("y", "") + "," + string("z", "")
                    + "," + string("radius", "5"));
            case CRAFT_ITEM -> "craft_item:" + string("item", "");
            case BREED_MOB -> "breed_mob:" + string("entity", "*");
            case EXPERIENCE_LEVEL -> "experience_level";
            case COMPLETE_ACHIEVEMENT -> "achievement:" + string("achievement", "");
            case PLAYER_STATISTIC -> "player_statistic";
            case VANILLA_ADVANCEMENT -> "vanilla_advancement";
            case INVENTORY_SET -> "inventory_set";
            case VISIT_BIOME -> "visit_biome:" + string("biome", "");
            case VISIT_STRUCTURE -> "visit_structure";
            case ALTITUDE -> "altitude";
            case EVENT_COUNT, EVENT_DISTINCT -> "event:" + string("event", "");
            case MANUAL -> "manual";
        };
    }

    public double target() {
        // Online time is counted in milliseconds, so amount 2 with unit "minutes" gives 120000; an
        // unrecognised unit gives NaN.
        if (type == ConditionType.ONLINE_TIME) {
            double amount = number("amount", 1.0);
            return switch (string("unit", "seconds").toLowerCase(Locale.ROOT)) {
                case "hour", "hours" -> amount * 3_600_000.0;
                case "minute", "minutes" -> amount * 60_000.0;
                case "second", "seconds" -> amount * 1_000.0;
                default -> Double.NaN;
            };
        }
        return number("amount", 1.0);
    }
}
