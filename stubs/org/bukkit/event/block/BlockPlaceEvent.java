// Stand-in for the Bukkit API's BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Carries no replaced block state or canBuild flag, both of which Bukkit's event has.
 */
public class BlockPlaceEvent extends Event {
    private final Block placed;
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player, EquipmentSlot hand) {
        this.placed = placed;
        this.against = against;
        this.item = item;
        this.player = player;
        this.hand = hand;
    }

    public Block getBlockPlaced() { return placed; }

    public Block getBlockAgainst() { return against; }

    public ItemStack getItemInHand() { return item; }

    public EquipmentSlot getHand() { return hand; }

    public Player getPlayer() { return player; }
}
