/*
 * Walks the achievement editor inventory on a test server that holds 40 extra achievements, e00 to
 * e39. The test covers paging, the item clicks that show, give, revoke and disable, the reload
 * button, drag blocking, and the loss of access once a player is no longer an operator. click
 * sends a click on the player's top inventory and requires that the plug-in cancelled it. It then
 * ticks so asynchronous steps finish, and returns only the messages that this click produced.
 */
package top.pelnonex.serveradvancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir Path folder;
    private Harness harness;

    @AfterEach
    void stop() throws Exception {
        if (harness != null) harness.stop();
    }

    private static String text(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private List<String> click(Player player, int slot, ClickType type) {
        int before = player.getMessages().size();
        InventoryClickEvent event = new InventoryClickEvent(player, player.getTopInventory(), slot, type);
        harness.server.getPluginManager().callEvent(event);
        // Every editor click must be cancelled, so no item can be taken out of the inventory.
        assertTrue(event.isCancelled());
        harness.ticks(10);
        return player.getMessages().subList(before, player.getMessages().size());
    }

    @Test
    void theEditorPagesShowsGivesRevokesTogglesAndReloads() throws Exception {
        StringBuilder yaml = new StringBuilder("achievements:\n");
        // %02d gives the ids e00 to e39, each with a numbered description and one manual
        // condition.
        for (int i = 0; i < 40; i++) yaml.append(String.format("  e%02d: {description: 第%d个, icon: minecraft:diamond, conditions: [{type: manual}]}%n", i, i));
        harness = new Harness(folder).write("advancements.yml", yaml.toString()).start();
        assertEquals(List.of("只有玩家可以使用此命令"), harness.console("isa editor"));
        Player admin = harness.join("Admin");
        harness.command(admin, "isa editor");
        var inventory = admin.getTopInventory();
        assertEquals(54, inventory.getSize());
        assertEquals("服务器成就管理 第 1 页", text(inventory.getTitle()));
        assertEquals("e00", text(inventory.getItem(0).getItemMeta().displayName()));
        assertEquals("ID: e00", text(inventory.getItem(0).getItemMeta().lore().get(0)));

        // Slot 53 turns to the next page and slot 45 turns back. Page 2 holds only the remaining
        // entries, so its slot 6 is empty.
        click(admin, 53, ClickType.LEFT);
        assertEquals("服务器成就管理 第 2 页", text(admin.getTopInventory().getTitle()));
        assertNull(admin.getTopInventory().getItem(6));
        click(admin, 45, ClickType.LEFT);
        assertEquals("服务器成就管理 第 1 页", text(admin.getTopInventory().getTitle()));

        // A left click shows the description and the parent, a right click grants the achievement,
        // and a drop revokes it.
        assertEquals(List.of("e03 — 第3个", "父级: root，条件数: 1"), click(admin, 3, ClickType.LEFT));
        assertEquals(List.of("成就达成：e03", "已授予 Admin 成就 e03"), click(admin, 3, ClickType.RIGHT));
        assertTrue(harness.done(admin, "e03"));
        click(admin, 3, ClickType.DROP);
        assertFalse(harness.done(admin, "e03"));
        // A slot beyond the 54 of this inventory must still be cancelled without failing.
        click(admin, 60, ClickType.LEFT);

        InventoryDragEvent drag = new InventoryDragEvent(admin, admin.getTopInventory());
        harness.server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());

        // Slot 50 reloads, and the count of 51 includes these 40 with the other achievements the
        // plug-in provides.
        assertEquals(List.of("已重载消息，成就定义未变化（51 个）"), click(admin, 50, ClickType.LEFT));
        harness.command(admin, "isa editor");
        // Shift-left on e04 writes enabled: false into its entry, answers with the restart hint
        // and closes the editor.
        assertTrue(click(admin, 4, ClickType.SHIFT_LEFT).get(0).contains("请重启服务器"));
        assertTrue(harness.read("advancements.yml").contains("e04:\n    description: 第4个\n    icon: minecraft:diamond\n    conditions:\n    - type: manual\n    enabled: false"));
        assertNull(admin.getTopInventory());

        Player guest = harness.join("Guest");
        // A player who lost operator status gets no reply from clicking an editor opened for an
        // admin, and the inventory is closed for them.
        guest.openInventory(inventory);
        guest.setOp(false);
        assertEquals(List.of(), click(guest, 3, ClickType.RIGHT));
        assertNull(guest.getTopInventory());
    }
}
