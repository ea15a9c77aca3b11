/*
 * Keeps per-player numeric statistics in memory, loads the saved values through DatabaseManager on
 * its executor, and writes changed players back in batches. Changes made before a player's saved
 * values arrive are held apart and merged in once loading succeeds. A version counter per player
 * marks unsaved changes, and the flush compares it with the last saved version. start schedules a
 * periodic flush that also credits online time. close ends every session and flushes while
 * blocking the caller.
 */
package top.pelnonex.serveradvancements.statistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import top.pelnonex.serveradvancements.database.DatabaseManager;

public final class StatisticsService implements AutoCloseable {
    private final JavaPlugin plugin;
    private final DatabaseManager database;

    private static final class State {
        final Map<String, Double> values = new HashMap<>();
        // Changes recorded before the persisted values are loaded; merged into values on load.
        final Map<String, Double> additions = new HashMap<>();
        final Map<String, Double> maxima = new HashMap<>();
        /**
         * False until saved values are merged; while false, changes go to additions and maxima.
         */
        boolean loaded;
        /**
         * Bumped on every accepted change; savedVersion holds the version last written, so any
         * difference means unsaved data.
         */
        long version;
        long savedVersion;
        /**
         * In-flight load, shared so callers waiting on the same player reuse one task.
         */
        CompletableFuture<Boolean> loading;
    }

    private final Object cacheLock = new Object();
    private final Map<UUID, State> states = new HashMap<>();
    /**
     * Session start in System.nanoTime units, advanced each time elapsed time is credited.
     */
    private final Map<UUID, Long> sessions = new HashMap<>();
    /**
     * Players here are never evicted after a flush, even when fully saved.
     */
    private final Set<UUID> activePlayers = new HashSet<>();
    private BukkitTask flushTask;
    private CompletableFuture<Void> scheduledFlush;
    /**
     * Written by the flush task on the database thread, hence volatile.
     */
    private volatile boolean lastFlushSucceeded = true;

