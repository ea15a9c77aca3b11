/*
 * Starts the advancement plugin and keeps its services running. onEnable runs the steps in order:
 * it checks config.yml, installs the bundled catalog, opens SQLite, loads the definitions and
 * registers them, then builds the services, listeners, command and a repeating check task. If an
 * early step fails, the plugin is disabled and onEnable returns, so later fields stay null;
 * onDisable checks each one for that reason. reloadDefinitions applies a reload only when neither
 * the leaf config.yml values nor the definition set changed.
 */
package top.pelnonex.serveradvancements;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.advancement.AdvancementManager;
import top.pelnonex.serveradvancements.command.IsaCommand;
import top.pelnonex.serveradvancements.condition.ConditionEngine;
import top.pelnonex.serveradvancements.config.BundledCatalogInstaller;
import top.pelnonex.serveradvancements.config.ConfigurationManager;
import top.pelnonex.serveradvancements.config.MessageService;
import top.pelnonex.serveradvancements.config.StrictYaml;
import top.pelnonex.serveradvancements.database.DatabaseManager;
import top.pelnonex.serveradvancements.gui.AdminGui;
import top.pelnonex.serveradvancements.listener.PlayerActivityListener;
import top.pelnonex.serveradvancements.reward.RewardService;
import top.pelnonex.serveradvancements.statistics.StatisticsService;

