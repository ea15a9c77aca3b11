package top.pelnonex.serveradvancements.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite storage for statistics, reward records and the audit log. All work after open() runs on
 * one database thread, in submission order.
 *
 * A reward record moves RESERVED -> PENDING -> COMPLETED or FAILED. paid counts the deliveries that
 * completed, so a reclaim that was released again falls back to COMPLETED.
 */
public final class DatabaseManager {
    public enum Reservation { RESERVED, NO_REWARD, REVIEW_REQUIRED }

    private final JavaPlugin plugin;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PelnonexServerAdvancements-SQLite");
        thread.setDaemon(true);
        return thread;
    });
    private Connection connection;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public Path databasePath() {
        return new File(plugin.getDataFolder(), "data.db").toPath();
    }

    public void open() throws SQLException {
        plugin.getDataFolder().mkdirs();
        connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath());
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS statistics (player TEXT NOT NULL, stat_key TEXT NOT NULL, value REAL NOT NULL, PRIMARY KEY (player, stat_key))");
            statement.execute("CREATE TABLE IF NOT EXISTS rewards (player TEXT NOT NULL, achievement TEXT NOT NULL, state TEXT NOT NULL, paid INTEGER NOT NULL DEFAULT 0, detail TEXT, updated_at INTEGER NOT NULL, PRIMARY KEY (player, achievement))");
            statement.execute("CREATE TABLE IF NOT EXISTS audit (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, actor TEXT NOT NULL, action TEXT NOT NULL, target TEXT, detail TEXT)");
        }
    }

    /** An exception from the task, or a submission after close, completes the future exceptionally. */
    public <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    public Map<String, Double> loadStatistics(UUID player) throws SQLException {
        Map<String, Double> values = new HashMap<>();
        try (PreparedStatement query = connection.prepareStatement("SELECT stat_key, value FROM statistics WHERE player = ?")) {
            query.setString(1, player.toString());
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) values.put(rows.getString(1), rows.getDouble(2));
            }
        }
        return values;
    }

    /** Writes every given value in one transaction; nothing is written when any row fails. */
    public void saveStatistics(Map<UUID, Map<String, Double>> batch) throws SQLException {
        connection.setAutoCommit(false);
        try (PreparedStatement upsert = connection.prepareStatement("INSERT INTO statistics (player, stat_key, value) VALUES (?, ?, ?) ON CONFLICT (player, stat_key) DO UPDATE SET value = excluded.value")) {
            for (Map.Entry<UUID, Map<String, Double>> player : batch.entrySet()) {
                for (Map.Entry<String, Double> value : player.getValue().entrySet()) {
                    upsert.setString(1, player.getKey().toString());
                    upsert.setString(2, value.getKey());
                    upsert.setDouble(3, value.getValue());
                    upsert.addBatch();
                }
            }
            upsert.executeBatch();
            connection.commit();
        } catch (SQLException error) {
            connection.rollback();
            throw error;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * No record, or a reservation never started, reserves. A completed reward gives NO_REWARD
     * unless allowReclaim, which reserves again. PENDING or FAILED needs review.
     */
    public Reservation reserveReward(UUID player, String achievement, boolean allowReclaim) throws SQLException {
        String state = null;
        try (PreparedStatement query = connection.prepareStatement("SELECT state FROM rewards WHERE player = ? AND achievement = ?")) {
            query.setString(1, player.toString());
            query.setString(2, achievement);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) state = rows.getString(1);
            }
        }
        if ("PENDING".equals(state) || "FAILED".equals(state)) return Reservation.REVIEW_REQUIRED;
        if ("COMPLETED".equals(state) && !allowReclaim) return Reservation.NO_REWARD;
        update("INSERT INTO rewards (player, achievement, state, updated_at) VALUES (?, ?, 'RESERVED', ?) ON CONFLICT (player, achievement) DO UPDATE SET state = 'RESERVED', updated_at = excluded.updated_at",
                player.toString(), achievement, System.currentTimeMillis());
        return Reservation.RESERVED;
    }

    /** True only when a reservation moved to PENDING. */
    public boolean startReward(UUID player, String achievement) throws SQLException {
        return update("UPDATE rewards SET state = 'PENDING', updated_at = ? WHERE player = ? AND achievement = ? AND state = 'RESERVED'",
                System.currentTimeMillis(), player.toString(), achievement) == 1;
    }

    /** For a reward that was reserved or started but never executed: a reclaim falls back to COMPLETED, a first reward is dropped. */
    public void releaseUnexecutedReward(UUID player, String achievement) throws SQLException {
        update("UPDATE rewards SET state = 'COMPLETED', updated_at = ? WHERE player = ? AND achievement = ? AND state IN ('RESERVED', 'PENDING') AND paid > 0",
                System.currentTimeMillis(), player.toString(), achievement);
        update("DELETE FROM rewards WHERE player = ? AND achievement = ? AND state IN ('RESERVED', 'PENDING')", player.toString(), achievement);
    }

    /** Records the delivery of a PENDING reward as COMPLETED or FAILED; a record that is not PENDING is an error. */
    public void finishReward(UUID player, String achievement, boolean delivered, String detail) throws SQLException {
        int changed = update("UPDATE rewards SET state = ?, paid = paid + ?, detail = ?, updated_at = ? WHERE player = ? AND achievement = ? AND state = 'PENDING'",
                delivered ? "COMPLETED" : "FAILED", delivered ? 1 : 0, detail, System.currentTimeMillis(), player.toString(), achievement);
        if (changed != 1) throw new SQLException("奖励记录不是 PENDING: " + player + " " + achievement);
    }

    public void auditAsync(String actor, String action, String target, String detail) {
        submit(() -> update("INSERT INTO audit (time, actor, action, target, detail) VALUES (?, ?, ?, ?, ?)",
                System.currentTimeMillis(), actor, action, target, detail))
                .exceptionally(error -> {
                    plugin.getLogger().warning("审计记录写入失败 " + action + ": " + error);
                    return null;
                });
    }

    /** A consistent copy of the database under backups/ of the data folder. */
    public Path backup() throws SQLException, IOException {
        Path target = plugin.getDataFolder().toPath().resolve("backups")
                .resolve("data-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".db");
        Files.createDirectories(target.getParent());
        update("VACUUM INTO ?", target.toString());
        return target;
    }

    /** Lets queued work finish, then closes the connection. */
    public void close() throws SQLException {
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (connection != null) connection.close();
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            return statement.executeUpdate();
        }
    }
}
