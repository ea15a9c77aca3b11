/*
 * Loads, validates and edits the achievement definitions in advancements.yml. load() parses each
 * section under achievements and drops entries with field errors. It then removes entries whose
 * dependency graph is broken and returns the survivors with messages, without changing any state.
 * apply() or applyValidSubset() publishes that result and bumps a revision counter.
 * createSkeleton, delete and setEnabled rewrite the YAML file directly and leave the loaded
 * definitions as they are, so their changes show only after the next load and apply.
 */
package top.pelnonex.serveradvancements.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.condition.AutomaticConditions;
import top.pelnonex.serveradvancements.model.AchievementDefinition;
import top.pelnonex.serveradvancements.model.AdvancementFrame;
import top.pelnonex.serveradvancements.model.ConditionDefinition;
import top.pelnonex.serveradvancements.model.ConditionType;
import top.pelnonex.serveradvancements.model.RewardDefinition;

public final class ConfigurationManager {
    /**
     * Lowercase letters, digits, underscore, slash and hyphen; validId adds length and
     * path-segment checks on top.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_/-]+");

    private final JavaPlugin plugin;
    /**
     * Replaced as a whole by apply or applyValidSubset; this class does not modify the published
     * map afterwards.
     */
    private LinkedHashMap<String, AchievementDefinition> definitions = new LinkedHashMap<>();
    private ValidationResult lastValidation = new ValidationResult(List.of(), List.of());
    /**
     * Incremented by every successful apply and every applyValidSubset, so a changed value marks a
     * new definition set.
     */
    private long revision;

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A read failure returns an empty map with only the IO message, and a missing achievements
     * section yields a single error. Otherwise each entry is parsed and validated on its own, so
     * one bad entry is reported with its id and dropped while the others still load.
     */
    public LoadResult load() {
        File file = new File(plugin.getDataFolder(), "advancements.yml");
        LinkedHashMap<String, AchievementDefinition> loaded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        YamlConfiguration yaml;
        try {
            yaml = StrictYaml.read(file.toPath(), true);
        } catch (IOException error) {
            return new LoadResult(loaded,
                    new ValidationResult(List.of(error.getMessage()), List.of()));
        }
        ConfigurationSection root = yaml.getConfigurationSection("achievements");
        if (root == null) {
            errors.add("advancements.yml: 缺少 achievements 节点");
            return new LoadResult(loaded, new ValidationResult(errors, warnings));
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            // Scalar values directly under achievements are skipped without an error.
            if (section == null) {
                continue;
            }
            try {
                AchievementDefinition definition = parse(id, section);
                List<String> localErrors = validateOne(definition);
                if (localErrors.isEmpty()) {
                    loaded.put(id, definition);
                } else {
                    localErrors.forEach(error -> errors.add("advancements.yml 成就 " + id + ": " + error));
                }
            } catch (RuntimeException exception) {
                errors.add("advancements.yml 成就 " + id + ": " + exception.getMessage());
            }
        }
        // Runs after per-entry validation, so entries rejected there count as missing dependencies
        // for anything that needs them.
        validateGraph(loaded, errors);
        if (loaded.values().stream().anyMatch(loadedDefinition -> loadedDefinition.x() != 0 || loadedDefinition.y() != 0)) {
            warnings.add("display.x/y 仅作为定义排序提示；原版客户端自动计算节点坐标");
        }
        return new LoadResult(loaded, new ValidationResult(List.copyOf(errors), List.copyOf(warnings)));
    }

    /**
     * Records the validation either way, but keeps the previous definitions when it is invalid,
     * which makes load plus apply all-or-nothing.
     */
    public boolean apply(LoadResult result) {
        lastValidation = result.validation();
        if (!result.validation().valid()) {
            return false;
        }
        definitions = result.definitions();
        revision++;
        return true;
    }

    /**
     * Publishes whatever survived loading even when errors exist; load has already removed the
     * failing entries from the map.
     */
    public void applyValidSubset(LoadResult result) {
        lastValidation = result.validation();
        definitions = result.definitions();
        revision++;
    }

