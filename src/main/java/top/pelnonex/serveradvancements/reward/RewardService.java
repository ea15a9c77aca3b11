/*
 * Completes an achievement for a player, allowing one call at a time per player and achievement,
 * and coordinates database reward records with main-thread game actions. A call reserves the
 * reward, then either restores progress without a reward, or starts the reward record, runs the
 * award callback and the reward on the main thread, and saves the delivery result. Every path
 * completes the returned future with an Outcome, which also clears the in-flight key.
 */
package top.pelnonex.serveradvancements.reward;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.config.MessageService;
import top.pelnonex.serveradvancements.database.DatabaseManager;
import top.pelnonex.serveradvancements.model.AchievementDefinition;
import top.pelnonex.serveradvancements.model.RewardDefinition;

public final class RewardService implements AutoCloseable {
    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    private final Executor mainThread;
    public enum Outcome {COMPLETED, RESTORED_WITHOUT_REWARD, ALREADY_COMPLETE, IN_FLIGHT, REVIEW_REQUIRED, RETRY_LATER}
    private record Key(UUID player, String achievement){}
    /**
     * Keys with a call in progress; a second call for the same player and achievement returns
     * IN_FLIGHT instead of racing the first.
     */
    private final Set<Key> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Read from database callbacks and main-thread tasks, so volatile to make close visible to
     * both.
     */
    private volatile boolean closed;

    public RewardService(JavaPlugin plugin, DatabaseManager database, MessageService messages) {
        this(plugin, database, messages, task -> Bukkit.getScheduler().runTask(plugin, task));
    }
    public RewardService(JavaPlugin plugin, DatabaseManager database, MessageService messages, Executor mainThread) {
        this.plugin = plugin; this.database = database; this.messages = messages; this.mainThread = mainThread;
    }
    public boolean isInFlight(UUID id, String achievement){ return inFlight.contains(new Key(id, achievement)); }

    public CompletableFuture<Outcome> grant(Player player, AchievementDefinition achievement) {
        return complete(player, achievement, () -> true, () -> {});
    }
    /**
     * The award supplier decides on the main thread whether progress is granted; false releases a
     * started reward or reports ALREADY_COMPLETE, and completed runs only after award returned
     * true.
     */
    public CompletableFuture<Outcome> complete(
            Player player, AchievementDefinition achievement, BooleanSupplier award, Runnable completed) {
        Key key = new Key(player.getUniqueId(), achievement.id());
        if (closed) return CompletableFuture.completedFuture(Outcome.RETRY_LATER);
        if (!inFlight.add(key)) return CompletableFuture.completedFuture(Outcome.IN_FLIGHT);
        CompletableFuture<Outcome> result = new CompletableFuture<>();
        // Registered before any async work so the key is removed on every path that completes the
        // future.
        result.whenComplete((value, error) -> inFlight.remove(key));
        database.submit(() -> database.reserveReward(
                        key.player(), key.achievement(), achievement.rewards().allowReclaim()))
                .whenComplete((reservation, error) -> {
                    if (error != null) { failBeforeExecution(result, key, error); return; }
                    if (reservation == DatabaseManager.Reservation.REVIEW_REQUIRED) {
                        result.complete(Outcome.REVIEW_REQUIRED); return;
                    }
                    // NO_REWARD skips execute entirely; only the award callback runs, and an
                    // offline player yields RETRY_LATER.
                    if (reservation == DatabaseManager.Reservation.NO_REWARD) {
                        onMain(() -> {
                            if (!player.isOnline()) { result.complete(Outcome.RETRY_LATER); return; }
                            if (award.getAsBoolean()) { completed.run(); result.complete(Outcome.RESTORED_WITHOUT_REWARD); }
                            else result.complete(Outcome.ALREADY_COMPLETE);
                        }, () -> result.complete(Outcome.RETRY_LATER), result);
                        return;
                    }
                    // Any other reservation goes on to startReward, whose false result is reported
                    // as REVIEW_REQUIRED rather than retried.
                    database.submit(() -> database.startReward(key.player(), key.achievement()))
                            .whenComplete((started, startError) -> {
                                if (startError != null) { failBeforeExecution(result, key, startError); return; }
                                if (!started) { result.complete(Outcome.REVIEW_REQUIRED); return; }
                                // Releases the started record when nothing was given, and reports
                                // RETRY_LATER even if the release itself fails.
                                Runnable notExecuted = () -> database.submit(() -> { database.releaseUnexecutedReward(key.player(), key.achievement()); return null; })
                                        .whenComplete((ignored, releaseError) -> result.complete(Outcome.RETRY_LATER));
                                onMain(() -> {
                                    if (!player.isOnline()) { notExecuted.run(); return; }
                                    if (!award.getAsBoolean()) { notExecuted.run(); return; }
                                    boolean success = false; String detail = "ok";
                                    // execute can stop midway after experience or items were
                                    // already given, so a failure is logged and saved as
                                    // undelivered instead of undone.
                                    try { execute(player, achievement); success = true; } catch (RuntimeException executionError) {
                                        detail = executionError.toString();
                                        plugin.getLogger().severe("奖励部分失败，需要人工核查 "+key+": "+detail);
                                    }
                                    // completed runs even when execute failed, because award
                                    // already returned true.
                                    completed.run(); boolean delivered = success; String deliveryDetail = detail;
                                    database.submit(() -> { database.finishReward(
                                                key.player(), key.achievement(), delivered, deliveryDetail); return null; })
                                            .whenComplete((ignored, finishError) -> {
                                                if (finishError != null) plugin.getLogger().severe("奖励结果保存失败，PENDING 已保留，禁止自动重放 "+key+": "+finishError);
                                                // COMPLETED needs both a full delivery and a saved
                                                // result; anything else is REVIEW_REQUIRED, never
                                                // RETRY_LATER.
                                                result.complete(delivered && finishError == null ? Outcome.COMPLETED : Outcome.REVIEW_REQUIRED);
                                            });
                                }, notExecuted, result);
                            });
                });
        return result;
    }