    public StatisticsService(JavaPlugin plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void start() {
        // The interval in seconds is clamped to 5..3600 and turned into 20 ticks per second, so
        // the default 30 gives 600 ticks.
        long ticks = Math.clamp(plugin.getConfig().getLong("statistics.flush-interval-seconds", 30), 5, 3600) * 20;
        flushTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            updateOnlineSessions();
            flushSoon();
        }, ticks, ticks);
    }

    public void load(UUID id) {
        State state;
        synchronized (cacheLock) {
            state = states.computeIfAbsent(id, ignored -> new State());
            if (state.loaded) return;
        }
        // The query runs outside the lock so other threads are not blocked; loaded is checked
        // again because another load may have finished meanwhile.
        try {
            Map<String, Double> persisted = database.loadStatistics(id);
            synchronized (cacheLock) {
                if (state.loaded) return;
                // Order matters: saved values first, then pending additions are summed and pending
                // maxima compared, so saved 10 plus addition 3 gives 13, and a pending maximum of
                // 20 then lifts it to 20.
                state.values.putAll(persisted);
                state.additions.forEach((key, value) -> state.values.merge(key, value, Double::sum));
                state.maxima.forEach((key, value) -> state.values.merge(key, value, Math::max));
                state.additions.clear();
                state.maxima.clear();
                state.loaded = true;
            }
        } catch (SQLException error) {
            // The player stays unloaded with pending changes kept; the next flush retries the
            // load.
            plugin.getLogger().severe("读取统计失败，未就绪数据不会覆盖数据库，将重试 " + id + ": " + error.getMessage());
        }
    }

    public CompletableFuture<Boolean> loadAsync(UUID id) {
        synchronized (cacheLock) {
            State state = states.computeIfAbsent(id, ignored -> new State());
            if (state.loaded) return CompletableFuture.completedFuture(true);
            if (state.loading != null && !state.loading.isDone()) return state.loading;
            // Completes with true only if the load actually succeeded, since load swallows
            // SQLException.
            state.loading = database.submit(() -> {
                load(id);
                return isReady(id);
            });
            return state.loading;
        }
    }

    public CompletableFuture<Boolean> beginSession(Player player) {
        UUID id = player.getUniqueId();
        synchronized (cacheLock) {
            states.computeIfAbsent(id, ignored -> new State());
            activePlayers.add(id);
            if (plugin.getConfig().getBoolean("statistics.online-time-enabled", true)) {
                // putIfAbsent keeps the first start time if a session begins twice.
                sessions.putIfAbsent(id, System.nanoTime());
            }
        }
        return loadAsync(id);
    }

    public void endSession(UUID id) {
        synchronized (cacheLock) {
            activePlayers.remove(id);
            Long start = sessions.remove(id);
            // Nanoseconds become milliseconds, so 1.5e9 ns adds 1500.
            if (start != null) increment(id, "online_time_ms", Math.max(0, (System.nanoTime() - start) / 1_000_000D));
        }
    }

    public void updateOnlineSessions() {
        synchronized (cacheLock) {
            long now = System.nanoTime();
            // Credits elapsed time and resets the start to now, so the same interval is never
            // counted twice.
            sessions.replaceAll((id, start) -> {
                increment(id, "online_time_ms", Math.max(0, (now - start) / 1_000_000D));
                return now;
            });
        }
    }

    public boolean isReady(UUID id) {
        synchronized (cacheLock) {
            State state = states.get(id);
            return state != null && state.loaded;
        }
    }

    public double increment(UUID id, String key, double amount) {
        synchronized (cacheLock) {
            // NaN, infinite and negative amounts are ignored and the current value is returned.
            if (!Double.isFinite(amount) || amount < 0) return get(id, key);
            State state = states.computeIfAbsent(id, ignored -> new State());
            Map<String, Double> target = state.loaded ? state.values : state.additions;
            double value = target.getOrDefault(key, 0D) + amount;
            // A sum that overflows to infinity is dropped rather than stored.
            if (!Double.isFinite(value)) return get(id, key);
            target.put(key, value);
            state.version++;
            return get(id, key);
        }
    }

    public void setMax(UUID id, String key, double value) {
        if (!Double.isFinite(value) || value < 0) return;
        synchronized (cacheLock) {
            State state = states.computeIfAbsent(id, ignored -> new State());
            Map<String, Double> target = state.loaded ? state.values : state.maxima;
            // Only strictly larger values count; with the default of 0, a value of 0 is never
            // stored.
            if (value > target.getOrDefault(key, 0D)) {
                target.put(key, value);
                state.version++;
            }
        }
    }

    public double get(UUID id, String key) {
        synchronized (cacheLock) {
            State state = states.get(id);
            if (state == null) return 0;
            // Before loading, values is empty, so additions 5 and maximum 8 read as 8; after
            // loading, the pending maps are empty and values alone decides.
            return Math.max(state.values.getOrDefault(key, 0D) + state.additions.getOrDefault(key, 0D),
                    state.maxima.getOrDefault(key, 0D));
        }
    }

    public Map<String, Double> snapshot(UUID id) {
        synchronized (cacheLock) {
            State state = states.get(id);
            // Only loaded values are copied; pending changes of an unloaded player are left out.
            return state == null ? Map.of() : Map.copyOf(state.values);
        }
    }

    public int cachedPlayerCount() {
        synchronized (cacheLock) {
            return states.size();
        }
    }

    public CompletableFuture<Void> flushSoon() {
        synchronized (cacheLock) {
            // An unfinished flush is returned instead of starting a second one.
            if (scheduledFlush != null && !scheduledFlush.isDone()) return scheduledFlush;
            scheduledFlush = flushAllAsync();
            return scheduledFlush;
        }
    }

    public CompletableFuture<Void> flushAllAsync() {
        return database.submit(() -> {
            flushAsyncBody();
            // Turns an incomplete flush into an exceptional completion so callers waiting on it
            // see the failure.
            if (!lastFlushSucceeded) throw new SQLException("有统计尚未保存，备份/关闭不能视为已完整刷盘");
            return null;
        });
    }

    private void flushAsyncBody() {
        List<UUID> awaiting;
        synchronized (cacheLock) {
            // Unloaded players are collected under the lock but loaded outside it, since load does
            // its own locking and a database query.
            awaiting = states.entrySet().stream().filter(e -> !e.getValue().loaded).map(Map.Entry::getKey).toList();
        }
        for (UUID id : awaiting) load(id);
        lastFlushSucceeded = true;
        Map<UUID,Map<String,Double>> batch = new HashMap<>();
        Map<UUID,Long> versions = new HashMap<>();
        synchronized (cacheLock) {
            states.forEach((id,state)->{
                // Unsaved changes of a still-unloaded player mean the flush is incomplete.
                if (!state.loaded && state.version != state.savedVersion) lastFlushSucceeded = false;
                // Values are copied under the lock along with the version they reflect, so the
                // save works on a consistent snapshot.
                if (state.loaded && state.version != state.savedVersion) { batch.put(id, Map.copyOf(state.values)); versions.put(id,state.version);}                
            });
        }
        try {
            if (!batch.isEmpty()) database.saveStatistics(batch);
            synchronized (cacheLock) {
                // The captured version is recorded, not the current one, so changes made during
                // the save keep the player dirty for the next flush.
                versions.forEach((id,version)->{ State state=states.get(id); if (state!=null) state.savedVersion=version; });
                // Drop saved entries of players who are no longer online.
                states.entrySet().removeIf(entry -> {
                    State state = entry.getValue();
                    // Only loaded, fully saved, offline players are dropped; anything else stays
                    // cached.
                    return state.loaded && state.version == state.savedVersion && !activePlayers.contains(entry.getKey());
                });
            }
        } catch (SQLException error) {
            lastFlushSucceeded=false;
            plugin.getLogger().severe("批量保存失败，内存版本保留以重试: " + error.getMessage());
        }
    }

    public void flushBlocking() {
        updateOnlineSessions();
        try {
            // A timeout, like a save failure, ends up as the IllegalStateException below.
            flushAllAsync().get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new IllegalStateException("统计刷盘失败，已保留缓存: " + error.getMessage(), error);
        }
    }

    @Override
    public void close() {
        if (flushTask != null) flushTask.cancel();
        // Iterates over a copy because endSession removes from activePlayers; the nested lock is
        // reentrant.
        synchronized (cacheLock) { for (UUID id : new ArrayList<>(activePlayers)) endSession(id); }
        flushBlocking();
    }
}
