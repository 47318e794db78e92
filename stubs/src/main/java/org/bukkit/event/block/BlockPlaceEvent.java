// Stand-in for the Paper API: a player is placing a block; cancelling it leaves the world as it was.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockPlaceEvent extends CancellableEvent {

    private final Block placed;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) {
        this.placed = placed;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public Block getBlock() {
        return placed;
    }

    public Player getPlayer() {
        return player;
    }
}
