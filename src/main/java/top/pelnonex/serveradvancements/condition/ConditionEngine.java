/*
 * Turns gameplay observations into stored statistics and decides when a player has met an
 * achievement's conditions. record, mark, setLevel, event and observeEnvironment write through
 * StatisticsService. The first four then re-evaluate only the definitions indexed under the key
 * they changed, while evaluate re-checks every definition. A definition completes when satisfied()
 * accepts all its conditions. Completion goes through RewardService with an advancement award and
 * a follow-up evaluate on the main thread, so achievements that depend on this one can chain.
 * Evaluation and completion are skipped while a player's statistics are not ready.
 */
package top.pelnonex.serveradvancements.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

import top.pelnonex.serveradvancements.advancement.AdvancementManager;
import top.pelnonex.serveradvancements.config.ConfigurationManager;
import top.pelnonex.serveradvancements.model.AchievementDefinition;
import top.pelnonex.serveradvancements.model.ConditionDefinition;
import top.pelnonex.serveradvancements.model.ConditionType;
import top.pelnonex.serveradvancements.reward.RewardService;
import top.pelnonex.serveradvancements.statistics.StatisticsService;

public final class ConditionEngine {
    private final JavaPlugin plugin;
    private final ConfigurationManager configuration;
    private final StatisticsService statistics;
    private final AdvancementManager advancements;
    private final RewardService rewards;
    /**
     * The configuration revision the index below was built from; Long.MIN_VALUE forces a rebuild
     * on first use.
     */
    private long indexedRevision = Long.MIN_VALUE;
    /**
     * Definitions grouped under each condition's statisticKey(); a definition appears once for
     * each matching condition, and the LinkedHashSet in evaluateAffected drops the repeats.
     */
    private final Map<String, List<AchievementDefinition>> byStatistic = new HashMap<>();
    /**
     * Definitions that have at least one REACH_LOCATION condition, each listed once.
     */
    private final List<AchievementDefinition> regions = new ArrayList<>();

