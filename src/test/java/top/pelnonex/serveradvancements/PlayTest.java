/*
 * Exercises the plug-in end to end through a Harness started on a per-test temporary folder. Each
 * test joins a player, fires Bukkit events or changes the player's position, level, inventory or
 * statistics, advances the harness by ticks, then checks statistic values, achievement completion,
 * console lines and player state. The call helper sends an event through the server's plugin
 * manager and then advances five ticks, so every event step gets the same short wait before its
 * assertions. Conditions that no event reports, such as level, biome or inventory, are checked
 * only after explicit tick waits. Tests that need their own achievements write advancements.yml on
 * the Harness before start, and the shared harness field is what the AfterEach hook stops.
 */
package top.pelnonex.serveradvancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayTest {
    /**
     * JUnit creates a new temporary directory for each test method and injects it here, so files
     * written by one test are not seen by the next.
     */
    @TempDir Path folder;
    private Harness harness;

    @AfterEach
    void stop() throws Exception {
        // The field stays null when a test fails before its Harness finished starting, because the
        // assignment happens only after start returns; the check keeps the hook from throwing in
        // that case.
        if (harness != null) harness.stop();
    }

    /**
     * A step whose effect needs more than these five ticks adds its own wait, as the nether and
     * online-time checks do.
     */
    private void call(Event event) {
        harness.server.getPluginManager().callEvent(event);
        harness.ticks(5);
    }

    /**
     * Reads the plug-in's statistics by player UUID and a key string; keys take forms such as
     * "visit_dimension:minecraft:overworld", "kill_mob:*" or "event:eat_food:minecraft:apple", as
     * the assertions below use them.
     */
    private double stat(Player player, String key) { return harness.plugin.statistics().get(player.getUniqueId(), key); }

    /**
     * Builds the location in the player's current world, so moves made with it never cross worlds.
     */
    private Location at(Player player, double x, double y, double z) { return new Location(player.getWorld(), x, y, z); }

    @Test
    void playCountsEveryCounterAndCompletesTheMatchingAchievements() throws Exception {
        harness = new Harness(folder).start();
        Player player = harness.join("Alex");
        // Joining alone completes first_steps and records one overworld visit; the 10 experience
        // points are expected right after the join, before any other event has been fired.
        assertTrue(harness.done(player, "first_steps"));
        assertEquals(1, stat(player, "visit_dimension:minecraft:overworld"));
        assertEquals(10, player.getTotalExperience());

        // Firing the event leaves the block in place, so the same stone block is broken sixteen
        // times and each call counts; stone_age is expected complete after the sixteenth.
        player.getLocation().getBlock().setType(Material.STONE);
        for (int i = 0; i < 16; i++) call(new BlockBreakEvent(player.getLocation().getBlock(), player));
        assertTrue(harness.done(player, "stone_age"));

        // One pickup of a 32-item stack must add 32, not 1, to the cobblestone counter, and that
        // single pickup completes collector.
        call(new EntityPickupItemEvent(player, new Item(new ItemStack(Material.COBBLESTONE, 32), player.getLocation())));
        assertEquals(32, stat(player, "obtain_item:minecraft:cobblestone"));
        assertTrue(harness.done(player, "collector"));

        LivingEntity zombie = new LivingEntity(EntityType.ZOMBIE, player.getLocation());
        // This first death has no killer and must not count; only the second, after setKiller,
        // may, so both the per-type counter and the "kill_mob:*" wildcard end at 1.
        call(new EntityDeathEvent(zombie));
        zombie.setKiller(player);
        call(new EntityDeathEvent(zombie));
        assertEquals(1, stat(player, "kill_mob:minecraft:zombie"));
        assertEquals(1, stat(player, "kill_mob:*"));

        // A single breed adds one to the per-type counter and one to the wildcard.
        call(new EntityBreedEvent(new LivingEntity(EntityType.COW, player.getLocation()), player));
        assertEquals(1, stat(player, "breed_mob:minecraft:cow"));
        assertEquals(1, stat(player, "breed_mob:*"));

        // A CRAFT_ITEM increment from 0 to 1 for crafting tables is counted as an obtained item,
        // which completes workbench.
        call(new PlayerStatisticIncrementEvent(player, Statistic.CRAFT_ITEM, 0, 1, Material.CRAFTING_TABLE));
        assertEquals(1, stat(player, "obtain_item:minecraft:crafting_table"));
        assertTrue(harness.done(player, "workbench"));

        // From the join position 0.5, 64, 0.5 to 3.5, 64, 4.5 is sqrt(3² + 4²) = 5 blocks. The
        // following jump of about 496.5 blocks to 500, 64, 0 must add nothing, so move_distance
        // stays exactly 5.
        player.moveTo(at(player, 3.5, 64, 4.5));
        player.moveTo(at(player, 500, 64, 0));
        assertEquals(5, stat(player, "move_distance"), 1e-9);

        // The test fires no event for entering world_nether; after ten ticks the nether
        // achievement must be done and the console must hold the broadcast naming Alex.
        player.moveTo(new Location(harness.server.getWorld("world_nether"), 0, 64, 0));
        harness.ticks(10);
        assertTrue(harness.done(player, "nether"));
        assertTrue(harness.server.getConsoleMessages().contains("[Server] Alex 踏入了下界！"));

        // setLevel fires no event here either, so experienced can only complete through a check
        // that runs within the five ticks.
        player.setLevel(30);
        harness.ticks(5);
        assertTrue(harness.done(player, "experienced"));

        // Two hundred ticks are expected to be enough for online time to be recorded as a positive
        // number of milliseconds.
        harness.ticks(200);
        assertTrue(stat(player, "online_time_ms") > 0);
    }

    @Test
    void theTimerSamplesPlaceStatisticsAdvancementsAndInventory() throws Exception {
        // latched needs level 5 and a position within 16 blocks of 1000, 64, 1000 in world.
        harness = new Harness(folder).write("advancements.yml", """
                achievements:
                  latched:
                    icon: minecraft:bell
                    conditions:
                      - {type: experience_level, amount: 5}
                      - {type: reach_location, world: world, x: 1000, y: 64, z: 1000, radius: 16}
                """).start();
        Player player = harness.join("Alex");
        // At 1005, 64, 1000 the player is 5 blocks from the target, inside the radius of 16, but
        // still at level 0, so latched must stay open through 200 ticks.
        player.moveTo(at(player, 1005, 64, 1000));
        harness.ticks(200);
        assertFalse(harness.done(player, "latched"));
        // The player leaves the radius before reaching level 5; completion after five ticks shows
        // that the location condition, once met, stays met.
        player.moveTo(at(player, 0, 210, 0));
        player.setLevel(5);
        harness.ticks(5);
        assertTrue(harness.done(player, "latched"));

        // Each of these changes is made without an event, with the player still at 0, 210, 0 from
        // the step above; all six fun_ achievements must complete during the 200 ticks that
        // follow.
        player.getLocation().getBlock().setBiome(Biome.DESERT);
        player.getWorld().addStructure(new GeneratedStructure(new Structure(NamespacedKey.minecraft("village_plains")), new BoundingBox(-20, 60, -20, 20, 209, 20)));
        player.setStatistic(Statistic.JUMP, null, 1000);
        // A vanilla advancement with the single criterion entered_end is loaded through the
        // server's unsafe values and then awarded to the player, for fun_end.
        var end = Bukkit.getUnsafe().loadAdvancement(NamespacedKey.minecraft("story/enter_the_end"), "{\"criteria\":{\"entered_end\":{\"trigger\":\"minecraft:changed_dimension\"}}}");
        player.getAdvancementProgress(end).awardCriteria("entered_end");
        player.getInventory().addItem(new ItemStack(Material.DIAMOND), new ItemStack(Material.EMERALD), new ItemStack(Material.GOLD_INGOT));
        harness.ticks(200);
        // Passing id as the assertion message names the achievement that did not complete.
        for (String id : List.of("fun_mountaineer", "fun_desert", "fun_villager", "fun_jumper", "fun_end", "fun_treasurer")) assertTrue(harness.done(player, id), id);
    }

    @Test
    void automaticEventsCountSumsAndDistinctSubjects() throws Exception {
        harness = new Harness(folder).start();
        Player player = harness.join("Alex");
        // Apple is eaten twice among these five items, so its own key ends at 2; fun_gourmet stays
        // open until the carrot is eaten.
        for (Material food : List.of(Material.APPLE, Material.BREAD, Material.APPLE, Material.COOKED_BEEF, Material.POTION)) call(new PlayerItemConsumeEvent(player, new ItemStack(food)));
        assertFalse(harness.done(player, "fun_gourmet"));
        call(new PlayerItemConsumeEvent(player, new ItemStack(Material.CARROT)));
        assertTrue(harness.done(player, "fun_gourmet"));
        assertEquals(2, stat(player, "event:eat_food:minecraft:apple"));

        // fun_chef stays open after the iron and beef extractions and completes only on the cod.
        call(new FurnaceExtractEvent(player, Material.IRON_INGOT, 40));
        call(new FurnaceExtractEvent(player, Material.COOKED_BEEF, 20));
        assertFalse(harness.done(player, "fun_chef"));
        call(new FurnaceExtractEvent(player, Material.COOKED_COD, 12));
        assertTrue(harness.done(player, "fun_chef"));

        // Three taming events for three different kinds of pet complete fun_pet_lover.
        for (EntityType pet : List.of(EntityType.WOLF, EntityType.CAT, EntityType.PARROT)) call(new EntityTameEvent(new LivingEntity(pet, player.getLocation()), player));
        assertTrue(harness.done(player, "fun_pet_lover"));

        // One catch of an entity and one catch of a ten-cod item stack together complete
        // fun_angler.
        call(new PlayerFishEvent(player, new LivingEntity(EntityType.ZOMBIE, player.getLocation()), PlayerFishEvent.State.CAUGHT_ENTITY));
        call(new PlayerFishEvent(player, new Item(new ItemStack(Material.COD, 10), player.getLocation()), PlayerFishEvent.State.CAUGHT_FISH));
        assertTrue(harness.done(player, "fun_angler"));

        // The refused placement is built with false; since the counter must be exactly 256 after
        // 256 accepted placements, the refused one adds nothing. The block at the player's feet is
        // air, hence the "minecraft:air" key.
        BlockPlaceEvent refused = new BlockPlaceEvent(player.getLocation().getBlock(), player, false);
        call(refused);
        for (int i = 0; i < 256; i++) call(new BlockPlaceEvent(player.getLocation().getBlock(), player, true));
        assertTrue(harness.done(player, "fun_builder"));
        assertEquals(256, stat(player, "event:place_block:minecraft:air"));

        // Calls go straight to the condition engine: the event name "dance" must leave no key at
        // all, and an eat_food call with amount 0 must leave the apple counter at 2.
        harness.plugin.conditionEngine().event(player, "dance", "minecraft:apple", 1);
        harness.plugin.conditionEngine().event(player, "eat_food", "minecraft:apple", 0);
        Map<String, Double> snapshot = harness.plugin.statistics().snapshot(player.getUniqueId());
        assertEquals(2, snapshot.get("event:eat_food:minecraft:apple"));
        assertFalse(snapshot.keySet().stream().anyMatch(key -> key.startsWith("event:dance")));
    }

    @Test
    void aCompletionPaysEachRewardOnceAndChainsItsDependent() throws Exception {
        // paid is granted only by command and carries every kind of reward; chained completes when
        // paid does; broken's reward command names no existing command.
        harness = new Harness(folder).write("advancements.yml", """
                achievements:
                  paid:
                    name: 付费
                    icon: minecraft:diamond
                    conditions: [{type: manual}]
                    rewards:
                      experience: 5
                      items: [{item: minecraft:diamond, amount: 70}]
                      commands: ['/say {player} {uuid}']
                      completion-message: 恭喜
                  chained:
                    name: 连锁
                    icon: minecraft:stone
                    conditions: [{type: complete_achievement, achievement: paid}]
                  broken:
                    icon: minecraft:stone
                    conditions: [{type: manual}]
                    rewards:
                      experience: 7
                      commands: ['nosuchcommand {player}']
                """).start();
        Player player = harness.join("Alex");
        // 35 full stacks of stone occupy 35 slots, leaving slot 35 as the only free one.
        player.getInventory().addItem(new ItemStack(Material.STONE, 35 * 64));
        // The console shows the reward command's say output with {player} and {uuid} filled in,
        // then the grant confirmation; the leading slash in the configured command does not stop
        // it from running.
        assertEquals(List.of("[Server] Alex " + player.getUniqueId(), "已授予 Alex 成就 paid"), harness.console("isa give Alex paid"));
        assertEquals(5, player.getTotalExperience());
        // Of the 70 diamonds, 64 fill slot 35 and the other 6 are expected as the first item
        // entity in the world.
        assertEquals(64, player.getInventory().getItem(35).getAmount());
        assertEquals(6, ((Item) player.getWorld().getEntities().get(0)).getItemStack().getAmount());
        // The player receives paid's completion message and the notice for chained, which
        // completed because paid did.
        assertTrue(player.getMessages().containsAll(List.of("恭喜", "成就达成：连锁")));
        assertTrue(harness.done(player, "chained"));

        // broken's command fails and the output reports PENDING/FAILED, yet the achievement still
        // counts as done.
        assertTrue(String.join("\n", harness.console("isa give Alex broken")).contains("PENDING/FAILED"));
        assertTrue(harness.done(player, "broken"));
        // After the revoke, granting broken again reports the same state but leaves it not done.
        // Total experience 12 is 5 from paid plus 7 from broken's first grant only.
        harness.console("isa revoke Alex broken");
        assertTrue(String.join("\n", harness.console("isa give Alex broken")).contains("PENDING/FAILED"));
        assertFalse(harness.done(player, "broken"));
        assertEquals(12, player.getTotalExperience());
        // One row per achievement in insertion order: the two successful rewards are completed and
        // paid, broken is failed and unpaid.
        assertEquals(List.of("paid|COMPLETED|1", "chained|COMPLETED|1", "broken|FAILED|0"), harness.query("SELECT achievement, state, paid FROM rewards ORDER BY rowid"));
    }
}
