// Stand-in for the Bukkit API's Player: a joined player; operators have every permission, others plugin.yml's defaults.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private boolean sneaking;
    private Block target;

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    /**
     * This is always the offline-mode UUID made from the name, whereas an online-mode server uses
     * the account's own UUID.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /** Host: the block the player looks at. */
    public void setTargetBlock(Block block) { target = block; }

    /**
     * The maxDistance argument is ignored, and the block the host set comes back at any distance.
     */
    public Block getTargetBlockExact(int maxDistance) { return target; }

    /** Host: a permission given or taken by the operator. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public boolean hasPermission(String permission) {
        if (permissions.containsKey(permission)) return permissions.get(permission);
        // An operator passes every permission here, whereas in Bukkit a permission declared with
        // default false is refused to operators unless it is given to them.
        return op || Bukkit.getServer().getPluginManager().isDefaultPermission(permission);
    }

    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[" + name + "] " + message);
    }

    /** Host: every message the player was sent. */
    public List<String> getReceived() { return received; }
}
