/*
 * Runs the /isa command and its tab completion for the server achievement tree. The first argument
 * picks a subcommand. Most subcommands check a permission through require, validate their
 * arguments and then hand off to the configuration manager, the advancement manager, the condition
 * engine, the statistics service or the database. give and backup wait on asynchronous futures,
 * then hop back to the main thread through the Bukkit scheduler before replying. allowed maps each
 * subcommand to the same permission node its handler checks, so tab completion only offers
 * commands the sender can run.
 */
package top.pelnonex.serveradvancements.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import top.pelnonex.serveradvancements.PelnonexServerAdvancements;
import top.pelnonex.serveradvancements.config.ConfigurationManager;
import top.pelnonex.serveradvancements.config.MessageService;
import top.pelnonex.serveradvancements.model.AchievementDefinition;

/** 服务器成就树命令。 */
public final class IsaCommand implements TabExecutor {
    /**
     * Guards editor, reload, create, delete, validate and backup, and reveals the admin help
     * lines; give, revoke and progress check their own permission nodes instead.
     */
    private static final String ADMIN = "pelnonex.serveradvancements.admin";
    private final PelnonexServerAdvancements plugin;
    private final ConfigurationManager configuration;
    private final MessageService messages;

    public IsaCommand(PelnonexServerAdvancements plugin, ConfigurationManager configuration, MessageService messages) {
        this.plugin = plugin;
        this.configuration = configuration;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never falls back to printing the command's
        // registered usage string.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // Locale.ROOT keeps matching stable on servers whose default locale lowercases 'I'
        // differently, which would otherwise break "LIST" or "INFO".
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            return switch (sub) {
                case "list" -> list(sender);
                case "info" -> info(sender, args);
                case "editor" -> editor(sender);
                case "give" -> give(sender, args);
                case "revoke" -> revoke(sender, args);
                case "progress" -> progress(sender, args);
                case "reload" -> reload(sender);
                case "create" -> create(sender, args);
                case "delete" -> delete(sender, args);
                case "validate" -> validate(sender);
                case "backup" -> backup(sender);
                // An unrecognised subcommand shows help instead of returning false.
                default -> {
                    help(sender);
                    yield true;
                }
            };
        } catch (Exception exception) {
            sender.sendMessage(Component.text("操作失败: " + exception.getMessage(), NamedTextColor.RED));
            plugin.getLogger().severe("命令 /isa " + String.join(" ", args) + " 失败: " + exception);
            return true;
        }
    }

    private void help(CommandSender sender) {
        sender.sendMessage(Component.text("服务器成就树命令", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/isa list | info <id> | progress <玩家>", NamedTextColor.YELLOW));
        if (sender.hasPermission(ADMIN)) {
            sender.sendMessage(Component.text("/isa editor | give/revoke <玩家> <id>", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("/isa create/delete <id> | reload | validate | backup", NamedTextColor.YELLOW));
        }
    }

    /**
     * Needs no permission. The header count includes disabled definitions, which are listed in
     * gray with a disabled marker.
     */
    private boolean list(CommandSender sender) {
        sender.sendMessage(Component.text("已配置成就（" + configuration.definitions().size() + "）", NamedTextColor.GOLD));
        configuration.definitions().values().forEach(definition -> sender.sendMessage(Component.text(
            "- " + definition.id() + "：" + definition.name() + (definition.enabled() ? "" : " [禁用]"),
            definition.enabled() ? NamedTextColor.YELLOW : NamedTextColor.GRAY)));
        return true;
    }

    /**
     * Needs no permission. The lookup uses the raw argument, and a miss sends the
     * unknown-achievement message with that id.
     */
    private boolean info(CommandSender sender, String[] args) {
        if (args.length < 2) return usage(sender, "/isa info <id>");
        AchievementDefinition definition = configuration.get(args[1]);
        if (definition == null) {
            messages.send(sender, "unknown-achievement", Map.of("id", args[1]));
            return true;
        }
        sender.sendMessage(Component.text(definition.name() + " (" + definition.id() + ")", NamedTextColor.GOLD));
        sender.sendMessage(Component.text(definition.description(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("父级=" + definition.parent() + " 类型=" + definition.frame().name().toLowerCase()
            + " 条件=" + definition.conditions().size() + " 启用=" + definition.enabled(), NamedTextColor.YELLOW));
        return true;
    }

    private boolean editor(CommandSender sender) {
        if (!require(sender, ADMIN)) return true;
        // Console and other non-player senders get the player-only message, since the GUI needs a
        // player to open for.
        if (sender instanceof Player player) plugin.adminGui().open(player, 0);
        else messages.send(sender, "player-only");
        return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        if (!require(sender, "pelnonex.serveradvancements.give")) return true;
        if (args.length < 3) return usage(sender, "/isa give <在线玩家> <id>");
        Player target = findOnline(args[1]);
        if (target == null) { messages.send(sender, "invalid-player", Map.of("player", args[1])); return true; }
        AchievementDefinition definition = configuration.get(args[2]);
        if (definition == null) { messages.send(sender, "unknown-achievement", Map.of("id", args[2])); return true; }
        plugin.advancementManager().ensureRoot(target);
        // The outcome arrives on whatever thread completes the future. The reply is therefore
        // rescheduled onto the main thread, where sending messages and reading player data are
        // expected.
        plugin.conditionEngine().completeAsync(target, definition).whenComplete((outcome, error) -> {
            // Once the plugin is disabled, Bukkit refuses to schedule tasks for it, so the reply
            // is silently dropped.
            if (!plugin.isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (error != null) {
                    sender.sendMessage(Component.text("授予失败，可稍后重试: " + error.getMessage(), NamedTextColor.RED));
                    return;
                }
                // IN_FLIGHT is reported the same way as ALREADY_COMPLETE. REVIEW_REQUIRED means
                // existing reward records block a second payout.
                switch (outcome) {
                    case COMPLETED, RESTORED_WITHOUT_REWARD -> messages.send(sender, "granted",
                            Map.of("player", target.getName(), "id", definition.id()));
                    case ALREADY_COMPLETE, IN_FLIGHT -> messages.send(sender, "already-completed",
                            Map.of("player", target.getName(), "id", definition.id()));
                    case REVIEW_REQUIRED -> sender.sendMessage(Component.text(
                            "奖励存在 PENDING/FAILED 记录，需要管理员核查，未重复发奖。", NamedTextColor.RED));
                    case RETRY_LATER -> sender.sendMessage(Component.text(
                            "玩家数据尚未就绪、成就禁用或数据库暂不可用，未授予，可稍后重试。", NamedTextColor.YELLOW));
                }
            });
        });
        // This runs right after the future starts, so the audit records the request whatever the
        // outcome turns out to be.
        plugin.database().auditAsync(sender.getName(), "GIVE_REQUEST", target.getUniqueId().toString(), definition.id());
        return true;
    }

    private boolean revoke(CommandSender sender, String[] args) {
        if (!require(sender, "pelnonex.serveradvancements.revoke")) return true;
        if (args.length < 3) return usage(sender, "/isa revoke <在线玩家> <id>");
        Player target = findOnline(args[1]);
        if (target == null) { messages.send(sender, "invalid-player", Map.of("player", args[1])); return true; }
        AchievementDefinition definition = configuration.get(args[2]);
        if (definition == null) { messages.send(sender, "unknown-achievement", Map.of("id", args[2])); return true; }
        // Revocation is synchronous with no outcome check, so "revoked" is always reported once
        // the player and the definition resolve.
        plugin.advancementManager().revoke(target, definition.id());
        plugin.database().auditAsync(sender.getName(), "REVOKE", target.getUniqueId().toString(), definition.id());
        messages.send(sender, "revoked", Map.of("player", target.getName(), "id", definition.id()));
        return true;
    }

    private boolean progress(CommandSender sender, String[] args) {
        if (!require(sender, "pelnonex.serveradvancements.view")) return true;
        if (args.length < 2) return usage(sender, "/isa progress <在线玩家>");
        Player target = findOnline(args[1]);
        if (target == null) { messages.send(sender, "invalid-player", Map.of("player", args[1])); return true; }
        // Counts completed ids across all configured definitions, disabled ones included; a player
        // with 3 of 10 done sees "完成 3/10".
        long done = configuration.definitions().keySet().stream().filter(id -> plugin.advancementManager().isDone(target, id)).count();
        sender.sendMessage(Component.text(target.getName() + "：完成 " + done + "/" + configuration.definitions().size(), NamedTextColor.GOLD));
        Map<String, Double> stats = plugin.statistics().snapshot(target.getUniqueId());
        // Sorting by key keeps the output stable. The cap of 30 lines bounds chat spam, and
        // Locale.ROOT always prints '.' as the decimal separator, e.g. 12.5 becomes 12.50.
        stats.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(30).forEach(entry ->
            sender.sendMessage(Component.text("- " + entry.getKey() + " = " + String.format(Locale.ROOT, "%.2f", entry.getValue()), NamedTextColor.GRAY)));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!require(sender, ADMIN)) return true;
        // The sender is passed along so that reloadDefinitions can report its own result. This
        // method sends nothing itself beyond the audit.
        plugin.reloadDefinitions(sender);
        plugin.database().auditAsync(sender.getName(), "RELOAD", null, null);
        return true;
    }

    private boolean create(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, ADMIN)) return true;
        if (args.length < 2) return usage(sender, "/isa create <id>");
        // A false result covers every rejection case in one message; the audit and success message
        // run only after the skeleton is created.
        if (!configuration.createSkeleton(args[1])) {
            sender.sendMessage(Component.text("ID 非法、已存在或使用了保留 ID root。", NamedTextColor.RED));
            return true;
        }
        plugin.database().auditAsync(sender.getName(), "CREATE", args[1], null);
        messages.send(sender, "created", Map.of("id", args[1]));
        return true;
    }

    private boolean delete(CommandSender sender, String[] args) throws IOException {
        if (!require(sender, ADMIN)) return true;
        if (args.length < 2) return usage(sender, "/isa delete <id> confirm");
        // Deletion takes two steps: "/isa delete foo" only prompts, while "/isa delete foo
        // confirm" (any case) deletes. A third word other than confirm prompts again.
        if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
            ConfigurationManager.DeleteResult result = configuration.delete(args[1]);
            if (!result.success()) sender.sendMessage(Component.text("无法删除: " + result.reason(), NamedTextColor.RED));
            else {
                // Audited only on success, noting that players' existing vanilla progress is left
                // in place.
                plugin.database().auditAsync(sender.getName(), "DELETE", args[1], "配置已删除，原版玩家进度未批量清理");
                messages.send(sender, "deleted", Map.of("id", args[1]));
            }
            return true;
        }
        messages.send(sender, "delete-confirm", Map.of("id", args[1]));
        return true;
    }

    private boolean validate(CommandSender sender) {
        if (!require(sender, ADMIN)) return true;
        // Reports every error and warning from a fresh load. The success message with the
        // definition count appears only when validation passes.
        ConfigurationManager.LoadResult result = configuration.load();
        result.validation().errors().forEach(error -> sender.sendMessage(Component.text("错误: " + error, NamedTextColor.RED)));
        result.validation().warnings().forEach(warning -> sender.sendMessage(Component.text("警告: " + warning, NamedTextColor.YELLOW)));
        if (result.validation().valid()) messages.send(sender, "validation-ok", Map.of("count", result.definitions().size()));
        return true;
    }

    private boolean backup(CommandSender sender) throws Exception {
        if (!require(sender, ADMIN)) return true;
        // Session time for online players is folded in before the flush, so the backup includes
        // current sessions.
        plugin.statistics().updateOnlineSessions();
        plugin.statistics().flushAllAsync()
            .thenCompose(ignored -> plugin.database().submit(() -> plugin.database().backup()))
            .whenComplete((path, error) -> {
                if (!plugin.isEnabled()) {
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        sender.sendMessage(Component.text("备份失败: " + error.getMessage(), NamedTextColor.RED));
                    } else {
                        // The callback also gets a null path when the chain fails, which is why
                        // path is read only on the non-error branch.
                        messages.send(sender, "backup-created", Map.of("path", path.toAbsolutePath()));
                    }
                });
            });
        return true;
    }

    /**
     * Tries the input as a UUID first and falls back to an exact name lookup on a parse failure.
     * The result is null when no matching player is online.
     */
    private Player findOnline(String input) {
        try { return Bukkit.getPlayer(UUID.fromString(input)); }
        catch (IllegalArgumentException ignored) { return Bukkit.getPlayerExact(input); }
    }

    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        messages.send(sender, "no-permission");
        return false;
    }

    /**
     * Returns true so that callers can return its result directly as the command result.
     */
    private boolean usage(CommandSender sender, String usage) {
        sender.sendMessage(Component.text("用法: " + usage, NamedTextColor.RED));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Top-level suggestions are filtered by permission before prefix matching, so a player
        // without ADMIN never sees editor, reload and the like.
        if (args.length == 0) return List.of();
        if (args.length == 1) return filter(List.of("help", "list", "info", "editor", "give", "revoke", "progress", "reload", "create", "delete", "validate", "backup")
            .stream().filter(sub -> allowed(sender, sub)).toList(), args[0]);
        // Stops all deeper completion for subcommands the sender cannot run. Unknown words fall to
        // the ADMIN default in allowed.
        if (!allowed(sender, args[0].toLowerCase(Locale.ROOT))) return List.of();
        if (args.length == 2 && Set.of("give", "revoke", "progress").contains(args[0].toLowerCase()))
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        // Completes achievement ids for the second argument of info and delete, and for the third
        // argument of give and revoke, always matching against the last typed argument.
        if ((args.length == 2 && Set.of("info", "delete").contains(args[0].toLowerCase()))
            || (args.length == 3 && Set.of("give", "revoke").contains(args[0].toLowerCase())))
            return filter(new ArrayList<>(configuration.definitions().keySet()), args[args.length - 1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("delete")) return filter(List.of("confirm"), args[2]);
        return List.of();
    }

    /**
     * The default branch covers editor, reload, create, delete, validate, backup and any
     * unrecognised word, all of which need ADMIN.
     */
    private boolean allowed(CommandSender sender, String sub) {
        return switch (sub) {
            case "help", "list", "info" -> true;
            case "give", "revoke" -> sender.hasPermission("pelnonex.serveradvancements." + sub);
            case "progress" -> sender.hasPermission("pelnonex.serveradvancements.view");
            default -> sender.hasPermission(ADMIN);
        };
    }

    /**
     * Matching is a case-insensitive prefix test with sorted output. An empty prefix, as when the
     * sender has only typed a space, returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
}
