/*
 * Checks the plug-in's rule-keeping paths one at a time: validation of advancements.yml, the merge
 * of a newer bundled catalog into an edited file, the reward reservation states in the database,
 * and the merge of statistics changed before a player's saved values load. Most tests start a
 * Harness on a per-test temporary folder, which the AfterEach hook stops. The catalog test calls
 * BundledCatalogInstaller directly and never starts a Harness.
 */
package top.pelnonex.serveradvancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.pelnonex.serveradvancements.config.BundledCatalogInstaller;
import top.pelnonex.serveradvancements.config.StrictYaml;
import top.pelnonex.serveradvancements.database.DatabaseManager;
import top.pelnonex.serveradvancements.database.DatabaseManager.Reservation;
import top.pelnonex.serveradvancements.statistics.StatisticsService;

class RulesTest {
    @TempDir Path folder;
    private Harness harness;

    @AfterEach
    void stop() throws Exception {
        if (harness != null) harness.stop();
    }

    /**
     * Submits the task to the plug-in's database and blocks on the future, so each step finishes
     * before the next; an exception thrown by the task comes back wrapped in ExecutionException,
     * which the reservation test relies on.
     */
    private <T> T db(Callable<T> task) throws Exception {
        return harness.plugin.database().submit(task).get();
    }