    private AchievementDefinition parse(String id, ConfigurationSection section) {
        List<ConditionDefinition> conditions = new ArrayList<>();
        // Keys are converted to strings, and "type" is removed so only parameters remain. A
        // missing type is passed to ConditionType.parse as the string "null".
        for (Map<?, ?> raw : section.getMapList("conditions")) {
            Map<String, Object> values = new LinkedHashMap<>();
            raw.forEach((key, value) -> values.put(String.valueOf(key), value));
            String type = String.valueOf(values.remove("type"));
            conditions.add(new ConditionDefinition(ConditionType.parse(type), values));
        }
        ConfigurationSection reward = section.getConfigurationSection("rewards");
        List<RewardDefinition.RewardItem> items = new ArrayList<>();
        if (reward != null) {
            for (Map<?, ?> raw : reward.getMapList("items")) {
                // amount defaults to 1 when absent and must be a whole number, or strictInt
                // throws.
                items.add(new RewardDefinition.RewardItem(
                        String.valueOf(raw.get("item")),
                        strictInt(raw.get("amount"), 1)));
            }
        }
        // Without a rewards section: zero experience, no items or commands, no reclaim and an
        // empty message. With one, allow-reclaim falls back to defaults.allow-reward-reclaim in
        // config.yml.
        RewardDefinition rewards = new RewardDefinition(
                reward == null ? 0 : strictInt(reward.get("experience"), 0),
                List.copyOf(items),
                reward == null ? List.of() : List.copyOf(reward.getStringList("commands")),
                reward != null && reward.getBoolean("allow-reclaim",
                        plugin.getConfig().getBoolean("defaults.allow-reward-reclaim", false)),
                reward == null ? "" : reward.getString("completion-message", ""));
        ConfigurationSection display = section.getConfigurationSection("display");
        // A parent equal to the configured root id is stored as "root", so the graph check treats
        // both spellings as the top level. show-toast and announce-chat fall back to config.yml
        // defaults.
        return new AchievementDefinition(
                id,
                section.getString("name", id),
                section.getString("description", ""),
                section.getString("icon", "minecraft:stone"),
                AdvancementFrame.parse(section.getString("frame", "task")),
                section.getString("parent", "root").equals(rootId()) ? "root" : section.getString("parent", "root"),
                display == null ? 0 : display.getDouble("x"),
                display == null ? 0 : display.getDouble("y"),
                List.copyOf(conditions),
                section.getBoolean("hidden", false),
                section.getBoolean("show-toast", plugin.getConfig().getBoolean("defaults.show-toast", true)),
                section.getBoolean("announce-chat", plugin.getConfig().getBoolean("defaults.announce-chat", false)),
                section.getBoolean("enabled", true),
                rewards);
    }

    /** 防止 Bukkit 把 double 1.9 静默截断成 1。 */
    private int strictInt(Object value, int fallback) {
        // An absent key gives the fallback.
        if (value == null) {
            return fallback;
        }
        // Accepts only finite whole numbers that fit an int. 3.0 gives 3, 1.9 throws because 1.9
        // != 1, and 1e10 throws because intValue differs from the double. A string such as "5" is
        // not a Number and throws.
        if (value instanceof Number number && Double.isFinite(number.doubleValue())
                && number.doubleValue() == number.intValue()) {
            return number.intValue();
        }
        throw new IllegalArgumentException("整数配置非法: " + value);
    }

    /**
     * Root advancement id from config.yml, default "root"; both this and the literal "root" are
     * reserved.
     */
    public String rootId() {
        return plugin.getConfig().getString("root.id", "root");
    }

    public long revision() {
        return revision;
    }

    /**
     * Example: "mining/first_ore" passes, while "a//b", "/a" and "a/" fail on an empty segment.
     * The -1 limit keeps the trailing empty string of "a/". At most 128 characters.
     */
    public static boolean validId(String id) {
        return id != null && id.length() <= 128 && ID_PATTERN.matcher(id).matches() && Arrays.stream(id.split("/", -1))
                .noneMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."));
    }