    public ConditionEngine(JavaPlugin plugin, ConfigurationManager configuration, StatisticsService statistics,
                           AdvancementManager advancements, RewardService rewards) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.statistics = statistics;
        this.advancements = advancements;
        this.rewards = rewards;
    }

    public void record(Player player, ConditionType type, String discriminator, double amount) {
        // Kills and breeds also add to a "*" key, so one kill raises both
        // "kill_mob:<discriminator>" and "kill_mob:*", and definitions indexed under either key
        // are re-checked.
        if (type == ConditionType.KILL_MOB || type == ConditionType.BREED_MOB) {
            statistics.increment(player.getUniqueId(), key(type, "*"), amount);
        }
        statistics.increment(player.getUniqueId(), key(type, discriminator), amount);
        evaluateAffected(player, key(type, discriminator),
                type == ConditionType.KILL_MOB || type == ConditionType.BREED_MOB ? key(type, "*") : "");
    }

    public void mark(Player player, ConditionType type, String discriminator) {
        statistics.setMax(player.getUniqueId(), key(type, discriminator), 1);
        evaluateAffected(player, key(type, discriminator), "");
    }

    public void setLevel(Player player, int level) {
        statistics.setMax(player.getUniqueId(), "experience_level", level);
        evaluateAffected(player, "experience_level", "");
    }

    public void event(Player player, String event, String subject, int amount) {
        // Non-positive amounts are ignored; the re-check uses "event:<event>" without the subject,
        // because one condition covers many subjects.
        if (amount <= 0 || !AutomaticConditions.EVENTS.contains(event)) return;
        statistics.increment(player.getUniqueId(), "event:" + event + ":" + subject, amount);
        evaluateAffected(player, "event:" + event, "");
    }

    /** Samples altitude, biome and enclosing structures at the player's location. */
    public void observeEnvironment(Player player) {
        if (!statistics.isReady(player.getUniqueId())) return;
        Location location = player.getLocation();
        // Altitude is clamped at 0, so positions below zero store 0.
        statistics.setMax(player.getUniqueId(), "altitude", Math.max(0, location.getY()));
        statistics.setMax(player.getUniqueId(), "visit_biome:" + location.getBlock().getBiome().getKey(), 1);
        World world = location.getWorld();
        // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = -17 gives chunk
        // -2.
        int centerX = location.getBlockX() >> 4, centerZ = location.getBlockZ() >> 4;
        // Structures are only queried for an already loaded chunk.
        if (!world.isChunkLoaded(centerX, centerZ)) return;
        for (GeneratedStructure structure : world.getStructures(centerX, centerZ)) {
            BoundingBox box = structure.getBoundingBox();
            // The box is grown by 1 on each horizontal side and 2 vertically, so a player just
            // outside a structure's edge or on its roof still counts.
            if (!box.clone().expand(1, 2, 1).contains(location.toVector())) continue;
            // The world UID and minimum corner make each structure instance its own key, which
            // AutomaticConditions.current counts one by one.
            String identity = structure.getStructure().getKey() + ":" + world.getUID()
                    + ":" + (int) box.getMinX() + "," + (int) box.getMinY() + "," + (int) box.getMinZ();
            statistics.setMax(player.getUniqueId(), "structure:" + identity, 1);
        }
    }

    public void evaluate(Player player) {
        if (!statistics.isReady(player.getUniqueId())) return;
        for (AchievementDefinition definition : configuration.definitions().values()) {
            evaluateOne(player, definition);
        }
    }

    private void evaluateOne(Player player, AchievementDefinition definition) {
        // Disabled definitions, finished advancements and rewards already in flight are skipped so
        // that a definition is not completed twice.
        if (!definition.enabled() || advancements.isDone(player, definition.id())
                || rewards.isInFlight(player.getUniqueId(), definition.id())) return;
        if (satisfied(player, definition)) complete(player, definition);
    }

    private void evaluateAffected(Player player, String key, String wildcard) {
        if (!statistics.isReady(player.getUniqueId())) return;
        // The index is rebuilt lazily whenever the configuration revision has changed since the
        // last build.
        if (indexedRevision != configuration.revision()) {
            byStatistic.clear();
            regions.clear();
            for (AchievementDefinition definition : configuration.definitions().values()) {
                for (ConditionDefinition condition : definition.conditions()) {
                    byStatistic.computeIfAbsent(condition.statisticKey(), ignored -> new ArrayList<>()).add(definition);
                    if (condition.type() == ConditionType.REACH_LOCATION && !regions.contains(definition)) {
                        regions.add(definition);
                    }
                }
            }
            indexedRevision = configuration.revision();
        }
        // The LinkedHashSet keeps index order and drops a definition listed under both the exact
        // key and the wildcard key.
        Set<AchievementDefinition> affected = new LinkedHashSet<>(byStatistic.getOrDefault(key, List.of()));
        affected.addAll(byStatistic.getOrDefault(wildcard, List.of()));
        // Movement re-checks every definition that has a location condition.
        if (key.equals("move_distance")) affected.addAll(regions);
        for (AchievementDefinition definition : affected) evaluateOne(player, definition);
    }

    /**
     * Returns true only when a completion was started; the reward outcome is not awaited.
     */
    public boolean complete(Player player, AchievementDefinition definition) {
        if (!definition.enabled() || !statistics.isReady(player.getUniqueId())
                || advancements.isDone(player, definition.id())
                || rewards.isInFlight(player.getUniqueId(), definition.id())) return false;
        completeAsync(player, definition);
        return true;
    }

    public CompletableFuture<RewardService.Outcome> completeAsync(Player player, AchievementDefinition definition) {
        // RETRY_LATER covers disabled definitions and players whose statistics are not loaded yet.
        if (!definition.enabled() || !statistics.isReady(player.getUniqueId())) {
            return CompletableFuture.completedFuture(RewardService.Outcome.RETRY_LATER);
        }
        if (advancements.isDone(player, definition.id())) {
            return CompletableFuture.completedFuture(RewardService.Outcome.ALREADY_COMPLETE);
        }
        // RewardService gets two callbacks. The first awards the advancement. The second records
        // "achievement:<id>" and, while the plugin is enabled, schedules a full evaluate on the
        // main thread for a still-online player, so COMPLETE_ACHIEVEMENT conditions can follow.
        return rewards.complete(player, definition, () -> advancements.award(player, definition.id()), () -> {
            statistics.setMax(player.getUniqueId(), "achievement:" + definition.id(), 1);
            if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) evaluate(player);
            });
        });
    }

    private boolean satisfied(Player player, AchievementDefinition definition) {
        // All conditions must pass, and an empty list passes. The loop keeps going after a failure
        // so every REACH_LOCATION condition can still latch.
        boolean met = true;
        for (ConditionDefinition condition : definition.conditions()) {
            // A non-finite or non-positive target is never satisfied.
            if (!Double.isFinite(condition.target()) || condition.target() <= 0) { met = false; continue; }
            // MANUAL conditions never pass here; such definitions complete only through a direct
            // complete call.
            if (condition.type() == ConditionType.MANUAL) { met = false; continue; }
            if (condition.type() == ConditionType.REACH_LOCATION) {
                // Once reached, the location is latched at 1, so later checks pass without the
                // player staying there.
                if (statistics.get(player.getUniqueId(), condition.statisticKey()) < 1) {
                    if (!reached(player.getLocation(), condition)) { met = false; continue; }
                    statistics.setMax(player.getUniqueId(), condition.statisticKey(), 1);
                }
                continue;
            }
            if (condition.type() == ConditionType.COMPLETE_ACHIEVEMENT) {
                if (!advancements.isDone(player, condition.string("achievement", ""))) met = false;
                continue;
            }
            if (AutomaticConditions.current(player, condition, statistics) < condition.target()) {
                met = false;
            }
        }
        return met;
    }

    private boolean reached(Location location, ConditionDefinition condition) {
        // The world parameter may match either the world's key or its name, ignoring case; when it
        // is absent it defaults to the current world and always matches.
        if (!location.getWorld().getKey().toString().equalsIgnoreCase(
                condition.string("world", location.getWorld().getKey().toString()))
                && !location.getWorld().getName().equalsIgnoreCase(condition.string("world", location.getWorld().getName()))) {
            return false;
        }
        // A missing coordinate defaults to the player's own, so that axis is ignored; the radius
        // defaults to 5.
        double x = condition.number("x", location.getX()), y = condition.number("y", location.getY());
        double z = condition.number("z", location.getZ()), radius = condition.number("radius", 5);
        double dx = location.getX() - x, dy = location.getY() - y, dz = location.getZ() - z;
        // Compares squared distances: dx 3, dy 0, dz 4 is a distance of 5, which is inside the
        // default radius.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Maps a type and discriminator to its storage key. The four sampled types throw because they
     * have no counter to increment.
     */
    private String key(ConditionType type, String discriminator) {
        return switch (type) {
            case FIRST_JOIN -> "first_join";
            case ONLINE_TIME -> "online_time_ms";
            case MINE_BLOCK -> "mine_block:" + discriminator;
            case COLLECT_ITEM -> "collect_item:" + discriminator;
            case OBTAIN_ITEM -> "obtain_item:" + discriminator;
            case KILL_MOB -> "kill_mob:" + discriminator;
            case VISIT_DIMENSION -> "visit_dimension:" + discriminator;
            case MOVE_DISTANCE -> "move_distance";
            case REACH_LOCATION -> "reach_location:" + discriminator;
            case CRAFT_ITEM -> "craft_item:" + discriminator;
            case BREED_MOB -> "breed_mob:" + discriminator;
            case EXPERIENCE_LEVEL -> "experience_level";
            case COMPLETE_ACHIEVEMENT -> "achievement:" + discriminator;
            case MANUAL -> "manual";
            case VISIT_BIOME -> "visit_biome:" + discriminator;
            case ALTITUDE -> "altitude";
            case EVENT_COUNT, EVENT_DISTINCT -> "event:" + discriminator;
            case PLAYER_STATISTIC, VANILLA_ADVANCEMENT, INVENTORY_SET, VISIT_STRUCTURE -> throw new IllegalArgumentException(
                    "该条件使用原版状态或环境采样，不接受直接累计: " + type);
        };
    }
}
