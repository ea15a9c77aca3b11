/*
 * Drives the isa command from the console and from players on a test server whose advancements.yml
 * starts as ACHIEVEMENTS. Each test checks the replies, the granted state, the experience paid,
 * the files written and the audit rows in data.db. Every test gets a fresh temporary folder, and
 * the plug-in is started in start and stopped in stop. Harness reads replies only after ticking
 * the server with the database thread drained, so asynchronous answers and audit inserts are
 * already visible. Admin checks use the operators that join creates, and guest removes that status
 * to show what an ordinary sender gets.
 */
package top.pelnonex.serveradvancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Five entries shaped to the tests: alpha pays 3 experience, beta is disabled and a child of
     * alpha, and gamma depends on delta through a complete_achievement condition. epsilon pays 4
     * with allow-reclaim, so a repeated give pays it again.
     */
    static final String ACHIEVEMENTS = """
            achievements:
              alpha:
                name: 阿尔法
                description: 第一个
                icon: minecraft:stone
                conditions: [{type: manual}]
                rewards: {experience: 3}
              beta:
                name: 贝塔
                icon: minecraft:stone
                parent: alpha
                enabled: false
                conditions: [{type: manual}]
              gamma:
                icon: minecraft:stone
                conditions: [{type: complete_achievement, achievement: delta}]
              delta:
                icon: minecraft:stone
                conditions: [{type: manual}]
              epsilon:
                icon: minecraft:stone
                conditions: [{type: manual}]
                rewards: {experience: 4, allow-reclaim: true}
            """;
    @TempDir Path folder;
    private Harness harness;

    @BeforeEach
    void start() throws Exception {
        harness = new Harness(folder).write("advancements.yml", ACHIEVEMENTS).start();
    }

    @AfterEach
    void stop() throws Exception {
        harness.stop();
    }

    /**
     * join makes every player an operator, so the flag is cleared afterwards to get a sender
     * without admin rights.
     */
    private Player guest() {
        Player guest = harness.join("Guest");
        guest.setOp(false);
        return guest;
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        List<String> full = harness.console("isa");
        // An admin gets four help lines, and an unknown subcommand falls back to the same help. A
        // guest sees only the first two, which are the lines not reserved for admins.
        assertEquals(4, full.size());
        assertEquals(full, harness.console("isa nonsense"));
        assertEquals(full.subList(0, 2), harness.command(guest(), "isa help"));
    }

    @Test
    void listShowsEveryAchievementAndMarksDisabledOnes() {
        List<String> lines = harness.console("isa list");
        // 16 covers more than the five entries written here, and fun_end in the list is one the
        // plug-in adds by itself.
        assertEquals("已配置成就（16）", lines.get(0));
        assertTrue(lines.containsAll(List.of("- alpha：阿尔法", "- beta：贝塔 [禁用]", "- fun_end：终末之地")));
    }

    @Test
    void infoDescribesAnAchievement() {
        // alpha declares no parent and is reported with parent root, and its single manual
        // condition gives the condition count 1.
        assertEquals(List.of("阿尔法 (alpha)", "第一个", "父级=root 类型=task 条件=1 启用=true"), harness.console("isa info alpha"));
        assertEquals(List.of("未知成就：nope"), harness.console("isa info nope"));
    }

    @Test
    void progressShowsDoneOverTotalAndCounters() {
        harness.join("Alex");
        harness.console("isa give Alex alpha");
        List<String> lines = harness.console("isa progress Alex");
        assertEquals("Alex：完成 1/16", lines.get(0));
        // Counters are listed with two decimals, as the overworld visit recorded for this player
        // shows.
        assertTrue(lines.contains("- visit_dimension:minecraft:overworld = 1.00"));
        // Bob never joined, so there is nothing to show.
        assertEquals(List.of("玩家不在线或不存在：Bob"), harness.console("isa progress Bob"));
    }

    @Test
    void giveGrantsOnceAndIsAudited() throws Exception {
        Player alex = harness.join("Alex");
        assertEquals(List.of("已授予 Alex 成就 alpha"), harness.console("isa give Alex alpha"));
        // A second give reports alpha as already done and pays nothing, so the experience stays at
        // the 3 of one payment.
        assertEquals(List.of("Alex 已完成成就 alpha"), harness.console("isa give Alex alpha"));
        assertEquals(3, alex.getTotalExperience());
        assertEquals(List.of("你没有权限执行此操作"), harness.command(guest(), "isa give Alex alpha"));
        // Both console requests are audited even though the second paid nothing, while the refused
        // guest request leaves no row. target holds the player's UUID and detail holds the
        // achievement id.
        assertEquals(List.of("CONSOLE|GIVE_REQUEST|" + alex.getUniqueId() + "|alpha", "CONSOLE|GIVE_REQUEST|" + alex.getUniqueId() + "|alpha"),
                harness.query("SELECT actor, action, target, detail FROM audit"));
    }

    @Test
    void revokeThenGiveRestoresWithoutPayingUnlessReclaimIsAllowed() throws Exception {
        Player alex = harness.join("Alex");
        for (String id : List.of("alpha", "epsilon")) {
            harness.console("isa give Alex " + id);
            assertEquals(List.of("已撤销 Alex 的成就 " + id), harness.console("isa revoke Alex " + id));
            assertFalse(harness.done(alex, id));
            assertEquals(List.of("已授予 Alex 成就 " + id), harness.console("isa give Alex " + id));
            assertTrue(harness.done(alex, id));
        }
        // alpha pays once, because its completed reward record yields no reward on the repeated
        // give. epsilon allows reclaim, so the second give reserves again and pays 4 a second
        // time: 3 + 4 + 4 = 11.
        assertEquals(3 + 4 + 4, alex.getTotalExperience());
        assertEquals(List.of("alpha", "epsilon"), harness.query("SELECT detail FROM audit WHERE action = 'REVOKE'"));
    }

    @Test
    void reloadReadsMessagesAndRefusesChangesThatNeedARestart() throws Exception {
        // Only a message text changes, so the reload succeeds and its reply already uses the new
        // wording.
        harness.write("messages.yml", harness.read("messages.yml").replace("已重载消息", "重载完成"));
        assertEquals(List.of("重载完成，成就定义未变化（16 个）"), harness.console("isa reload"));
        // A changed achievement name is refused with the restart hint instead of being applied
        // live.
        harness.write("advancements.yml", ACHIEVEMENTS.replace("阿尔法", "阿尔法二"));
        assertTrue(harness.console("isa reload").get(0).contains("请重启服务器"));
        harness.write("advancements.yml", ACHIEVEMENTS);
        // A changed flush interval in config.yml is likewise refused until a restart.
        harness.write("config.yml", harness.read("config.yml").replace("flush-interval-seconds: 30", "flush-interval-seconds: 60"));
        assertTrue(harness.console("isa reload").get(0).contains("请重启服务器"));
        harness.write("config.yml", harness.read("config.yml").replace("60", "30"));
        // Appending a second alpha under achievements makes a duplicate key, which the strict YAML
        // read rejects. The reload therefore fails, and the definitions loaded before stay in use.
        harness.write("advancements.yml", ACHIEVEMENTS + "  alpha: {}\n");
        assertTrue(harness.console("isa reload").get(0).startsWith("重载失败"));
        assertEquals("阿尔法 (alpha)", harness.console("isa info alpha").get(0));
        // Each of the four reloads is audited, including the refused and the failed ones.
        assertEquals(4, harness.query("SELECT action FROM audit WHERE action = 'RELOAD'").size());
    }

    @Test
    void createWritesADisabledSkeletonAndRefusesBadIds() throws Exception {
        assertTrue(harness.console("isa create new_one").get(0).startsWith("已创建成就骨架 new_one"));
        // These are refused: a dot, the reserved root id, an id that already exists, and slashes.
        for (String id : List.of("my.thing", "root", "alpha", "a//b")) assertTrue(harness.console("isa create " + id).get(0).startsWith("ID 非法"), id);
        harness.stop();
        // The new skeleton shows in the list only after a restart, named by its id and marked
        // disabled.
        harness.start();
        assertTrue(harness.console("isa list").contains("- new_one：new_one [禁用]"));
        // Only the successful create leaves an audit row.
        assertEquals(List.of("CREATE|new_one"), harness.query("SELECT action, target FROM audit WHERE action = 'CREATE'"));
    }

    @Test
    void deleteNeedsConfirmAndRefusesWhileSomethingDependsOnIt() throws Exception {
        // Without the confirm word nothing is deleted, and the reply names the exact command to
        // run.
        assertEquals(List.of("确认删除请执行 /isa delete beta confirm"), harness.console("isa delete beta"));
        // beta still names alpha as its parent.
        assertEquals(List.of("无法删除: 仍有子成就: beta"), harness.console("isa delete alpha confirm"));
        // gamma's condition still points at delta.
        assertEquals(List.of("无法删除: 仍被条件引用: gamma"), harness.console("isa delete delta confirm"));
        // Uppercase CONFIRM is accepted, so the word is matched regardless of case.
        assertEquals(List.of("已删除成就 beta，重启后生效"), harness.console("isa delete beta CONFIRM"));
        assertFalse(harness.read("advancements.yml").contains("beta:"));
        assertEquals(List.of("DELETE|beta"), harness.query("SELECT action, target FROM audit WHERE action = 'DELETE'"));
    }

    @Test
    void validateReportsACleanFile() {
        assertEquals(List.of("配置校验通过，共 16 个成就"), harness.console("isa validate"));
    }

    @Test
    void backupFlushesStatisticsAndWritesACopy() throws Exception {
        Player alex = harness.join("Alex");
        // Breaking the block at the player's feet, which is air on this test world, counts
        // mine_block:minecraft:air once.
        harness.server.getPluginManager().callEvent(new BlockBreakEvent(alex.getLocation().getBlock(), alex));
        List<String> reply = harness.console("isa backup");
        assertTrue(reply.get(0).startsWith("数据库已备份到 "), reply::toString);
        // The backup path is taken from the reply, and a copy holding 1.0 shows that the in-memory
        // counter was flushed before the copy was made.
        String copy = reply.get(0).substring("数据库已备份到 ".length());
        try (ResultSet row = DriverManager.getConnection("jdbc:sqlite:" + copy).createStatement()
                .executeQuery("SELECT value FROM statistics WHERE stat_key = 'mine_block:minecraft:air'")) {
            assertTrue(row.next());
            assertEquals(1.0, row.getDouble(1));
        }
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() {
        var console = harness.server.getConsoleSender();
        // The console holds every permission and gets all 12 subcommands.
        assertEquals(12, harness.server.tabComplete(console, "isa ").size());
        assertEquals(List.of("give"), harness.server.tabComplete(console, "isa gi"));
        Player guest = guest();
        // A guest is offered only three subcommands and gets no player names after a give it may
        // not use.
        assertEquals(List.of("help", "info", "list"), harness.server.tabComplete(guest, "isa "));
        assertEquals(List.of(), harness.server.tabComplete(guest, "isa give "));
        assertEquals(List.of("Guest"), harness.server.tabComplete(console, "isa give "));
        // AL matches alpha regardless of case.
        assertEquals(List.of("alpha"), harness.server.tabComplete(console, "isa revoke Guest AL"));
        assertEquals(List.of("confirm"), harness.server.tabComplete(console, "isa delete beta "));
    }
}
