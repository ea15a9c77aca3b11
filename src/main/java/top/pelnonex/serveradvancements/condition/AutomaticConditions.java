/*
 * Validates and measures the condition kinds whose progress comes from vanilla state, the player's
 * inventory or sampled statistic keys rather than from one counter. validate checks a
 * ConditionDefinition's list parameters and its type-specific fields, and returns every error it
 * finds; an empty list means the condition is accepted. current computes a player's progress for a
 * condition in one of three ways: it reads Bukkit statistics, advancement progress or inventory
 * contents directly; it scans a StatisticsService snapshot for "structure:" and "event:" keys; or,
 * for any other type, it reads one stored statistic. strings is the shared reader both paths use
 * for list parameters.
 */
package top.pelnonex.serveradvancements.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import top.pelnonex.serveradvancements.model.ConditionDefinition;
import top.pelnonex.serveradvancements.model.ConditionType;
import top.pelnonex.serveradvancements.statistics.StatisticsService;

public final class AutomaticConditions {
    /**
     * Event names allowed for EVENT_COUNT and EVENT_DISTINCT conditions; ConditionEngine.event
     * also drops any event not in this set, so no other event name is ever recorded.
     */
    public static final Set<String> EVENTS = Set.of("eat_food", "cook_food", "tame_animal", "fish_item", "place_block");

    private AutomaticConditions() {
    }

    /**
     * A list parameter becomes strings through String.valueOf on each element; a missing or
     * non-list value yields an empty list, so callers treat a malformed parameter like an absent
     * one.
     */
    public static List<String> strings(ConditionDefinition condition, String key) {
        Object value = condition.parameters().get(key);
        if (value instanceof List<?> values) return values.stream().map(String::valueOf).toList();
        return List.of();
    }

