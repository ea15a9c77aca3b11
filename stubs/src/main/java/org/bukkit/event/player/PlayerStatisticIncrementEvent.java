// Stand-in for the Paper server API (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerStatisticIncrementEvent extends PlayerEvent implements Cancellable {
    private final Statistic statistic;
    private final int previousValue;
    private final int newValue;
    /**
     * Paper's event also gives an entity type for statistics counted per entity.
     */
    private final Material material;

    public PlayerStatisticIncrementEvent(Player player, Statistic statistic, int previousValue, int newValue, Material material) {
        super(player);
        this.statistic = statistic;
        this.previousValue = previousValue;
        this.newValue = newValue;
        this.material = material;
    }

    public Statistic getStatistic() { return statistic; }
    public int getPreviousValue() { return previousValue; }
    public int getNewValue() { return newValue; }
    public Material getMaterial() { return material; }
}