    /**
     * Collects every field-level error rather than stopping at the first, so one load reports all
     * problems of an entry.
     */
    private List<String> validateOne(AchievementDefinition definition) {
        List<String> errors = new ArrayList<>();
        if (!validId(definition.id()) || definition.id().equals("root") || definition.id().equals(rootId())) {
            errors.add("ID 非法，只允许小写字母、数字、_/-");
        }
        Material icon = Material.matchMaterial(definition.icon());
        // The icon needs a parsable namespaced key and a Material that is an item, not just a
        // block.
        if (AutomaticConditions.namespacedKey(definition.icon()) == null || icon == null || !icon.isItem()) {
            errors.add("图标不是有效物品: " + definition.icon());
        }
        if (definition.conditions().isEmpty()) {
            errors.add("至少需要一个条件");
        }
        if (definition.conditions().size() > 64 || definition.name().length() > 256
                || definition.description().length() > 2048
                || !Double.isFinite(definition.x()) || !Double.isFinite(definition.y())) {
            errors.add("条件数量、显示文字长度或坐标非法");
        }
        for (ConditionDefinition condition : definition.conditions()) {
            errors.addAll(AutomaticConditions.validate(condition));
            if (!Double.isFinite(condition.target()) || condition.target() <= 0) {
                errors.add("条件 " + condition.type() + " 的目标必须为正有限数且单位有效");
            }
            // Only these four types name a material: mine_block needs a block, and the other three
            // need an item.
            String materialKey = switch (condition.type()) {
                case MINE_BLOCK -> condition.string("block", "");
                case COLLECT_ITEM, OBTAIN_ITEM, CRAFT_ITEM -> condition.string("item", "");
                default -> null;
            };
            if (materialKey != null) {
                Material material = Material.matchMaterial(materialKey);
                if (AutomaticConditions.namespacedKey(materialKey) == null || material == null
                        || (condition.type() == ConditionType.MINE_BLOCK ? !material.isBlock() : !material.isItem())) {
                    errors.add("条件 " + condition.type() + " 的物品/方块无效: " + materialKey);
                }
            }
            if (condition.type() == ConditionType.KILL_MOB || condition.type() == ConditionType.BREED_MOB) {
                String entity = condition.string("entity", "");
                // "*" accepts any entity. Otherwise the value must equal a living entity type's
                // full key exactly, such as "minecraft:zombie"; a bare "zombie" fails the string
                // comparison.
                if (!entity.equals("*") && Arrays.stream(EntityType.values())
                        .noneMatch(type -> type.isAlive() && type.getKey().toString().equals(entity))) {
                    errors.add("生物 ID 无效: " + entity);
                }
            }
            if (condition.type() == ConditionType.VISIT_DIMENSION
                    && AutomaticConditions.namespacedKey(condition.string("dimension", "")) == null) {
                errors.add("维度 ID 无效");
            }
            if (condition.type() == ConditionType.REACH_LOCATION) {
                if (condition.string("world", "").isBlank()) {
                    errors.add("区域必须指定 world");
                }
                for (String axis : List.of("x", "y", "z")) {
                    // Each axis must be present and finite; the NaN fallback makes a missing axis
                    // fail the finiteness test as well.
                    if (!condition.parameters().containsKey(axis) || !Double.isFinite(condition.number(axis, Double.NaN))) {
                        errors.add("区域必须指定有限坐标 " + axis);
                    }
                }
                // Radius defaults to 5 when absent, and zero is allowed.
                if (!Double.isFinite(condition.number("radius", 5)) || condition.number("radius", 5) < 0) {
                    errors.add("区域半径非法");
                }
            }
        }
        if (definition.rewards().experience() < 0 || definition.rewards().experience() > 1_000_000) {
            errors.add("经验奖励必须为 0 到 1000000");
        }
        if (definition.rewards().items().size() > 64 || definition.rewards().commands().size() > 64) {
            errors.add("奖励条目过多");
        }
        for (String command : definition.rewards().commands()) {
            // Each command must be non-blank, a single line, and at most 1024 characters.
            if (command.isBlank() || command.length() > 1024 || command.contains("\n") || command.contains("\r")) {
                errors.add("奖励命令为空、超长或包含换行");
            }
        }
        for (RewardDefinition.RewardItem item : definition.rewards().items()) {
            Material material = Material.matchMaterial(item.material());
            // Amount must be 1 to 4096, and the material must resolve to an item.
            if (material == null || !material.isItem() || item.amount() < 1 || item.amount() > 4096) {
                errors.add("奖励物品无效: " + item.material() + " x" + item.amount());
            }
        }
        return errors;
    }

