// Stand-in for the Paper server API (not Paper's code): static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * setServer overwrites this field every time, unlike Bukkit, which throws once a server has
     * already been set.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /** Host side: the server that the static calls go to. */
    public static void setServer(Server running) { server = running; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Advancement getAdvancement(NamespacedKey key) { return server.getAdvancement(key); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server.createInventory(holder, size, title); }
}