public final class PelnonexServerAdvancements extends JavaPlugin {
    private DatabaseManager database; private StatisticsService statistics; private ConfigurationManager configuration; private MessageService messages; private AdvancementManager advancementManager; private RewardService rewardService; private ConditionEngine conditionEngine; private AdminGui adminGui;
    @Override public void onEnable(){
        saveDefaultConfig(); saveBundled("advancements.yml"); saveBundled("messages.yml");
        // The YAML returned by StrictYaml.read is discarded; the call only has to throw on a
        // malformed config.yml before getConfig values are relied on. The root icon must match a
        // Material that is an item, and the background must parse as a NamespacedKey, or the
        // plugin is disabled.
        try { StrictYaml.read(new File(getDataFolder(), "config.yml").toPath(), false); Material iconMaterial=Material.matchMaterial(getConfig().getString("root.icon","minecraft:nether_star")); if(iconMaterial==null||!iconMaterial.isItem()||NamespacedKey.fromString(getConfig().getString("root.background","minecraft:textures/block/deepslate_tiles.png"))==null) throw new IllegalArgumentException("根进度图标或背景非法"); } catch(Exception error){ getLogger().severe("全局配置非法: "+error.getMessage()); getServer().getPluginManager().disablePlugin(this); return; }
        // The root id becomes a NamespacedKey path in AdvancementManager, so an invalid one stops
        // the plugin before anything is registered.
        String rootId=getConfig().getString("root.id","root"); if(!ConfigurationManager.validId(rootId)){ getLogger().severe("root.id 非法，插件已停止；请修复后正常重启"); getServer().getPluginManager().disablePlugin(this); return; }
        // Something is logged only when the installer made a backup. An install failure disables
        // the plugin before SQLite is opened.
        try{ BundledCatalogInstaller.Result catalog=BundledCatalogInstaller.install(this); if(catalog.backup()!=null) getLogger().info("趣味成就补入 "+catalog.added()+" 项，升级未修改模板 "+catalog.updated()+" 项，原配置备份: "+catalog.backup()); }catch(Exception error){ getLogger().severe("趣味成就安装失败，为保护配置插件将停用: "+error.getMessage()); getServer().getPluginManager().disablePlugin(this); return; }
        // LinkageError is caught as well, so a missing or incompatible SQLite driver class
        // disables the plugin instead of failing the enable step.
        try { database=new DatabaseManager(this); database.open(); } catch(Exception | LinkageError exception){ getLogger().severe("SQLite 初始化失败，为保护数据插件将停用: "+exception.getMessage()); getServer().getPluginManager().disablePlugin(this); return; }
        messages=new MessageService(this); configuration=new ConfigurationManager(this);
        // applyValidSubset keeps the definitions that parsed correctly and sets aside the invalid
        // ones, so some bad entries do not stop enabling.
        var initial=configuration.load(); configuration.applyValidSubset(initial); logValidation(initial);
        // Registration errors are only logged, and enabling goes on with the advancements that
        // loaded.
        advancementManager=new AdvancementManager(this); var registered=advancementManager.registerAll(configuration.definitions()); registered.errors().forEach(error->getLogger().severe("Advancement 注册错误: "+error));
        // Construction order matters: ConditionEngine needs statistics, advancementManager and
        // rewardService, and AdminGui needs conditionEngine.
        statistics=new StatisticsService(this, database); statistics.start(); rewardService=new RewardService(this,database,messages); conditionEngine=new ConditionEngine(this,configuration,statistics,advancementManager,rewardService); adminGui=new AdminGui(this,configuration,advancementManager,conditionEngine);
        getServer().getPluginManager().registerEvents(new PlayerActivityListener(this,statistics,conditionEngine,advancementManager),this); getServer().getPluginManager().registerEvents(adminGui,this);
        // plugin.yml must declare the isa command; without it this throws and enabling stops.
        IsaCommand command=new IsaCommand(this,configuration,messages); PluginCommand isa=getCommand("isa"); if(isa==null) throw new IllegalStateException("plugin.yml 未注册 isa 命令"); isa.setExecutor(command); isa.setTabCompleter(command);
        // Every 10 seconds: refresh session time and re-check conditions for online players
        Bukkit.getScheduler().runTaskTimer(this,()->{ statistics.updateOnlineSessions(); for(Player player:Bukkit.getOnlinePlayers()){ conditionEngine.observeEnvironment(player); conditionEngine.evaluate(player);} },200,200);
        // The count includes the root advancement.
        getLogger().info("已启用：注册 "+registered.count()+" 个原版进度（含根进度），SQLite="+database.databasePath());
    }
    /**
     * An existing file is never overwritten, so edits made by server owners survive a restart.
     */
    private void saveBundled(String name){ File file=new File(getDataFolder(),name); if(!file.exists()) saveResource(name,false); }
    /**
     * Both maps come from getValues(true), which flattens nested keys; section entries are then
     * removed so that only leaf values are compared. For example, changing root.title makes the
     * maps differ, so the reply asks for a restart and the method returns false. It returns true
     * only after a reload is applied.
     */
    public boolean reloadDefinitions(CommandSender sender){
        // Changes to config.yml values or to the advancement definitions need a restart
        try{ YamlConfiguration global=StrictYaml.read(new File(getDataFolder(), "config.yml").toPath(), false); Map<String,Object> current=new HashMap<>(getConfig().getValues(true)), next=new HashMap<>(global.getValues(true)); current.values().removeIf(value->value instanceof ConfigurationSection); next.values().removeIf(value->value instanceof ConfigurationSection); if(!current.equals(next)){ messages.send(sender,"reload-restart-required"); return false; } }
        catch(Exception error){ getLogger().severe("config.yml 校验失败: "+error.getMessage()); messages.send(sender,"reload-failed"); return false; }
        // Messages are reloaded before the definitions are validated. An invalid candidate is
        // logged and rejected, and a candidate whose definitions differ from the registered ones
        // needs a restart. Only an equal, valid candidate is applied, and the reply reports the
        // definition count.
        messages.reload(); var candidate=configuration.load(); if(!candidate.validation().valid()){logValidation(candidate); messages.send(sender,"reload-failed"); return false;} if(!candidate.definitions().equals(configuration.definitions())){ messages.send(sender,"reload-restart-required"); return false; } configuration.apply(candidate); messages.send(sender,"reloaded",Map.of("count",configuration.definitions().size())); return true;
    }
    /**
     * Repeated warnings are logged once each because of distinct(); errors are all logged.
     */
    private void logValidation(ConfigurationManager.LoadResult result){ result.validation().errors().forEach(error->getLogger().severe(error)); result.validation().warnings().stream().distinct().forEach(warning->getLogger().warning(warning)); if(!result.validation().valid()) getLogger().warning("无效成就已隔离；其余解析成功的定义将继续运行。请执行 /isa validate 查看。 "); }
    @Override public void onDisable(){
        // Rewards are closed before statistics are flushed and SQLite is closed.
        if(rewardService!=null) rewardService.close();
        // If the flush fails, the finally block still unregisters the advancements and closes the
        // database.
        try { if(statistics!=null) statistics.close(); } catch(Exception error) { getLogger().severe("关闭时统计刷盘失败，请保留数据目录: "+error.getMessage()); }
        finally { if(advancementManager!=null) advancementManager.unregisterAll(); if(database!=null) try{database.close();}catch(SQLException exception){getLogger().severe("关闭 SQLite 失败: "+exception.getMessage());}}
    }
    /**
     * These getters return null when onEnable stopped before creating the service.
     */
    public DatabaseManager database(){return database;} public StatisticsService statistics(){return statistics;} public AdvancementManager advancementManager(){return advancementManager;} public ConditionEngine conditionEngine(){return conditionEngine;} public AdminGui adminGui(){return adminGui;}
}