    /**
     * Topological sort over dependencies: an entry's parent unless it is root, plus every
     * complete_achievement target. An entry is invalid if a dependency is absent from map or if it
     * is enabled while a dependency is disabled. Entries the sort never reaches sit on or behind a
     * cycle or a missing dependency, and entries more than 256 parent levels deep are also
     * invalid. Invalidity then spreads to all transitive dependents, and each invalid entry is
     * removed with one error.
     */
    private void validateGraph(Map<String, AchievementDefinition> map, List<String> errors) {
        Map<String, Set<String>> dependencies = new HashMap<>();
        Map<String, List<String>> consumers = new HashMap<>();
        Set<String> invalid = new HashSet<>();
        Map<String, Integer> indegree = new HashMap<>();
        for (AchievementDefinition definition : map.values()) {
            // A set keeps a parent that is also named by a condition from being counted twice, so
            // indegree equals the number of distinct dependencies.
            Set<String> required = new HashSet<>();
            if (!definition.parent().equals("root")) {
                required.add(definition.parent());
            }
            for (ConditionDefinition c : definition.conditions()) {
                if (c.type() == ConditionType.COMPLETE_ACHIEVEMENT) {
                    required.add(c.string("achievement", ""));
                }
            }
            dependencies.put(definition.id(), required);
            indegree.put(definition.id(), required.size());
            for (String dependency : required) {
                consumers.computeIfAbsent(dependency, ignored -> new ArrayList<>()).add(definition.id());
                AchievementDefinition parent = map.get(dependency);
                // Missing here includes entries that validateOne already rejected.
                if (parent == null || (definition.enabled() && !parent.enabled())) {
                    invalid.add(definition.id());
                }
            }
        }
        Deque<String> ready = new ArrayDeque<>();
        // HashMap order, so processing does not follow definition order. Depths are still right
        // because an entry becomes ready only after all its dependencies, including its parent,
        // have been processed.
        indegree.forEach((id, count) -> {
            if (count == 0) {
                ready.add(id);
            }
        });
        Set<String> visited = new HashSet<>();
        Map<String, Integer> depth = new HashMap<>();
        while (!ready.isEmpty()) {
            String id = ready.remove();
            visited.add(id);
            // Depth follows only the parent chain: a child of root is 1 and its child is 2. The
            // parent's depth is already stored because it was processed first.
            int level = map.get(id).parent().equals("root") ? 1 : depth.getOrDefault(map.get(id).parent(), 0) + 1;
            depth.put(id, level);
            if (level > 256) {
                invalid.add(id);
            }
            for (String consumer : consumers.getOrDefault(id, List.of())) {
                if (indegree.compute(consumer, (key, count) -> count - 1) == 0) {
                    ready.add(consumer);
                }
            }
        }
        // Unvisited entries are cycle members or entries still waiting on a dependency that never
        // became ready.
        for (String id : map.keySet()) {
            if (!visited.contains(id)) {
                invalid.add(id);
            }
        }
        // Breadth-first spread over consumers. Example: if a is invalid, b has parent a and c
        // completes b, then b and c become invalid too. invalid.add returns false for entries
        // already present, so each is queued once.
        ready.addAll(invalid);
        while (!ready.isEmpty()) {
            for (String consumer : consumers.getOrDefault(ready.remove(), List.of())) {
                if (invalid.add(consumer)) {
                    ready.add(consumer);
                }
            }
        }
        // The set is a HashSet, so error order is unspecified.
        for (String id : invalid) {
            errors.add("成就 " + id + ": 依赖缺失、禁用、循环或树深度超过 256，已隔离");
            map.remove(id);
        }
    }

    /**
     * Read-only view of the map held at call time; a later apply swaps the field, so an old view
     * keeps showing the old map.
     */
    public Map<String, AchievementDefinition> definitions() {
        return Collections.unmodifiableMap(definitions);
    }
    public AchievementDefinition get(String id) {
        return definitions.get(id);
    }
    public ValidationResult lastValidation() {
        return lastValidation;
    }

