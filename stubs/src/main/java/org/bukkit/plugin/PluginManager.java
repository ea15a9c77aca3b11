// Stand-in for the Paper server API (not Paper's code): loads and enables plug-ins, keeps their
// permission defaults, and passes events to @EventHandler methods in priority order.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    /** Host side: reads the plug-in's plugin.yml, creates its main class and records its permissions. */
    public JavaPlugin loadPlugin(Path source, File pluginsFolder) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(source, pluginsFolder);
        ConfigurationSection permissions = plugin.getDescription().getConfigurationSection("permissions");
        // Dotted permission names are split into nested sections on reading, so each is taken back
        // whole from the path of its "default".
        if (permissions != null) permissions.getValues(true).forEach((path, value) -> {
            if (path.endsWith(".default") && !(value instanceof ConfigurationSection)) permissionDefaults.put(path.substring(0, path.length() - ".default".length()), value.toString());
        });
        plugins.add(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() { return plugins; }

    /** An error thrown by onEnable disables the plug-in again. */
    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /** Unregistered permissions, like plugin.yml's "op", belong to operators. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            // Only these exact words count here; Paper also accepts spellings such as "notop",
            // "!op", "always" and "never", which this stub reads as op.
            case "not op" -> !op;
            default -> op;
        };
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are searched here, and a method with the wrong parameters is skipped
        // silently; Paper also finds non-public handler methods and logs a bad signature.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException error) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), error.getCause() == null ? error : error.getCause());
            }
        }
    }
}