    public static List<String> validate(ConditionDefinition condition) {
        List<String> errors = new ArrayList<>();
        // This shape check runs for every condition type: a present value must be a list whose
        // elements are all Strings, so a list of numbers fails here even though strings() would
        // convert it.
        for (String key : List.of("materials", "items", "structures", "subjects")) {
            Object value = condition.parameters().get(key);
            if (value != null && (!(value instanceof List<?> list) || list.stream()
                    .anyMatch(item -> !(item instanceof String)))) {
                errors.add(key + " 必须是字符串列表");
            }
        }
        switch (condition.type()) {
            case PLAYER_STATISTIC -> {
                try {
                    // Statistic.valueOf throws IllegalArgumentException for an unknown name,
                    // including the "" default used when the parameter is absent; the catch below
                    // turns that into one error.
                    Statistic statistic = Statistic.valueOf(condition.string("statistic", ""));
                    List<String> materials = strings(condition, "materials");
                    // What may accompany the statistic depends on its qualifier type: nothing, a
                    // material list, or one living entity.
                    switch (statistic.getType()) {
                        case UNTYPED -> {
                            if (!materials.isEmpty() || condition.parameters().containsKey("entity")) {
                                errors.add("无类型统计不能指定物品或生物");
                            }
                        }
                        case ITEM, BLOCK -> {
                            // Block statistics require every listed material to be a block; item
                            // statistics require an item.
                            validateMaterials(materials, errors, statistic.isBlock());
                            if (condition.parameters().containsKey("entity")) {
                                errors.add("物品统计不能指定 entity");
                            }
                        }
                        case ENTITY -> {
                            EntityType type = entity(condition.string("entity", ""));
                            if (type == null || !type.isAlive() || !materials.isEmpty()) {
                                errors.add("原版统计生物无效");
                            }
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    errors.add("原版统计名称无效");
                }
            }
            case VANILLA_ADVANCEMENT -> {
                NamespacedKey key = namespacedKey(condition.string("advancement", ""));
                // The advancement must be in the minecraft namespace and have a path containing
                // '/', so "minecraft:story/mine_stone" passes and "minecraft:stone" fails.
                if (key == null || !key.getNamespace().equals("minecraft") || !key.getKey().contains("/")) {
                    errors.add("只允许 minecraft 原版进度键");
                }
            }
            case INVENTORY_SET -> {
                List<String> items = strings(condition, "items");
                validateMaterials(items, errors, false);
                // The target must be a whole number no larger than the number of listed items;
                // with three items a target of 3 passes, while 2.5 or 4 fail, and NaN also fails
                // because NaN never equals itself.
                if (condition.target() != Math.rint(condition.target()) || condition.target() > items.size()) {
                    errors.add("收藏种类数超过物品列表或非整数");
                }
                double each = condition.number("each", 1);
                // each defaults to 1 when absent; NaN, infinities, fractions and values outside 1
                // to 4096 are rejected.
                if (!Double.isFinite(each) || each < 1 || each > 4096 || each != Math.rint(each)) {
                    errors.add("收藏单种数量必须是 1–4096 整数");
                }
            }
            case VISIT_BIOME -> {
                if (!validMinecraftKey(condition.string("biome", ""))) {
                    errors.add("生物群系键无效");
                }
            }
            case VISIT_STRUCTURE -> {
                List<String> structures = strings(condition, "structures");
                if (structures.isEmpty() || structures.size() > 32 || structures
                        .stream().anyMatch(s -> !validMinecraftKey(s))) {
                    errors.add("结构列表无效");
                }
            }
            case EVENT_COUNT, EVENT_DISTINCT -> {
                if (!EVENTS.contains(condition.string("event", ""))) {
                    errors.add("自动事件名称无效");
                }
                List<String> subjects = strings(condition, "subjects");
                // An empty subjects list is allowed and makes current count every subject of the
                // event.
                if (subjects.size() > 64 || subjects.stream().anyMatch(s -> !validMinecraftKey(s))) {
                    errors.add("事件对象列表无效");
                }
                // The distinct target is compared with the number of unique subjects, so
                // duplicates don't raise the ceiling: [a, a, b] allows a target of at most 2.
                if (!subjects.isEmpty() && condition.type() == ConditionType.EVENT_DISTINCT
                        && condition.target() > new HashSet<>(subjects).size()) {
                    errors.add("不同种类目标大于对象列表");
                }
            }
            default -> {
            }
        }
        return errors;
    }

    private static boolean validMinecraftKey(String value) {
        NamespacedKey key = namespacedKey(value);
        return key != null && key.getNamespace().equals("minecraft");
    }

    /**
     * Null for text that is no key. NamespacedKey.fromString returns null for most such text but
     * throws on "".
     */
    public static NamespacedKey namespacedKey(String value) {
        return value.isEmpty() ? null : NamespacedKey.fromString(value);
    }

    /**
     * Looks up a living entity type by its full key string, such as "minecraft:zombie", with a
     * linear scan; an unknown or non-living key gives null, and callers treat both cases the same
     * way.
     */
    private static EntityType entity(String key) {
        return Arrays.stream(EntityType.values())
                .filter(type -> type.isAlive() && type.getKey().toString().equals(key))
                .findFirst().orElse(null);
    }

    private static void validateMaterials(List<String> values, List<String> errors, boolean block) {
        // The list must hold 1 to 64 entries with no duplicates; the loop below still checks each
        // entry and adds one message per bad entry.
        if (values.isEmpty() || values.size() > 64 || new HashSet<>(values).size() != values.size()) {
            errors.add("物品列表必须有 1–64 个不同对象");
        }
        for (String value : values) {
            Material material = Material.matchMaterial(value);
            // An entry must pass the key check, resolve to a Material, and be a block or an item
            // as requested.
            if (!validMinecraftKey(value) || material == null || (block ? !material.isBlock() : !material.isItem())) {
                errors.add("物品/方块无效: " + value);
            }
        }
    }

    /**
     * Returns progress in the same units as condition.target(): 1 or 0 for an advancement, counts
     * for inventory sets, structures and distinct events, or summed numbers for statistics and
     * event counts.
     */
    public static double current(Player player, ConditionDefinition condition, StatisticsService statistics) {
        return switch (condition.type()) {
            case PLAYER_STATISTIC -> nativeStatistic(player, condition);
            case VANILLA_ADVANCEMENT -> {
                // If the key has no advancement on the server, the result is 0.
                Advancement advancement = Bukkit.getAdvancement(NamespacedKey
                        .fromString(condition.string("advancement", "")));
                yield advancement != null && player.getAdvancementProgress(advancement).isDone() ? 1 : 0;
            }
            case INVENTORY_SET -> {
                // Stack amounts are summed per material key across all inventory slots, so two
                // stacks of 32 count as 64.
                Map<String, Integer> counts = new HashMap<>();
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null && !item.getType().isAir()) {
                        counts.merge(item.getType().getKey().toString(), item.getAmount(), Integer::sum);
                    }
                }
                // Counts the listed items that meet the each amount: with items [a, b], each 16,
                // and 20 of a and 10 of b in the inventory, the result is 1.
                yield strings(condition, "items").stream()
                        .filter(item -> counts.getOrDefault(item, 0) >= condition.number("each", 1)).count();
            }
            case VISIT_STRUCTURE -> {
                List<String> structures = strings(condition, "structures");
                // Stored keys look like "structure:<structure key>:<world id>:<x,y,z>", as written
                // by ConditionEngine.observeEnvironment; each structure instance counts once, so
                // two different villages give 2.
                yield statistics.snapshot(player.getUniqueId()).entrySet().stream()
                        .filter(e -> e.getValue() > 0 && structures.stream()
                                .anyMatch(s -> e.getKey().startsWith("structure:" + s + ":"))).count();
            }
            case EVENT_COUNT, EVENT_DISTINCT -> {
                String prefix = "event:" + condition.string("event", "") + ":";
                List<String> subjects = strings(condition, "subjects");
                // Keys are "event:<event>:<subject>"; the filter keeps every subject when subjects
                // is empty, and only the listed subjects otherwise.
                Stream<Map.Entry<String, Double>> entries = statistics.snapshot(player.getUniqueId()).entrySet().stream()
                        .filter(e -> e.getKey().startsWith(prefix)
                                && (subjects.isEmpty() || subjects.contains(e.getKey().substring(prefix.length()))));
                // EVENT_DISTINCT counts the subjects with a positive total, while EVENT_COUNT sums
                // all amounts: 3 cod and 2 salmon give 2 and 5.
                yield condition.type() == ConditionType.EVENT_DISTINCT
                        ? entries.filter(e -> e.getValue() > 0).count()
                        : entries.mapToDouble(Map.Entry::getValue).sum();
            }
            default -> statistics.get(player.getUniqueId(), condition.statisticKey());
        };
    }

    /**
     * Relies on validate having accepted the definition, since Statistic.valueOf throws for an
     * unknown name.
     */
    private static double nativeStatistic(Player player, ConditionDefinition condition) {
        Statistic statistic = Statistic.valueOf(condition.string("statistic", ""));
        return switch (statistic.getType()) {
            case UNTYPED -> player.getStatistic(statistic);
            // Sums the statistic over every listed material: mining 10 stone and 5 deepslate gives
            // 15.
            case ITEM, BLOCK -> strings(condition, "materials").stream()
                    .mapToDouble(m -> player.getStatistic(statistic, Material.matchMaterial(m))).sum();
            case ENTITY -> player.getStatistic(statistic, entity(condition.string("entity", "")));
        };
    }
}
