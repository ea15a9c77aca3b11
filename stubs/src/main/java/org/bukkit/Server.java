// Stand-in for the Paper server (not Paper's code): the host that loads plug-ins from plugin.yml,
// ticks the scheduler, lets players join and quit, keeps their advancement progress in
// players.json of the server folder, and runs commands. Nothing is sent to game clients.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Type PLAYER_DATA = new TypeToken<Map<String, Map<String, List<String>>>>() {}.getType();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Map<NamespacedKey, Set<String>>> playerData = new ConcurrentHashMap<>();
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    private volatile PrintStream echo;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { consoleMessages.add(message); echo(message); }
        @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public Server(File folder) throws IOException {
        this.folder = folder;
        worlds.put("world", new World("world", NamespacedKey.minecraft("overworld"), Biome.PLAINS));
        worlds.put("world_nether", new World("world_nether", NamespacedKey.minecraft("the_nether"), Biome.NETHER_WASTES));
        worlds.put("world_the_end", new World("world_the_end", NamespacedKey.minecraft("the_end"), Biome.THE_END));
        Path data = playerDataFile();
        if (Files.exists(data)) {
            Map<String, Map<String, List<String>>> saved = new Gson().fromJson(Files.readString(data, StandardCharsets.UTF_8), PLAYER_DATA);
            saved.forEach((id, advancements) -> {
                Map<NamespacedKey, Set<String>> progress = new ConcurrentHashMap<>();
                advancements.forEach((key, criteria) -> {
                    Set<String> awarded = ConcurrentHashMap.newKeySet();
                    awarded.addAll(criteria);
                    progress.put(NamespacedKey.fromString(key), awarded);
                });
                playerData.put(UUID.fromString(id), progress);
            });
        }
        Bukkit.setServer(this);
    }

    private Path playerDataFile() { return folder.toPath().resolve("players.json"); }

    /** Host side: loads the plug-in jar (or classes folder) from plugins and enables it. */
    public JavaPlugin loadPlugin(Path source) throws Exception {
        JavaPlugin plugin = pluginManager.loadPlugin(source, new File(folder, "plugins"));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Host side: disables the plug-ins, last loaded first, and saves player data. */
    public void stop() throws IOException {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        Map<String, Map<String, List<String>>> saved = new HashMap<>();
        playerData.forEach((id, progress) -> {
            Map<String, List<String>> advancements = new HashMap<>();
            progress.forEach((key, criteria) -> advancements.put(key.toString(), List.copyOf(criteria)));
            saved.put(id.toString(), advancements);
        });
        Files.createDirectories(folder.toPath());
        Files.writeString(playerDataFile(), new Gson().toJson(saved), StandardCharsets.UTF_8);
    }

    /** Host side: an offline-mode login in the overworld; hasPlayedBefore is true once the server has seen the UUID. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean playedBefore = playerData.containsKey(id);
        // Every join places the player at 0.5, 64, 0.5 in world, even one who has played before,
        // unlike a real server, which uses the saved position or the world spawn.
        Player player = new Player(id, name, playedBefore, new Location(getWorld("world"), 0.5, 64, 0.5), playerData.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()));
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.setOnline(false);
    }

    public void tick() { scheduler.tick(); }
    public void setEcho(PrintStream echo) { this.echo = echo; }
    public void echo(String line) { PrintStream out = echo; if (out != null) out.println(line); }
    public List<String> getConsoleMessages() { return consoleMessages; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public UnsafeValues getUnsafe() { return unsafe; }
    public CommandSender getConsoleSender() { return console; }
    /**
     * Returns a copy taken now, whereas Paper returns an unmodifiable view that follows later
     * joins and quits.
     */
    public List<Player> getOnlinePlayers() { return List.copyOf(online); }
    public World getWorld(String name) { return worlds.get(name); }
    public Advancement getAdvancement(NamespacedKey key) { return unsafe.getAdvancement(key); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    /** Would send changed advancements and recipes to connected game clients; the stand-in has none. */
    public void updateResources() {
    }

    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            for (PluginCommand command : plugin.getCommands().values()) {
                if (command.getName().equalsIgnoreCase(label) || command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return command;
            }
        }
        return null;
    }

    /**
     * Runs a plug-in command through its executor (a false result shows its usage) or the built-in
     * say; anything else is unknown and gives false.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = findCommand(label);
        if (command != null) {
            // A disabled plug-in yields a message and true here, whereas Bukkit's PluginCommand
            // throws a CommandException when its plug-in is disabled.
            if (!command.getPlugin().isEnabled() || command.getExecutor() == null) {
                sender.sendMessage("Cannot execute command '" + label + "': plugin " + command.getPlugin().getName() + " is disabled.");
                return true;
            }
            // A failing executor propagates to the caller, as on a server.
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) sender.sendMessage(command.getUsage().replace("<command>", label));
            return true;
        }
        if (label.equals("say") && args.length > 0) {
            String message = "[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args);
            online.forEach(player -> player.sendMessage(message));
            console.sendMessage(message);
            return true;
        }
        sender.sendMessage("Unknown or incomplete command: " + label);
        return false;
    }

    /** The completions for a partly typed command line; the last argument may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