    /**
     * closed is checked before scheduling and again when the task runs, since close may happen
     * while the task waits; a rejected schedule also runs abort.
     */
    private void onMain(Runnable work, Runnable abort, CompletableFuture<Outcome> result) {
        if (closed) { abort.run(); return; }
        try { mainThread.execute(() -> {
            if (closed) { abort.run(); return; }
            // An exception from work or completed is logged and mapped to REVIEW_REQUIRED, as
            // state may already have changed.
            try { work.run(); } catch (RuntimeException workError) {
                plugin.getLogger().severe("奖励状态转换异常，保留记录核查: "+workError);
                result.complete(Outcome.REVIEW_REQUIRED);
            }
        }); } catch (RuntimeException error) { abort.run(); }
    }
    private void failBeforeExecution(CompletableFuture<Outcome> result, Key key, Throwable error) {
        plugin.getLogger().warning("奖励预约失败，尚未授予进度，允许稍后重试 "+key+": "+error);
        result.complete(Outcome.RETRY_LATER);
    }

    /**
     * An unknown material or an amount outside 1 to 4096, such as 5000, throws after earlier
     * experience and items were given; items that do not fit are dropped at the player's location.
     */
    private void execute(Player player, AchievementDefinition achievement){
        RewardDefinition reward=achievement.rewards();
        if(reward.experience()>0) player.giveExp(reward.experience());
        for(RewardDefinition.RewardItem configured:reward.items()){
            Material material=Material.matchMaterial(configured.material());
            if(material==null||configured.amount()<1||configured.amount()>4096) throw new IllegalStateException("奖励物品无效");
            Map<Integer, ItemStack> overflow=player.getInventory().addItem(new ItemStack(material, configured.amount()));
            overflow.values().forEach(item->player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        for(String raw:reward.commands()){
            // Commands run as the console; a false return throws, leaving later commands unrun.
            if(!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), renderCommand(raw,player))) throw new IllegalStateException("命令返回失败: "+raw);
        }
        // A blank custom message falls back to the "completed" message with the achievement name.
        if(!reward.completionMessage().isBlank()) player.sendMessage(reward.completionMessage());
        else messages.send(player,"completed",Map.of("name",achievement.name()));
    }
    private String renderCommand(String input, Player player){
        // "/give {player} diamond" for a player named Steve becomes "give Steve diamond"; names
        // keep only letters, digits and underscore, and only one leading slash is removed.
        if(input.length()>1024||input.indexOf('\n')>=0||input.indexOf('\r')>=0) throw new IllegalArgumentException("奖励命令无效");
        return input.replace("{player}",player.getName().replaceAll("[^A-Za-z0-9_]","")).replace("{uuid}",player.getUniqueId().toString()).replaceFirst("^/", "");
    }
    /**
     * Only stops new calls and queued main-thread steps; it does not cancel database work already
     * submitted.
     */
    @Override public void close(){ closed=true; }
}
