/*
 * Builds a paged 54-slot chest menu of achievement definitions for holders of the admin
 * permission, and turns clicks in it into configuration changes or /isa commands run as the
 * clicking player. open fills slots 0–44 with one icon per definition, stores each definition's id
 * in a Holder at the same index, and adds a fixed bottom row of buttons; the Holder also keeps the
 * page number. onClick and onDrag recognise the menu by that Holder and cancel every interaction
 * so no items move. onClick then maps the raw slot back to an id through the Holder and picks an
 * action from the click type.
 */
package top.pelnonex.serveradvancements.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import top.pelnonex.serveradvancements.advancement.AdvancementManager;
import top.pelnonex.serveradvancements.condition.ConditionEngine;
import top.pelnonex.serveradvancements.config.ConfigurationManager;
import top.pelnonex.serveradvancements.model.AchievementDefinition;

public final class AdminGui implements Listener {
    public static final String PERMISSION = "pelnonex.serveradvancements.admin";
    private final JavaPlugin plugin;
    private final ConfigurationManager configuration;
    private final AdvancementManager advancements;
    private final ConditionEngine conditions;
    public AdminGui(JavaPlugin plugin, ConfigurationManager configuration, AdvancementManager advancements, ConditionEngine conditions) { this.plugin = plugin; this.configuration = configuration; this.advancements = advancements; this.conditions = conditions; }
    public void open(Player player, int page) {
        if (!player.hasPermission(PERMISSION)) return;
        List<AchievementDefinition> all = new ArrayList<>(configuration.definitions().values());
        // Each page shows 45 definitions, so 46 definitions give maxPage (46-1)/45 = 1, meaning
        // pages 0 and 1; with no definitions (-1)/45 is 0 in integer division. Out-of-range
        // requests are clamped, so the previous and next buttons simply reopen the same page at
        // either end.
        int maxPage = Math.max(0, (all.size() - 1) / 45); page = Math.max(0, Math.min(page, maxPage));
        // The Holder must exist before the inventory because it becomes its owner; the inventory
        // is then stored back on it so getInventory can return it.
        Holder holder = new Holder(page); Inventory inv = Bukkit.createInventory(holder, 54, Component.text("服务器成就管理 第 " + (page + 1) + " 页"));
        holder.inventory = inv; int start = page * 45;
        for (int i = start; i < Math.min(start + 45, all.size()); i++) {
            AchievementDefinition d = all.get(i);
            // Icon names that matchMaterial cannot resolve are shown as a barrier.
            Material material = Material.matchMaterial(d.icon());
            ItemStack item = new ItemStack(material == null ? Material.BARRIER : material); ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(d.name(), d.enabled() ? NamedTextColor.GOLD : NamedTextColor.GRAY));
            meta.lore(List.of(Component.text("ID: " + d.id(), NamedTextColor.DARK_GRAY), Component.text(d.description(), NamedTextColor.GRAY), Component.text("左键: 详情 | 右键: 授予自己", NamedTextColor.YELLOW), Component.text("Shift+左键: 启用/禁用 | Q: 撤销自己", NamedTextColor.YELLOW)));
            // Ids are stored by slot offset (i - start), the same index onClick gets from the raw
            // slot.
            item.setItemMeta(meta); inv.setItem(i - start, item); holder.ids[i - start] = d.id();
        }
        // Only slots 45, 50 and 53 trigger actions in onClick; the other bottom-row items only
        // display the command to type, and slots 46 and 52 stay empty.
        inv.setItem(45, button(Material.ARROW, "上一页")); inv.setItem(47, button(Material.PLAYER_HEAD, "玩家进度：/isa progress <玩家>")); inv.setItem(48, button(Material.BARRIER, "删除：/isa delete <id> confirm")); inv.setItem(49, button(Material.WRITABLE_BOOK, "创建：使用 /isa create <id>")); inv.setItem(50, button(Material.REDSTONE, "重载配置")); inv.setItem(51, button(Material.CHEST, "备份：使用 /isa backup")); inv.setItem(53, button(Material.ARROW, "下一页")); player.openInventory(inv);
    }
    private ItemStack button(Material material, String text) { ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); meta.displayName(Component.text(text, NamedTextColor.AQUA)); item.setItemMeta(meta); return item; }
    @EventHandler(ignoreCancelled = true) public void onClick(InventoryClickEvent event) {
        // Cancelling comes before the permission check, so even a player who lost the permission
        // cannot take items; such a player just has the menu closed.
        if (!(event.getInventory().getHolder(false) instanceof Holder holder)) return; event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player player) || !player.hasPermission(PERMISSION)) { event.getWhoClicked().closeInventory(); return; }
        // Raw slots 54 and above belong to the player's own inventory below the menu and are
        // ignored. Page buttons pass page ± 1 and rely on open to clamp.
        int slot = event.getRawSlot(); if (slot < 0 || slot >= 54) return; if (slot == 45) { open(player, holder.page - 1); return; } if (slot == 53) { open(player, holder.page + 1); return; } if (slot == 50) { player.closeInventory(); player.performCommand("isa reload"); return; }
        // Bottom-row slots and empty slots on a last page have no id, so they return here. The
        // definition is looked up again, so a click on one removed since the menu opened does
        // nothing.
        String id = slot < 45 ? holder.ids[slot] : null; if (id == null) return; AchievementDefinition def = configuration.get(id); if (def == null) return;
        // Shift+left is tested before drop and right-click, so it takes priority. The toggle is
        // saved and then the reload command runs; if saving throws, the error is shown and nothing
        // reloads.
        if (event.isShiftClick() && event.isLeftClick()) { try { configuration.setEnabled(id, !def.enabled()); player.closeInventory(); player.performCommand("isa reload"); } catch (IOException exception) { player.sendMessage(Component.text("保存失败: " + exception.getMessage(), NamedTextColor.RED)); } return; }
        // Q or Ctrl+Q revokes the achievement from the clicking player through the revoke command.
        if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) { player.performCommand("isa revoke " + player.getName() + " " + id); return; }
        if (event.isRightClick()) { player.performCommand("isa give " + player.getName() + " " + id); return; }
        // A plain left click falls through to here and prints the description, parent and
        // condition count.
        player.sendMessage(Component.text(id + " — " + def.description(), NamedTextColor.GOLD)); player.sendMessage(Component.text("父级: " + def.parent() + "，条件数: " + def.conditions().size(), NamedTextColor.GRAY));
    }
    /**
     * Drags are a separate event from clicks, so they must be cancelled too, or items could be
     * spread into the menu.
     */
    @EventHandler(ignoreCancelled = true) public void onDrag(InventoryDragEvent event) { if (event.getInventory().getHolder(false) instanceof Holder) event.setCancelled(true); }
    /**
     * The 45-entry id array lines up with the icon slots 0–44; an entry is null where a slot has
     * no definition.
     */
    private static final class Holder implements InventoryHolder { private final int page; private final String[] ids = new String[45]; private Inventory inventory; private Holder(int page) { this.page = page; } public Inventory getInventory() { return inventory; } }
}
