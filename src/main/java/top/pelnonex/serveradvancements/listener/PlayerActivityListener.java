/*
 * Turns Bukkit gameplay events into progress updates for the condition engine. Each handler takes
 * a namespaced key, such as a material, entity type or world, and passes one of four things: an
 * amount through record, a one-off fact through mark, the current level through setLevel, or a
 * named event string through event. Joining starts a statistics session and, once its future
 * reports a complete load, runs a full evaluate on the main thread; quitting ends the session and
 * asks for a flush. Every handler runs at MONITOR priority, and most skip cancelled events.
 */
package top.pelnonex.serveradvancements.listener;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerStatisticIncrementEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.advancement.AdvancementManager;
import top.pelnonex.serveradvancements.condition.ConditionEngine;
import top.pelnonex.serveradvancements.model.ConditionType;
import top.pelnonex.serveradvancements.statistics.StatisticsService;

public final class PlayerActivityListener implements Listener {
    private final JavaPlugin plugin;
    private final StatisticsService statistics;
    private final ConditionEngine conditions;
    private final AdvancementManager advancements;
    public PlayerActivityListener(JavaPlugin plugin, StatisticsService statistics, ConditionEngine conditions, AdvancementManager advancements) { this.plugin = plugin; this.statistics = statistics; this.conditions = conditions; this.advancements = advancements; }
    @EventHandler(priority = EventPriority.MONITOR) public void onJoin(PlayerJoinEvent event) {
        // First-join status is read before anything else. The starting world is marked as visited
        // here, since no world-change event fires on join, and the level is seeded from its
        // current value.
        Player player = event.getPlayer(); boolean first = !player.hasPlayedBefore(); CompletableFuture<Boolean> loaded = statistics.beginSession(player); if (first) conditions.mark(player, ConditionType.FIRST_JOIN, ""); conditions.mark(player, ConditionType.VISIT_DIMENSION, player.getWorld().getKey().toString()); conditions.setLevel(player, player.getLevel());
        // The future may complete off the main thread, so evaluation is scheduled back onto it. It
        // runs only if the load reports true and the player is still online by then.
        loaded.thenAccept(complete -> { if (!complete) return; plugin.getServer().getScheduler().runTask(plugin, () -> { if (player.isOnline()) conditions.evaluate(player); }); });
        // The root advancement is ensured 20 ticks later, one second at the normal tick rate, and
        // is skipped if the player has left.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> { if (player.isOnline()) advancements.ensureRoot(player); }, 20L);
    }
    @EventHandler(priority = EventPriority.MONITOR) public void onQuit(PlayerQuitEvent event) { statistics.endSession(event.getPlayer().getUniqueId()); statistics.flushSoon(); }
    /**
     * Each broken block counts once under its material key, for example minecraft:stone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBreak(BlockBreakEvent event) { conditions.record(event.getPlayer(), ConditionType.MINE_BLOCK, event.getBlock().getType().getKey().toString(), 1D); }
    /**
     * Pickups by non-players are ignored. The stack amount counts toward both collecting and
     * obtaining that material.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPickup(EntityPickupItemEvent event) { if (!(event.getEntity() instanceof Player player)) return; ItemStack stack = event.getItem().getItemStack(); conditions.record(player, ConditionType.COLLECT_ITEM, stack.getType().getKey().toString(), stack.getAmount()); conditions.record(player, ConditionType.OBTAIN_ITEM, stack.getType().getKey().toString(), stack.getAmount()); }
    /**
     * Only deaths with a player killer count, each adding 1 under the victim's entity type.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onDeath(EntityDeathEvent event) { Player killer = event.getEntity().getKiller(); if (killer != null) conditions.record(killer, ConditionType.KILL_MOB, event.getEntityType().getKey().toString(), 1D); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onWorldChange(PlayerChangedWorldEvent event) { conditions.mark(event.getPlayer(), ConditionType.VISIT_DIMENSION, event.getPlayer().getWorld().getKey().toString()); }
    /**
     * Moves between worlds are skipped because Location.distance rejects locations in different
     * worlds. A distance of 0, from head turns only, and jumps of 100 or more, such as teleports,
     * are not recorded. Moving from (0,64,0) to (0.3,64,0.4) records 0.5.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onMove(PlayerMoveEvent event) { Location from = event.getFrom(); Location to = event.getTo(); if (to == null || from.getWorld() != to.getWorld()) return; double distance = from.distance(to); if (distance > 0 && distance < 100) conditions.record(event.getPlayer(), ConditionType.MOVE_DISTANCE, "", distance); }
    // Crafting is counted through the CRAFT_ITEM statistic in onStatistic.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onCraft(CraftItemEvent event) { }
    /**
     * The amount comes from the statistic's change, with the new value cast to long before
     * subtracting. Crafting four sticks that raise the statistic from 10 to 14 records 4 for both
     * crafting and obtaining sticks. Untyped or non-positive changes are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onStatistic(PlayerStatisticIncrementEvent event) { if (event.getStatistic() != Statistic.CRAFT_ITEM || event.getMaterial() == null) return; long delta = (long) event.getNewValue() - event.getPreviousValue(); if (delta <= 0) return; conditions.record(event.getPlayer(), ConditionType.CRAFT_ITEM, event.getMaterial().getKey().toString(), delta); conditions.record(event.getPlayer(), ConditionType.OBTAIN_ITEM, event.getMaterial().getKey().toString(), delta); }
    /**
     * Only breeding done by a player counts, once per bred entity type.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBreed(EntityBreedEvent event) { if (event.getBreeder() instanceof Player player) conditions.record(player, ConditionType.BREED_MOB, event.getEntityType().getKey().toString(), 1D); }
    /**
     * Level changes overwrite the stored level rather than adding to it.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onLevel(PlayerLevelChangeEvent event) { conditions.setLevel(event.getPlayer(), event.getNewLevel()); }
    /**
     * Only edible items count, each one as a single eat_food event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onEat(PlayerItemConsumeEvent event) { if (event.getItem().getType().isEdible()) conditions.event(event.getPlayer(), "eat_food", event.getItem().getType().getKey().toString(), 1); }
    /**
     * Furnace extraction of edible results counts the whole extracted amount as cook_food.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onCook(FurnaceExtractEvent event) { if (event.getItemType().isEdible()) conditions.event(event.getPlayer(), "cook_food", event.getItemType().getKey().toString(), event.getItemAmount()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onTame(EntityTameEvent event) { if (event.getOwner() instanceof Player player) conditions.event(player, "tame_animal", event.getEntityType().getKey().toString(), 1); }
    /**
     * Only the CAUGHT_FISH state with a dropped item counts, using that item's stack amount.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onFish(PlayerFishEvent event) { if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item item) conditions.event(event.getPlayer(), "fish_item", item.getItemStack().getType().getKey().toString(), item.getItemStack().getAmount()); }
    /**
     * Placements the server disallows (canBuild false) are not counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPlace(BlockPlaceEvent event) { if (event.canBuild()) conditions.event(event.getPlayer(), "place_block", event.getBlockPlaced().getType().getKey().toString(), 1); }
}
