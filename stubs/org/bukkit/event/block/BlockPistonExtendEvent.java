// Stand-in for the Bukkit API's BlockPistonExtendEvent: the blocks an extending piston would move.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockPistonExtendEvent extends Event {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
