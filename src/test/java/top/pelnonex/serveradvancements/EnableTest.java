/*
 * Checks plug-in start and stop on a test server. It covers the files written on a first start,
 * the single merge of the bundled fun catalog into advancements.yml with one backup of the file
 * taken before it, and the registration of advancements with Bukkit. It also covers the refusal to
 * enable on a bad config.yml, and statistics that survive a stop and a restart. Each test builds
 * its own Harness, so stop skips the shutdown when a test failed before one was made.
 */
package top.pelnonex.serveradvancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EnableTest {
    @TempDir Path folder;
    private Harness harness;

    @AfterEach
    void stop() throws Exception {
        if (harness != null) harness.stop();
    }

    /**
     * Finds the backups of advancements.yml taken before a fun catalog merge, by their name prefix
     * in the data folder.
     */
    private static List<Path> backups(Harness harness) throws Exception {
        try (Stream<Path> files = Files.list(harness.data("."))) {
            return files.filter(file -> file.getFileName().toString().startsWith("advancements-before-fun-")).toList();
        }
    }

    @Test
    void firstStartWritesFilesMergesTheCatalogOnceAndRegistersEverything() throws Exception {
        harness = new Harness(folder).start();
        assertTrue(harness.plugin.isEnabled());
        for (String file : List.of("config.yml", "messages.yml", "data.db")) assertTrue(Files.exists(harness.data(file)), file);
        String merged = harness.read("advancements.yml");
        // The merged file carries the catalog version marker and entries from the catalog.
        assertTrue(merged.contains("bundled-fun-catalog-version: 1") && merged.contains("fun_gourmet:") && merged.contains("stone_age:"));
        assertEquals(1, backups(harness).size());
        assertTrue(harness.logged(Level.INFO, "注册 26 个原版进度"));
        assertNotNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("root")));
        assertNotNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("fun_end")));
        // Exactly one header line reports 25 configured achievements.
        assertEquals(1, harness.console("isa list").stream().filter(line -> line.startsWith("已配置成就（25）")).count());
        harness.stop();

        harness.start();
        // A second start leaves the file exactly as it was and takes no new backup, so the merge
        // runs only once.
        assertEquals(merged, harness.read("advancements.yml"));
        assertEquals(1, backups(harness).size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"root:\n  icon: minecraft:water\n", "root:\n  id: a\nroot:\n  id: b\n", "root:\n  id: Bad Id\n"})
    void aBadGlobalConfigDisablesThePluginBeforeTheDatabaseOpens(String config) throws Exception {
        harness = new Harness(folder).write("config.yml", config).start();
        assertFalse(harness.plugin.isEnabled());
        // A missing data.db proves that the config check runs before the database is opened.
        assertFalse(Files.exists(harness.data("data.db")));
        assertTrue(harness.logs.stream().anyMatch(line -> line.startsWith("SEVERE") && (line.contains("全局配置非法") || line.contains("root.id 非法"))), harness.logs::toString);
    }

    @Test
    void stopFlushesStatisticsAndUnregistersAndARestartBringsTheCountersBack() throws Exception {
        harness = new Harness(folder).start();
        Player player = harness.join("Alex");
        // Three breaks of the air block, then one after turning it to stone, give two counters of
        // 3.0 and 1.0.
        for (int i = 0; i < 3; i++) {
            harness.server.getPluginManager().callEvent(new BlockBreakEvent(player.getLocation().getBlock(), player));
        }
        player.getLocation().getBlock().setType(Material.STONE);
        harness.server.getPluginManager().callEvent(new BlockBreakEvent(player.getLocation().getBlock(), player));
        // stop disables the plug-in, unregisters its advancements and writes the counters still
        // held in memory to data.db.
        harness.stop();
        assertFalse(harness.plugin.isEnabled());
        assertNull(Bukkit.getAdvancement(harness.plugin.advancementManager().key("root")));
        assertEquals(List.of("1.0"), harness.query("SELECT value FROM statistics WHERE stat_key = 'mine_block:minecraft:stone'"));
        assertEquals(List.of("3.0"), harness.query("SELECT value FROM statistics WHERE stat_key = 'mine_block:minecraft:air'"));

        harness.start();
        Player again = harness.join("Alex");
        // After the restart the counter is loaded back on join, and first_steps is still done for
        // the returning player.
        assertEquals(1.0, harness.plugin.statistics().get(again.getUniqueId(), "mine_block:minecraft:stone"));
        assertTrue(again.hasPlayedBefore() && harness.done(again, "first_steps"));
    }
}