    @Test
    void eachBrokenDefinitionIsIsolatedAndReportedWhileTheRestRuns() throws Exception {
        // Apart from ok and off, every entry here is expected to be reported as broken, yet
        // starting the harness with all of them in one file must still succeed.
        harness = new Harness(folder).write("advancements.yml", """
                achievements:
                  ok: {icon: minecraft:stone, conditions: [{type: manual}]}
                  off: {icon: minecraft:stone, enabled: false, conditions: [{type: manual}]}
                  no_conditions: {icon: minecraft:stone}
                  bad_icon: {icon: minecraft:water, conditions: [{type: manual}]}
                  bad_type: {icon: minecraft:stone, conditions: [{type: teleport}]}
                  bare_entity: {icon: minecraft:stone, conditions: [{type: kill_mob, entity: zombie}]}
                  bad_unit: {icon: minecraft:stone, conditions: [{type: online_time, amount: 1, unit: days}]}
                  fraction: {icon: minecraft:stone, conditions: [{type: manual}], rewards: {items: [{item: minecraft:diamond, amount: 1.5}]}}
                  wide_distinct: {icon: minecraft:stone, conditions: [{type: event_distinct, event: eat_food, subjects: [minecraft:apple], amount: 2}]}
                  no_axis: {icon: minecraft:stone, conditions: [{type: reach_location, world: world, x: 1, y: 2}]}
                  bad_statistic: {icon: minecraft:stone, conditions: [{type: player_statistic, statistic: FLY}]}
                  bad_vanilla: {icon: minecraft:stone, conditions: [{type: vanilla_advancement, advancement: minecraft:root}]}
                  empty_keys: {icon: "", conditions: [{type: vanilla_advancement}, {type: visit_biome}, {type: mine_block}, {type: visit_dimension}]}
                  orphan: {icon: minecraft:stone, parent: missing, conditions: [{type: manual}]}
                  child_of_orphan: {icon: minecraft:stone, parent: orphan, conditions: [{type: manual}]}
                  loop_a: {icon: minecraft:stone, parent: loop_b, conditions: [{type: manual}]}
                  loop_b: {icon: minecraft:stone, parent: loop_a, conditions: [{type: manual}]}
                  on_under_off: {icon: minecraft:stone, parent: off, conditions: [{type: manual}]}
                  root: {icon: minecraft:stone, conditions: [{type: manual}]}
                """).start();
        // Each id must appear in a SEVERE log line and in the validate report, both times followed
        // by a colon; root is matched together with the word in front of it.
        List<String> broken = List.of("no_conditions", "bad_icon", "bad_type", "bare_entity", "bad_unit", "fraction", "wide_distinct", "no_axis",
                "bad_statistic", "bad_vanilla", "empty_keys", "orphan", "child_of_orphan", "loop_a", "loop_b", "on_under_off", "成就 root");
        List<String> report = harness.console("isa validate");
        for (String id : broken) {
            assertTrue(harness.logged(Level.SEVERE, id + ":"), id);
            assertTrue(report.stream().anyMatch(line -> line.startsWith("错误: ") && line.contains(id + ":")), id);
        }
        // empty_keys has five faults, an empty icon and four conditions that each lack their key,
        // and the report must carry a separate line for every one of them rather than stopping at
        // the first.
        for (String error : List.of("图标不是有效物品", "只允许 minecraft 原版进度键", "生物群系键无效", "条件 MINE_BLOCK 的物品/方块无效", "维度 ID 无效")) {
            assertTrue(report.stream().anyMatch(line -> line.contains("empty_keys: " + error)), error);
        }
        // One warning is expected to report that invalid achievements were isolated.
        assertTrue(harness.logged(Level.WARNING, "无效成就已隔离"));
        assertTrue(harness.console("isa list").get(0).startsWith("已配置成就（13）"));
        // Only a valid, enabled entry is registered as a server advancement; the disabled one and
        // the one rejected for its icon are not.
        assertNotNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("ok")));
        assertNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("off")));
        assertNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("bad_icon")));
    }

    @Test
    void aCatalogUpgradeTouchesOnlyUneditedEntriesAndNeverRestoresDeletedOnes() throws Exception {
        Path target = folder.resolve("advancements.yml");
        // The installed file is at catalog version 1: kept matches the previously shipped text,
        // edited was changed locally, admin exists only locally, and the shipped entry removed has
        // been deleted.
        Files.writeString(target, "bundled-fun-catalog-version: 1\nachievements:\n  kept: {name: old, extra: x}\n  edited: {name: mine}\n  admin: {name: own}\n");
        // previous is what version 1 shipped; it is the baseline that tells unedited entries from
        // edited ones.
        YamlConfiguration previous = StrictYaml.parse("achievements:\n  kept: {name: old, extra: x}\n  edited: {name: old}\n  removed: {name: old}\n", true);
        // Version 2 changes every shipped entry and adds one more.
        YamlConfiguration catalog = StrictYaml.parse("catalog-version: 2\nachievements:\n  kept: {name: new}\n  edited: {name: new}\n  removed: {name: new}\n  added: {name: new}\n", true);
        BundledCatalogInstaller.Result result = BundledCatalogInstaller.install(target, catalog, previous);
        // Only added counts as added and only kept as updated; edited is left alone and removed is
        // not brought back.
        assertEquals(1, result.added());
        assertEquals(1, result.updated());
        // Because the file changes, its content before the merge is backed up, and the backup
        // still holds the local edit.
        assertTrue(Files.readString(result.backup()).contains("edited: {name: mine}"));
        YamlConfiguration merged = StrictYaml.read(target, false);
        // kept is replaced as a whole, so the extra key from its old text is gone.
        assertEquals(Map.of("name", "new"), merged.getConfigurationSection("achievements.kept").getValues(false));
        assertEquals("mine", merged.getString("achievements.edited.name"));
        assertEquals("own", merged.getString("achievements.admin.name"));
        assertFalse(merged.contains("achievements.removed"));
        assertEquals("new", merged.getString("achievements.added.name"));
        // The version marker in the file is raised to the catalog's 2.
        assertEquals(2, merged.getInt("bundled-fun-catalog-version", 0));
        // A second install with the same inputs gives no backup path, since nothing is left to
        // change.
        assertNull(BundledCatalogInstaller.install(target, catalog, previous).backup());

        // With achievements as a plain number instead of a section, the install must fail with
        // IOException.
        Files.writeString(target, "achievements: 5\n");
        assertThrows(IOException.class, () -> BundledCatalogInstaller.install(target, catalog, previous));
    }

    @Test
    void releasedReservationsLeaveNoRecordAndUnclearStatesGoToReview() throws Exception {
        harness = new Harness(folder).start();
        DatabaseManager database = harness.plugin.database();
        UUID id = UUID.randomUUID();
        // A reservation released before its reward runs must leave no row at all.
        db(() -> database.reserveReward(id, "first", false));
        db(() -> { database.releaseUnexecutedReward(id, "first"); return null; });
        assertEquals(List.of(), harness.query("SELECT state FROM rewards WHERE achievement = 'first'"));

        // A reward that was started but never finished is unclear, so reserving it again returns
        // REVIEW_REQUIRED.
        db(() -> database.reserveReward(id, "interrupted", false));
        db(() -> database.startReward(id, "interrupted"));
        assertEquals(Reservation.REVIEW_REQUIRED, db(() -> database.reserveReward(id, "interrupted", true)));
        // Recording a failure does not clear the review state, and a later success for the same
        // reward is refused with an exception, seen here as ExecutionException.
        db(() -> { database.finishReward(id, "interrupted", false, "boom"); return null; });
        assertEquals(Reservation.REVIEW_REQUIRED, db(() -> database.reserveReward(id, "interrupted", true)));
        assertThrows(ExecutionException.class, () -> db(() -> { database.finishReward(id, "interrupted", true, "again"); return null; }));

        var alex = harness.join("Alex");
        // The grant comes in the same tick as the join and the player quits before any tick runs,
        // so the data never becomes ready; the last console line after ten ticks must be the
        // not-ready notice, and no reward row may exist.
        harness.server.dispatchCommand(harness.server.getConsoleSender(), "isa give Alex stone_age");
        harness.server.quit(alex);
        harness.ticks(10);
        assertTrue(harness.server.getConsoleMessages().get(harness.server.getConsoleMessages().size() - 1).startsWith("玩家数据尚未就绪"));
        assertEquals(List.of(), harness.query("SELECT state FROM rewards WHERE achievement = 'stone_age'"));
    }

    @Test
    void statisticsChangedBeforeLoadingMergeWithWhatWasSaved() throws Exception {
        harness = new Harness(folder).start();
        StatisticsService statistics = harness.plugin.statistics();
        UUID id = UUID.randomUUID();
        // The saved values are sum 5, max 10 and low 1, written before the service has loaded this
        // player.
        db(() -> { harness.plugin.database().saveStatistics(Map.of(id, Map.of("sum", 5.0, "max", 10.0, "low", 1.0))); return null; });
        statistics.increment(id, "sum", 2);
        statistics.setMax(id, "max", 3);
        statistics.setMax(id, "low", 4);
        statistics.increment(id, "sum", -1);
        // Before loading, the service holds only the pending changes: get gives 2 for sum, so the
        // -1 increment is not applied, and snapshot stays empty while isReady is false.
        assertFalse(statistics.isReady(id));
        assertEquals(2, statistics.get(id, "sum"));
        assertEquals(Map.of(), statistics.snapshot(id));
        assertTrue(statistics.loadAsync(id).get());
        // Loading merges the changes with the saved values: sum 5 + 2 = 7, max keeps 10 over 3,
        // and low takes 4 over 1.
        assertEquals(Map.of("sum", 7.0, "max", 10.0, "low", 4.0), statistics.snapshot(id));
        statistics.flushAllAsync().get();
        // After the flush, the database holds the merged values, one row per key.
        assertEquals(List.of("low|4.0", "max|10.0", "sum|7.0"), harness.query("SELECT stat_key, value FROM statistics ORDER BY stat_key"));
    }
}
