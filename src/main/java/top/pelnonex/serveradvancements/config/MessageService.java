package top.pelnonex.serveradvancements.config;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Texts of messages.yml in the data folder, with {placeholder} filling. */
public final class MessageService {
    private final JavaPlugin plugin;
    private volatile YamlConfiguration texts = new YamlConfiguration();

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** An unreadable messages.yml is logged and the texts read before stay in use. */
    public void reload() {
        try {
            texts = StrictYaml.read(new File(plugin.getDataFolder(), "messages.yml").toPath(), true);
        } catch (IOException error) {
            plugin.getLogger().severe("messages.yml 读取失败，沿用原消息: " + error.getMessage());
        }
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /** A key without a text sends the key itself. */
    public void send(CommandSender sender, String key, Map<String, ?> placeholders) {
        String text = texts.getString(key, key);
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        sender.sendMessage(Component.text(text));
    }
}
