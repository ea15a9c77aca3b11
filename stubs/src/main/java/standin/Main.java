// Stand-in for the Paper server (not Paper's code): the console start. Loads one plug-in jar into a
// server folder, ticks 20 times a second and runs each line of standard input as a console command
// on the main thread; "stop" (or the end of input) disables the plug-in and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar paper-standin.jar <plugin jar> <server folder>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File(args[1]));
        server.setEcho(System.out);
        server.loadPlugin(Path.of(args[0]));
        AtomicBoolean running = new AtomicBoolean(true);
        Thread console = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
                    String command = line.trim();
                    if (!command.isEmpty()) server.getScheduler().runTask(null, () -> {
                        try {
                            server.dispatchCommand(server.getConsoleSender(), command);
                        } catch (RuntimeException error) {
                            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + command + "'", error);
                            server.getConsoleSender().sendMessage("An internal error occurred while attempting to perform this command");
                        }
                    });
                }
            } catch (IOException ignored) {
                // The end of input stops the server like "stop".
            }
            server.getScheduler().runTask(null, () -> running.set(false));
        }, "Console");
        console.setDaemon(true);
        console.start();
        System.out.println("Done. Type a command, or stop.");
        while (running.get()) {
            long started = System.nanoTime();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
        }
        server.stop();
    }
}
