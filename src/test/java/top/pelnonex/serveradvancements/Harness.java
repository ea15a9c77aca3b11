package top.pelnonex.serveradvancements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** A stand-in server in a temporary folder with the plug-in loaded from target/classes as a server loads a jar. */
final class Harness {
    final Path folder;
    final List<String> logs = new ArrayList<>();
    Server server;
    PelnonexServerAdvancements plugin;
    private final Logger logger = Logger.getLogger("PelnonexServerAdvancements");
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { synchronized (logs) { logs.add(record.getLevel() + " " + record.getMessage()); } }
        @Override public void flush() {}
        @Override public void close() {}
    };

    Harness(Path folder) {
        this.folder = folder;
    }

    Path data(String name) { return folder.resolve("plugins/PelnonexServerAdvancements").resolve(name); }

    Harness write(String name, String text) throws IOException {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text, StandardCharsets.UTF_8);
        return this;
    }

    String read(String name) throws IOException { return Files.readString(data(name), StandardCharsets.UTF_8); }

    Harness start() throws Exception {
        server = new Server(folder.toFile());
        logger.addHandler(handler);
        plugin = (PelnonexServerAdvancements) server.loadPlugin(Path.of("target/classes"));
        return this;
    }

    void stop() throws IOException {
        server.stop();
        logger.removeHandler(handler);
    }

    boolean logged(Level level, String text) {
        synchronized (logs) { return logs.stream().anyMatch(line -> line.startsWith(level.getName()) && line.contains(text)); }
    }

    /** Joins as an operator and lets the statistics load and the first evaluation run. */
    Player join(String name) {
        Player player = server.join(name);
        player.setOp(true);
        ticks(25);
        return player;
    }

    /** Ticks, each time after the database thread has finished what was queued, so async steps run through. */
    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            if (plugin.isEnabled()) plugin.database().submit(() -> null).join();
            server.tick();
        }
    }

    boolean done(Player player, String id) { return plugin.advancementManager().isDone(player, id); }

    /** Runs a console command and returns what the console received for it, async replies included. */
    List<String> console(String line) {
        return run(() -> server.dispatchCommand(server.getConsoleSender(), line), server.getConsoleMessages());
    }

    List<String> command(Player player, String line) {
        return run(() -> player.performCommand(line), player.getMessages());
    }

    private List<String> run(Runnable command, List<String> inbox) {
        int before = inbox.size();
        command.run();
        ticks(10);
        return new ArrayList<>(inbox.subList(before, inbox.size()));
    }

    /** The rows of a query on the plug-in's SQLite file, each as its columns joined by "|". */
    List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data("data.db")); ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) columns.add(String.valueOf(result.getObject(i)));
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }
}
