package top.pelnonex.serveradvancements.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads YAML without Bukkit's leniency: a syntax error, a duplicate key or a root that is not a
 * mapping is an IOException instead of a silently empty or last-key-wins configuration.
 */
public final class StrictYaml {
    private StrictYaml() {
    }

    /**
     * With allowEmpty, a missing file or an empty document reads as an empty configuration; without
     * it, both are errors.
     */
    public static YamlConfiguration read(Path path, boolean allowEmpty) throws IOException {
        if (!Files.exists(path)) {
            if (allowEmpty) return new YamlConfiguration();
            throw new IOException(path.getFileName() + ": 文件不存在");
        }
        try {
            return parse(Files.readString(path, StandardCharsets.UTF_8), allowEmpty);
        } catch (IOException error) {
            throw new IOException(path.getFileName() + ": " + error.getMessage(), error);
        }
    }

    public static YamlConfiguration parse(String text, boolean allowEmpty) throws IOException {
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        Object root;
        try {
            root = new Yaml(new SafeConstructor(options)).load(text);
        } catch (YAMLException error) {
            throw new IOException("YAML 语法错误或重复键: " + error.getMessage(), error);
        }
        if (root == null && !allowEmpty) throw new IOException("YAML 为空");
        if (root != null && !(root instanceof Map)) throw new IOException("YAML 根节点必须是映射");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException error) {
            throw new IOException(error.getMessage(), error);
        }
        return yaml;
    }

    /** Writes UTF-8 to a temporary file and moves it over the target, so a failed save leaves the old file whole. */
    public static void save(YamlConfiguration yaml, Path path) throws IOException {
        Path directory = path.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, path.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
