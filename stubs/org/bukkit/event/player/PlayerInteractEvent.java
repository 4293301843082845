// Stand-in for the Bukkit API's PlayerInteractEvent: a right-click on a block's face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends Event {
    private final Player player;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        this.player = player;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
    }

    /**
     * This always returns RIGHT_CLICK_BLOCK, whereas Bukkit also reports left clicks, clicks in
     * air and physical actions.
     */
    public Action getAction() { return Action.RIGHT_CLICK_BLOCK; }

    public ItemStack getItem() { return item; }

    public Player getPlayer() { return player; }

    public Block getClickedBlock() { return clicked; }

    public BlockFace getBlockFace() { return face; }

    public EquipmentSlot getHand() { return hand; }
}
