/*
 * Merges a bundled achievement catalog into the server's advancements.yml and records the catalog
 * version it wrote under a marker key, so a rerun at the same or a lower version writes nothing.
 * Entries missing from the file are copied in, except those an admin deleted after an earlier
 * install, which stay deleted. Entries whose leaf values still equal the previous bundled snapshot
 * are replaced with the new version. Before saving, an existing target file is copied to a
 * uniquely named backup, and its path is returned with the counts.
 */
package top.pelnonex.serveradvancements.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Idempotently adds bundled additions without touching admin or external achievements. */
public final class BundledCatalogInstaller {
    /**
     * Top-level key in advancements.yml holding the last catalog-version written; it reads as 0
     * when absent.
     */
    private static final String MARKER = "bundled-fun-catalog-version";
    private BundledCatalogInstaller() {
    }

    /**
     * Reads the catalog from the plugin JAR as UTF-8 and targets advancements.yml in the plugin's
     * data folder.
     */
    public static Result install(JavaPlugin plugin) throws IOException {
        try (InputStream input = plugin.getResource("fun-advancements.yml")) {
            if (input == null) throw new IOException("JAR 缺少 fun-advancements.yml");
            YamlConfiguration catalog = StrictYaml.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8), true);
            return install(plugin.getDataFolder().toPath().resolve("advancements.yml"), catalog);
        }
    }

    public static Result install(Path target, YamlConfiguration catalog) throws IOException {
        YamlConfiguration previous = new YamlConfiguration();
        // Only catalogs newer than version 1 load the version-1 snapshot. For version 1 an empty
        // previous config is passed, so the deletion and upgrade checks below never match.
        if (catalog.getInt("catalog-version", 0) > 1) {
            try (InputStream input = BundledCatalogInstaller.class.getClassLoader().getResourceAsStream("fun-advancements-v1.yml")) {
                if (input == null) throw new IOException("缺少旧版目录，拒绝不安全升级");
                previous = StrictYaml.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8), true);
            }
        }
        return install(target, catalog, previous);
    }

    public static Result install(Path target, YamlConfiguration catalog, YamlConfiguration previous) throws IOException {
        int version = catalog.getInt("catalog-version", 0);
        ConfigurationSection additions = catalog.getConfigurationSection("achievements");
        if (version < 1 || additions == null) throw new IOException("内置趣味成就目录无效");
        YamlConfiguration current = StrictYaml.read(target, true);
        int installed = current.getInt(MARKER, 0);
        // Example: with marker 2 and catalog version 2, this returns zero counts and a null
        // backup, and the file is not written.
        if (installed >= version) return new Result(0, 0, null);
        if (current.contains("achievements") && !current.isConfigurationSection("achievements")) throw new IOException("现有 achievements 不是配置节，拒绝覆盖");
        ConfigurationSection destination = current.getConfigurationSection("achievements");
        if (destination == null) destination = current.createSection("achievements");
        int added = 0;
        int updated = 0;
        ConfigurationSection oldEntries = previous.getConfigurationSection("achievements");
        for (String id : additions.getKeys(false)) {
            ConfigurationSection node = additions.getConfigurationSection(id);
            if (!ConfigurationManager.validId(id) || node == null) throw new IOException("内置成就无效: " + id);
            if (!destination.contains(id)) {
                // installed > 0 means an earlier catalog was written, so an id now absent but
                // present in the old snapshot was removed by the admin.
                if (installed > 0 && oldEntries != null && oldEntries.contains(id)) {
                    // 管理员在上一版本持续运行期间删除了内置成就；保持删除意图。
                    continue;
                }
                copy(node, destination.createSection(id));
                added++;
                continue;
            }
            // 只有叶子值严格等于上一官方快照的条目才升级为新版；任何改动都不触碰。
            if (installed == 1 && oldEntries != null && oldEntries.isConfigurationSection(id) && destination.isConfigurationSection(id)
                && leaves(destination.getConfigurationSection(id)).equals(leaves(oldEntries.getConfigurationSection(id)))) {
                // Clearing first drops keys that the new version no longer has, instead of merging
                // new values over old ones.
                destination.set(id, null);
                copy(node, destination.createSection(id));
                updated++;
            }
        }
        // The marker is set even when nothing was added or updated, so the next run at this
        // version returns early.
        current.set(MARKER, version);
        Path backup = null;
        if (Files.exists(target)) {
            // A random UUID gives each run its own backup name; Files.copy throws if the target
            // name already exists.
            backup = target.resolveSibling("advancements-before-fun-" + UUID.randomUUID() + ".yml.bak");
            Files.copy(target, backup);
        }
        StrictYaml.save(current, target);
        return new Result(added, updated, backup);
    }

    /**
     * Flattens a section to full-path leaf values, so two entries compare by content.
     * getValues(true) also returns the nested section objects, and those are dropped.
     */
    private static Map<String, Object> leaves(ConfigurationSection section) {
        Map<String, Object> values = new HashMap<>(section.getValues(true));
        values.values().removeIf(value -> value instanceof ConfigurationSection);
        return values;
    }

    /**
     * Recreates nested sections under the destination rather than setting section objects as
     * values.
     */
    private static void copy(ConfigurationSection source, ConfigurationSection destination) {
        for (String key : source.getKeys(false)) {
            ConfigurationSection child = source.getConfigurationSection(key);
            if (child == null) {
                destination.set(key, source.get(key));
            } else {
                copy(child, destination.createSection(key));
            }
        }
    }

    /**
     * backup is null when the target file did not exist or the early version check returned.
     */
    public record Result(int added, int updated, Path backup) {}
}
