/*
 * Turns achievement definitions into vanilla advancements under one namespace. Each one is granted
 * only through code, via award. registerAll records the ids each online player has completed,
 * removes the keys it registered before, loads the root and then the enabled definitions with
 * parents first, and two ticks later grants the root again along with those recorded completions.
 * The insertion-ordered registered set is shared state: unregisterAll walks it in reverse, and
 * captureOnlineProgress reads from it.
 */
package top.pelnonex.serveradvancements.advancement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.model.AchievementDefinition;

public final class AdvancementManager {
    /**
     * rootId stays null until registerAll runs. The LinkedHashSet keeps load order, so reversing
     * it puts children before their parents.
     */
    public static final String NAMESPACE = "pelnonex_server_advancements"; private static final String CRITERION="completed"; private final JavaPlugin plugin; private final Set<NamespacedKey> registered=new LinkedHashSet<>(); private String rootId;
    public AdvancementManager(JavaPlugin plugin){this.plugin=plugin;}
    /**
     * The method is not atomic: advancements that loaded stay registered even when others fail,
     * and each failure is listed in the result's errors.
     */
    public RegistrationResult registerAll(Map<String,AchievementDefinition> definitions){
        // Remember what online players completed so it can be re-awarded after re-registration
        Map<UUID,Set<String>> completed=captureOnlineProgress(); unregisterAll(); rootId=plugin.getConfig().getString("root.id","root"); List<String> errors=new ArrayList<>();
        // The root loads first because every top-level definition names it as its parent.
        tryLoad(key(rootId),rootJson(),errors);
        // sorted only emits a definition once its parent is root or already emitted. A definition
        // whose parent is disabled or absent is never loaded; for example, if a's parent b is
        // disabled, a is left out.
        for(AchievementDefinition definition:sorted(definitions)){ if(!definition.enabled()) continue; tryLoad(key(definition.id()),advancementJson(definition),errors); }
        // Called once, after all loads, rather than once per advancement.
        Bukkit.getServer().updateResources();
        // The ids were recorded before unregistering, so award returns false for any id that is no
        // longer registered. Players missing from the map, such as those who joined in between,
        // get only the root.
        Bukkit.getScheduler().runTaskLater(plugin,()->{ for(Player player:Bukkit.getOnlinePlayers()){ ensureRoot(player); for(String id:completed.getOrDefault(player.getUniqueId(),Set.of())) award(player,id);} },2L);
        // The count is the size of registered, which includes the root and any keys that were
        // already present.
        return new RegistrationResult(registered.size(),List.copyOf(errors));
    }
    /**
     * A key that already exists on the server is reused unchanged and its JSON is ignored, but it
     * is still added to registered and so is removed later by unregisterAll. A null result or a
     * RuntimeException becomes an error string, and the remaining advancements still load.
     */
    private void tryLoad(NamespacedKey key,String json,List<String> errors){ try{ Advancement existing=Bukkit.getAdvancement(key); if(existing!=null){ registered.add(key); plugin.getLogger().warning("检测到启动前已存在的进度 "+key+"；沿用当前定义。若刚修改配置，请正常停止并再次启动服务器。"); return; } Advancement loaded=Bukkit.getUnsafe().loadAdvancement(key,json); if(loaded==null) errors.add(key+": Paper 返回 null"); else registered.add(key);}catch(RuntimeException exception){errors.add(key+": "+exception.getMessage()); plugin.getLogger().log(Level.SEVERE,"注册原版进度失败: "+key,exception);} }
    // Orders enabled definitions so that every parent comes before its children
    private List<AchievementDefinition> sorted(Map<String,AchievementDefinition> definitions){ List<AchievementDefinition> result=new ArrayList<>(); Set<String> added=new HashSet<>(); while(result.size()<definitions.size()){ boolean progressed=false; List<AchievementDefinition> candidates=definitions.values().stream().filter(AchievementDefinition::enabled).filter(d->!added.contains(d.id())).filter(d->d.parent().equals("root")||added.contains(d.parent())).sorted(Comparator.comparingDouble(AchievementDefinition::x).thenComparingDouble(AchievementDefinition::y).thenComparing(AchievementDefinition::id)).toList(); for(AchievementDefinition candidate:candidates){ result.add(candidate); added.add(candidate.id()); progressed=true;} if(!progressed) break; } return result; }
    /**
     * The root uses the task frame, never shows a toast or a chat message, and is never hidden.
     */
    private String rootJson(){ JsonObject root=baseJson(); JsonObject display=new JsonObject(); display.add("icon",icon(plugin.getConfig().getString("root.icon","minecraft:nether_star"))); display.addProperty("title",plugin.getConfig().getString("root.title","服务器成就树")); display.addProperty("description",plugin.getConfig().getString("root.description","记录服务器冒险")); display.addProperty("background",plugin.getConfig().getString("root.background","minecraft:textures/block/deepslate_tiles.png")); display.addProperty("frame","task"); display.addProperty("show_toast",false); display.addProperty("announce_to_chat",false); display.addProperty("hidden",false); root.add("display",display); return root.toString(); }
    /**
     * A parent of "root" maps to the configured root id; with root id "root" it becomes
     * pelnonex_server_advancements:root. Any other parent is taken as an id in the same namespace.
     * The frame enum name is lowercased, so GOAL becomes goal.
     */
    private String advancementJson(AchievementDefinition definition){ JsonObject root=baseJson(); root.addProperty("parent",NAMESPACE+":"+(definition.parent().equals("root")?rootId:definition.parent())); JsonObject display=new JsonObject(); display.add("icon",icon(definition.icon())); display.addProperty("title",definition.name()); display.addProperty("description",definition.description()); display.addProperty("frame",definition.frame().name().toLowerCase(Locale.ROOT)); display.addProperty("show_toast",definition.showToast()); display.addProperty("announce_to_chat",definition.announceChat()); display.addProperty("hidden",definition.hidden()); root.add("display",display); return root.toString(); }
    // Single impossible criterion: the advancement is only granted by code
    private JsonObject baseJson(){ JsonObject root=new JsonObject(); JsonObject criteria=new JsonObject(); JsonObject impossible=new JsonObject(); impossible.addProperty("trigger","minecraft:impossible"); criteria.add(CRITERION,impossible); root.add("criteria",criteria); JsonArray group=new JsonArray(); group.add(CRITERION); JsonArray requirements=new JsonArray(); requirements.add(group); root.add("requirements",requirements); return root; }
    /**
     * An unrecognised material name falls back to minecraft:stone instead of failing the load.
     */
    private JsonObject icon(String materialName){Material material=Material.matchMaterial(materialName); JsonObject icon=new JsonObject(); icon.addProperty("id",material==null?"minecraft:stone":material.getKey().toString()); return icon;}
    /**
     * Only keys this manager registered are checked, and each one is stored by its path without
     * the namespace, the form that award takes.
     */
    private Map<UUID,Set<String>> captureOnlineProgress(){Map<UUID,Set<String>> result=new HashMap<>(); for(Player player:Bukkit.getOnlinePlayers()){Set<String> ids=new HashSet<>(); for(NamespacedKey key:registered){Advancement advancement=Bukkit.getAdvancement(key); if(advancement!=null&&player.getAdvancementProgress(advancement).isDone()) ids.add(key.getKey());} result.put(player.getUniqueId(),ids);} return result;}
    /**
     * Removal failures are logged and skipped, and registered is cleared in either case.
     */
    public void unregisterAll(){List<NamespacedKey> reverse=new ArrayList<>(registered);Collections.reverse(reverse);for(NamespacedKey key:reverse){try{Bukkit.getUnsafe().removeAdvancement(key);}catch(RuntimeException exception){plugin.getLogger().warning("移除进度失败 "+key+": "+exception.getMessage());}}registered.clear();}
    /**
     * root.auto-grant defaults to true. Before registerAll sets rootId, the id is read from
     * config.
     */
    public void ensureRoot(Player player){ if(!plugin.getConfig().getBoolean("root.auto-grant",true)) return; award(player,rootId==null?plugin.getConfig().getString("root.id","root"):rootId); }
    /**
     * Grants every remaining criterion and returns true if any of them changed. It returns false
     * for an unknown id or an advancement that is already done.
     */
    public boolean award(Player player,String id){Advancement advancement=Bukkit.getAdvancement(key(id)); if(advancement==null) return false; AdvancementProgress progress=player.getAdvancementProgress(advancement); boolean changed=false; for(String criterion:progress.getRemainingCriteria()) changed|=progress.awardCriteria(criterion); return changed;}
    /**
     * The root can never be revoked. Otherwise every awarded criterion is removed.
     */
    public boolean revoke(Player player,String id){if(id.equals(rootId)) return false;Advancement advancement=Bukkit.getAdvancement(key(id)); if(advancement==null) return false; AdvancementProgress progress=player.getAdvancementProgress(advancement); boolean changed=false; for(String criterion:progress.getAwardedCriteria()) changed|=progress.revokeCriteria(criterion); return changed;}
    /**
     * An unknown id counts as not done.
     */
    public boolean isDone(Player player,String id){Advancement advancement=Bukkit.getAdvancement(key(id)); return advancement!=null&&player.getAdvancementProgress(advancement).isDone();}
    /**
     * Every lookup builds its key here, so ids must be valid NamespacedKey paths. success() is
     * true only when registration produced no errors.
     */
    public NamespacedKey key(String id){return new NamespacedKey(NAMESPACE,id);} public int registeredCount(){return registered.size();} public record RegistrationResult(int count,List<String> errors){public boolean success(){return errors.isEmpty();}}
}