    public record LoadResult(LinkedHashMap<String, AchievementDefinition> definitions,
                             ValidationResult validation) {}

    /**
     * Returns false for an invalid or reserved id, or for an id already present on disk. Otherwise
     * it appends a placeholder entry with one manual condition, creating the achievements section
     * if needed, and saves.
     */
    public boolean createSkeleton(String id) throws IOException {
        if (!validId(id) || id.equals("root") || id.equals(rootId())) {
            return false;
        }
        File file = new File(plugin.getDataFolder(), "advancements.yml");
        YamlConfiguration yaml = StrictYaml.read(file.toPath(), true);
        ConfigurationSection root = yaml.getConfigurationSection("achievements");
        if (root == null) {
            root = yaml.createSection("achievements");
        }
        if (root.contains(id)) {
            return false;
        }
        ConfigurationSection node = root.createSection(id);
        node.set("name", id);
        node.set("description", "请编辑成就描述");
        node.set("icon", "minecraft:stone");
        node.set("frame", "task");
        node.set("parent", "root");
        // Starts disabled; setEnabled can flip it after editing.
        node.set("enabled", false);
        node.set("conditions", List.of(Map.of("type", "manual")));
        ConfigurationSection display = node.createSection("display");
        display.set("x", 1);
        display.set("y", 0);
        ConfigurationSection reward = node.createSection("rewards");
        reward.set("experience", 0);
        reward.set("items", List.of());
        reward.set("commands", List.of());
        StrictYaml.save(yaml, file.toPath());
        return true;
    }

    /**
     * Refuses while any loaded definition has this id as parent. It then checks the file itself,
     * which may differ from what was loaded, where any child or complete_achievement reference
     * also blocks deletion.
     */
    public DeleteResult delete(String id) throws IOException {
        if (id.equals("root") || id.equals(rootId()) || !validId(id)) {
            return new DeleteResult(false, "根进度不可删除或 ID 非法");
        }
        for (AchievementDefinition definition : definitions.values()) {
            if (definition.parent().equals(id)) {
                return new DeleteResult(false, "仍有子成就: " + definition.id());
            }
        }
        File file = new File(plugin.getDataFolder(), "advancements.yml");
        YamlConfiguration yaml = StrictYaml.read(file.toPath(), true);
        ConfigurationSection root = yaml.getConfigurationSection("achievements");
        if (root != null && root.contains(id)) {
            for (String other : root.getKeys(false)) {
                ConfigurationSection node = root.getConfigurationSection(other);
                if (node != null) {
                    if (node.getString("parent", "root").equals(id)) {
                        return new DeleteResult(false, "磁盘配置仍有子成就: " + other);
                    }
                    for (Map<?, ?> c : node.getMapList("conditions")) {
                        // Matches only a type written exactly as the lowercase string
                        // complete_achievement.
                        if ("complete_achievement".equals(c.get("type")) && id.equals(c.get("achievement"))) {
                            return new DeleteResult(false, "仍被条件引用: " + other);
                        }
                    }
                }
            }
            // Setting null removes the key from the section.
            root.set(id, null);
            StrictYaml.save(yaml, file.toPath());
            return new DeleteResult(true, "");
        }
        return new DeleteResult(false, "成就不存在");
    }

    /**
     * Returns false without saving when achievements or the id's section is missing.
     */
    public boolean setEnabled(String id, boolean enabled) throws IOException {
        File file = new File(plugin.getDataFolder(), "advancements.yml");
        YamlConfiguration yaml = StrictYaml.read(file.toPath(), true);
        ConfigurationSection root = yaml.getConfigurationSection("achievements");
        ConfigurationSection node = root == null ? null : root.getConfigurationSection(id);
        if (node == null) {
            return false;
        }
        node.set("enabled", enabled);
        StrictYaml.save(yaml, file.toPath());
        return true;
    }

    /**
     * reason is empty on success.
     */
    public record DeleteResult(boolean success, String reason) {}
}
