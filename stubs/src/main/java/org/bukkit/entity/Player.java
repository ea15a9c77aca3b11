// Stand-in for the Paper server API (not Paper's code): a connected player. The host creates one per
// join; advancement progress lives in the server's player data and is shared between joins.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender, AnimalTamer {
    private final UUID id;
    private final String name;
    private final boolean playedBefore;
    private final Map<NamespacedKey, Set<String>> progress;
    private final Map<String, Integer> statistics = new HashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile boolean online = true;
    private boolean op;
    private int level, experience, totalExperience;

    public Player(UUID id, String name, boolean playedBefore, Location location, Map<NamespacedKey, Set<String>> progress) {
        super(EntityType.PLAYER, location);
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
        this.progress = progress;
    }

    public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOnline() { return online; }
    /** Host side: set by the server when the player leaves. */
    public void setOnline(boolean online) { this.online = online; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public List<String> getMessages() { return messages; }

    public void setOp(boolean op) { this.op = op; }
    /** By the permission's plugin.yml default. */
    @Override public boolean hasPermission(String permission) { return Bukkit.getServer().getPluginManager().permissionDefault(permission, op); }

    @Override public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().echo("[-> " + name + "] " + message);
    }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return new AdvancementProgress(advancement, progress.computeIfAbsent(advancement.getKey(), ignored -> ConcurrentHashMap.newKeySet()));
    }

    public int getLevel() { return level; }
    public int getTotalExperience() { return totalExperience; }
    public void setLevel(int level) {
        int old = this.level;
        this.level = level;
        if (old != level) Bukkit.getServer().getPluginManager().callEvent(new PlayerLevelChangeEvent(this, level));
    }
    /** Adds experience points, levelling up by Minecraft's points-per-level curve. */
    public void giveExp(int amount) {
        totalExperience += amount;
        experience += amount;
        for (int needed = toNextLevel(); experience >= needed; needed = toNextLevel()) {
            experience -= needed;
            setLevel(level + 1);
        }
    }
    private int toNextLevel() { return level >= 31 ? 9 * level - 158 : level >= 16 ? 5 * level - 38 : 2 * level + 7; }

    /** Host side: walks to a place in the same world (move event) or changes world (world-change event). */
    public void moveTo(Location to) {
        Location from = location;
        if (from.getWorld() == to.getWorld()) {
            PlayerMoveEvent event = new PlayerMoveEvent(this, from, to);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (!event.isCancelled()) location = to;
            return;
        }
        location = to;
        Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
    }

    /** Host side: a vanilla statistic value; subject is the Material or EntityType of a typed statistic, else null. */
    public void setStatistic(Statistic statistic, Object subject, int value) { statistics.put(statistic + ":" + subject, value); }
    /**
     * Unlike Bukkit, which throws IllegalArgumentException when a typed statistic is read without
     * its subject or with the wrong kind of subject, these lookups never check the statistic's
     * type and give 0 for any key not set.
     */
    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic + ":null", 0); }
    public int getStatistic(Statistic statistic, Material material) { return statistics.getOrDefault(statistic + ":" + material, 0); }
    public int getStatistic(Statistic statistic, EntityType entity) { return statistics.getOrDefault(statistic + ":" + entity, 0); }
}
