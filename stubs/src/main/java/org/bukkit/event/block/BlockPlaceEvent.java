// Stand-in for the Paper server API (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final Player player;
    /**
     * Fixed in this stub; Paper's event can change it with setBuild.
     */
    private final boolean canBuild;

    public BlockPlaceEvent(Block placed, Player player, boolean canBuild) {
        this.placed = placed;
        this.player = player;
        this.canBuild = canBuild;
    }

    public Block getBlockPlaced() { return placed; }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
}
