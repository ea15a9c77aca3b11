// Stand-in for the Paper server API (not Paper's code): a plug-in's main class. The host creates it
// from plugin.yml in the plug-in's own class loader; its data folder is plugins/<name>/ and its
// bundled resources come from its own jar (or classes folder).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private static final ThreadLocal<Object[]> LOADING = new ThreadLocal<>();
    private final URLClassLoader loader;
    private final YamlConfiguration description;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private YamlConfiguration config;
    private volatile boolean enabled;

    protected JavaPlugin() {
        Object[] loading = LOADING.get();
        if (loading == null) throw new IllegalStateException("JavaPlugin is created only by the server's plug-in loader");
        loader = (URLClassLoader) loading[0];
        description = (YamlConfiguration) loading[1];
        dataFolder = (File) loading[2];
        logger = Logger.getLogger(getName());
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared == null) return;
        for (String name : declared.getKeys(false)) {
            // A command with no usage in plugin.yml gets an empty usage here, where Paper's
            // default is a slash followed by the command name.
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, declared.getStringList(name + ".aliases"), declared.getString(name + ".usage", ""), this));
        }
    }

    public static JavaPlugin load(Path source, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, JavaPlugin.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException(source + " has no plugin.yml");
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream input = descriptor.openStream()) {
            description.loadFromString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        LOADING.set(new Object[] {loader, description, new File(pluginsFolder, description.getString("name"))});
        try {
            return Class.forName(description.getString("main"), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() { return description.getString("name"); }
    public final YamlConfiguration getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final Server getServer() { return Bukkit.getServer(); }
    public final boolean isEnabled() { return enabled; }
    public final Map<String, PluginCommand> getCommands() { return commands; }
    /**
     * Only declared names match here; Paper's lookup also finds a command by its alias or by a
     * name prefixed with the plug-in's name and a colon.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** config.yml of the data folder, read once; unreadable YAML is logged and reads as empty. */
    public YamlConfiguration getConfig() {
        if (config != null) return config;
        // Unlike Paper, the bundled config.yml is not set as defaults, so keys missing from the
        // data folder's file read as absent rather than falling back to the jar's values.
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException error) {
            logger.severe("Cannot load " + file + ": " + error.getMessage());
        }
        return config;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String name, boolean replace) {
        URL resource = loader.findResource(name);
        if (resource == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
        File target = new File(dataFolder, name);
        if (target.exists() && !replace) {
            logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
            return;
        }
        try (InputStream input = resource.openStream()) {
            Files.createDirectories(target.toPath().getParent());
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + error.getMessage());
        }
    }

    public InputStream getResource(String name) {
        URL resource = loader.findResource(name);
        try {
            return resource == null ? null : resource.openStream();
        } catch (IOException error) {
            return null;
        }
    }
}
