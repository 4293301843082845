/*
 * These tests follow a spawner block through its life: placing an item as an owned stack,
 * refusals, merging by right-click or by placing next to it, breaking one or all, protection from
 * explosions and pistons, persistence over a restart, and timed backups. placeSpawner gives an
 * item and places it at y 64. amountAt reads the tracked amount, or 0 when the block is untracked.
 * SpawnerStackPatch.logicalItemAmount reads how many spawners an item stands for, which can exceed
 * its stack size. Some tests fire Bukkit events by hand, already cancelled, to show the plugin
 * leaves those alone.
 */
package net.rentarex.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class SpawnerBlockTest extends PluginHarness {

    @Test
    void placedSpawnerBecomesAnOwnedStack() {
        Block b = placeSpawner(steve, "ZOMBIE", 3, 2, 2);

        RentarexSpawners.SpawnerSnapshot s = plugin.getSpawner(b.getLocation()).orElseThrow();
        assertEquals(EntityType.ZOMBIE, s.type());
        assertEquals(3, s.amount());
        assertEquals(steve.getUniqueId(), s.owner());
        // One placement uses up the whole logical 3 in hand, so the hand ends empty.
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());
        assertTrue(steve.getReceived().stream().anyMatch(m -> plain(m).contains("Zombi Spawner yerleştirildi. Sahibi: Steve")));
        assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) b.getState()).getSpawnedType());
        // The stack is written at once to spawners.yml under the key world;x;y;z.
        assertEquals(3, YamlConfiguration.loadConfiguration(file("spawners.yml")).getInt("spawners.world;2;64;2.amount", 0));
    }

    @Test
    void placingIsRefusedInDisabledWorldsAndForDisabledTypes() {
        set("worlds.disabled-worlds", List.of("world"));
        // The current world is on the disabled list, so placing is refused and no spawner block
        // appears.
        placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        assertTrue(last(steve).contains("Bu dünyada spawner kullanılamaz"));
        assertFalse(isSpawner(block(2, 64, 2)));

        set("worlds.disabled-worlds", List.of());
        // The item is given before its type is switched off, since give itself refuses disabled
        // special types.
        give(steve, "SKELETON", 1);
        set("special-spawners.SKELETON", false);
        place(steve, 2, 2);
        assertTrue(last(steve).contains("Bu spawner türü kapalı"));
        set("special-spawners.SKELETON", null);
        set("mobs.SKELETON.enabled", false);
        // With the special-spawners entry cleared, mobs.SKELETON.enabled=false is a second switch
        // that also refuses placing.
        place(steve, 2, 2);
        assertTrue(last(steve).contains("Bu spawner türü kapalı"));
        set("mobs.SKELETON.enabled", true);
        // The block is set by hand and a place event arrives already cancelled. The plugin neither
        // tracks it nor takes the item, so 1 stays in hand.
        block(2, 64, 2).setType(Material.SPAWNER);
        BlockPlaceEvent refused = new BlockPlaceEvent(block(2, 64, 2), block(2, 63, 2), steve.getInventory().getItemInMainHand(), steve, EquipmentSlot.HAND);
        refused.setCancelled(true);
        server.getPluginManager().callEvent(refused);
        assertEquals(0, plugin.getTrackedBlockCount());
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void onePlacedItemOfAPileCountsOnce() {
        Block first = placeSpawner(steve, "ZOMBIE", 3, 2, 2);
        steve.setTargetBlock(first);
        // Each normal break hands back one spawner: 3 goes to 2, then to 1. The two single items
        // merge into a pile of 2 in slot 0.
        server.breakBlock(steve, first);
        server.breakBlock(steve, first);
        ItemStack pile = steve.getInventory().getContents()[0];
        assertEquals(2, pile.getAmount());

        steve.getInventory().setHeldItemSlot(0);
        // Placing from a pile of 2 uses one item. The new block holds 1 and 1 stays in hand.
        Block second = place(steve, 6, 6);
        assertEquals(1, amountAt(second));
        assertEquals(1, steve.getInventory().getItemInMainHand().getAmount());
        // Block 1 + block 1 + item in hand 1 = 3, the same as the stack first placed.
        assertEquals(3, plugin.getTotalSpawnerCount() + SpawnerStackPatch.logicalItemAmount(plugin, steve.getInventory().getItemInMainHand()));
    }

    @Test
    void rightClickAddsTheWholeLogicalAmountInHand() {
        Block b = placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        ItemStack pile = give(steve, "ZOMBIE", 3);
        // Three logical per item times 2 physical items gives 6 in hand. Right-clicking adds all
        // of it: 1 + 6 = 7.
        pile.setAmount(2);

        server.click(steve, b, BlockFace.UP);
        assertEquals(7, amountAt(b));
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());
        assertFalse(isSpawner(block(2, 65, 2)));
        assertTrue(last(steve).contains("Yeni miktar: x7"));

        give(steve, "ZOMBIE", 2);
        // Clicking the ground next to the tracked spawner merges into it (7 + 2 = 9) instead of
        // placing a second block.
        server.click(steve, block(3, 63, 2), BlockFace.UP);
        assertEquals(9, amountAt(b));
        assertFalse(isSpawner(block(3, 64, 2)));
    }

    @Test
    void rightClickStopsAtMaxStackAndLeavesTheRestInHand() {
        set("stack.max-stack", 10);
        // With max-stack at 10, 8 + 5 fills the block to 10 and leaves 3 in hand. The next click
        // is refused with the max-amount reply.
        Block b = placeSpawner(steve, "ZOMBIE", 8, 2, 2);
        give(steve, "ZOMBIE", 5);
        server.click(steve, b, BlockFace.UP);
        assertEquals(10, amountAt(b));
        assertEquals(3, SpawnerStackPatch.logicalItemAmount(plugin, steve.getInventory().getItemInMainHand()));

        server.click(steve, b, BlockFace.UP);
        assertTrue(last(steve).contains("en yüksek miktara"));
        assertEquals(10, amountAt(b));
    }

    @Test
    void stackingRefusesAnotherTypeAndAnotherOwner() {
        Block b = placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        // A different type is refused and nothing is placed on top.
        give(steve, "SKELETON", 1);
        server.click(steve, b, BlockFace.UP);
        assertTrue(last(steve).contains("Farklı türdeki"));
        assertFalse(isSpawner(block(2, 65, 2)));

        Player alex = server.join("Alex", false);
        give(alex, "ZOMBIE", 1);
        // A non-owner without operator rights is refused. The operator joined next can stack into
        // someone else's spawner, giving 2.
        server.click(alex, b, BlockFace.UP);
        assertTrue(last(alex).contains("Başka bir oyuncunun"));
        assertEquals(1, amountAt(b));

        Player op = server.join("Op", true);
        give(op, "ZOMBIE", 1);
        server.click(op, b, BlockFace.UP);
        assertEquals(2, amountAt(b));
    }

    @Test
    void placeNextToATrackedSpawnerMergesIntoIt() {
        Block b = placeSpawner(steve, "ZOMBIE", 2, 2, 2);
        ItemStack item = give(steve, "ZOMBIE", 1);
        Block beside = block(3, 64, 2);
        beside.setType(Material.SPAWNER);
        // A place event next to a tracked spawner of the same type is cancelled and merged: 2 + 1
        // = 3, still one tracked block.
        BlockPlaceEvent event = new BlockPlaceEvent(beside, block(3, 63, 2), item, steve, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);

        assertTrue(event.isCancelled());
        assertEquals(3, amountAt(b));
        assertEquals(1, plugin.getTrackedBlockCount());
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());
    }

    @Test
    void breakingGivesOneAtATimeThenTheRest() {
        Block b = placeSpawner(steve, "ZOMBIE", 4, 2, 2);
        Player alex = server.join("Alex", false);
        // A non-owner's break is refused and the amount stays 4.
        server.breakBlock(alex, b);
        assertTrue(last(alex).contains("sana ait değil"));
        assertEquals(4, amountAt(b));

        // A normal break takes one: 4 goes to 3 and the block remains.
        server.breakBlock(steve, b);
        assertEquals(3, amountAt(b));
        assertTrue(isSpawner(b));
        assertTrue(last(steve).contains("Kalan: x3"));

        steve.setSneaking(true);
        // Sneaking picks the break-all path, but this event arrives already cancelled, so the
        // amount stays 3.
        BlockBreakEvent refused = new BlockBreakEvent(b, steve);
        refused.setCancelled(true);
        server.getPluginManager().callEvent(refused);
        assertEquals(3, amountAt(b));
        // A real sneaking break takes the remaining 3 at once, clears tracking, the block, its
        // holograms and its section in spawners.yml. The inventory then holds [1, 3].
        server.breakBlock(steve, b);
        assertFalse(plugin.isManagedSpawner(b.getLocation()));
        assertFalse(isSpawner(b));
        assertTrue(last(steve).contains("x3 Zombi Spawner aldın"));
        assertEquals(List.of(1, 3), amounts(steve));
        assertTrue(mobs(EntityType.ARMOR_STAND).isEmpty());
        assertNull(YamlConfiguration.loadConfiguration(file("spawners.yml")).getConfigurationSection("spawners.world;2;64;2"));
    }

    @Test
    void breakingWithAFullInventoryDropsTheItem() {
        Block b = placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        // All 36 storage slots are filled so the broken spawner cannot fit. It drops as an item
        // entity with logical amount 1.
        for (int slot = 0; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        server.breakBlock(steve, b);
        assertTrue(steve.getReceived().stream().anyMatch(m -> plain(m).contains("Envanterin dolu")));
        Item drop = (Item) mobs(EntityType.ITEM).get(0);
        assertEquals(1, SpawnerStackPatch.logicalItemAmount(plugin, drop.getItemStack()));
    }

    @Test
    void explosionsAndPistonsLeaveTrackedSpawners() {
        Block tracked = placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        Block untracked = block(4, 64, 2);
        untracked.setType(Material.SPAWNER);

        // A radius-2 blast beside both spawners keeps the tracked one and destroys the untracked
        // one.
        server.explode(block(3, 64, 2).getLocation(), 2);
        assertTrue(isSpawner(tracked));
        assertFalse(isSpawner(untracked));
        // The plugin removes the tracked block from the block-explosion list and leaves the ground
        // block in it.
        BlockExplodeEvent blockExplode = new BlockExplodeEvent(new ArrayList<>(List.of(tracked, block(2, 63, 2))));
        server.getPluginManager().callEvent(blockExplode);
        assertEquals(List.of(block(2, 63, 2)), blockExplode.blockList());

        // A piston push leaves the tracked spawner in place, and a retract that would move it is
        // cancelled.
        server.piston(block(0, 64, 2), BlockFace.EAST);
        assertTrue(isSpawner(tracked));
        BlockPistonRetractEvent retract = new BlockPistonRetractEvent(List.of(tracked));
        server.getPluginManager().callEvent(retract);
        assertTrue(retract.isCancelled());

        set("protection.protect-from-pistons", false);
        // With protect-from-pistons off the extend event is allowed. With protect-from-explosions
        // off the spawner is blown up.
        BlockPistonExtendEvent extend = new BlockPistonExtendEvent(List.of(tracked));
        server.getPluginManager().callEvent(extend);
        assertFalse(extend.isCancelled());
        set("protection.protect-from-explosions", false);
        server.explode(tracked.getLocation(), 1);
        assertFalse(isSpawner(tracked));
    }

    @Test
    void stacksComeBackAfterARestart() throws Exception {
        set("spawn.min-delay", 2000);
        set("spawn.max-delay", 2000);
        // A delay of 2000 ticks at 50 ms each is 100,000 ms. After the restart and stop, the saved
        // remaining delay must lie above 90,000 and at most 100,000.
        Block b = placeSpawner(steve, "ZOMBIE", 5, 2, 2);
        Player alex = server.join("Alex", false);
        steve.setTargetBlock(b);
        // The transfer before the restart checks that the new owner is what gets saved and loaded
        // back.
        server.dispatch(steve, "/spawner transfer Alex");
        restart();
        b = block(2, 64, 2);

        RentarexSpawners.SpawnerSnapshot s = plugin.getSpawner(b.getLocation()).orElseThrow();
        assertEquals(List.of(alex.getUniqueId(), "Alex", EntityType.ZOMBIE, 5), List.of(s.owner(), s.ownerName(), s.type(), s.amount()));
        assertTrue(isSpawner(b));
        server.stop();
        long remaining = YamlConfiguration.loadConfiguration(file("spawners.yml")).getLong("spawners.world;2;64;2.remaining-delay-ms", 0);
        assertTrue(remaining > 90_000 && remaining <= 100_000, "remaining " + remaining);
    }

    @Test
    void backupsRunEveryFiveMinutesAtLeastAndKeepTheNewest() throws Exception {
        set("backup.interval-minutes", 1);
        set("backup.keep-files", 2);
        // The interval is set to 1 minute but runs at no less than 5. 5*60*20 = 6000 ticks:
        // place() used 1, the first block brings it to 5999 with no backup, and the next tick
        // writes one.
        File backups = file("backups");
        backups.mkdirs();
        for (String old : List.of("20200101-000000", "20200102-000000")) {
            File f = new File(backups, "spawners-" + old + ".yml");
            f.createNewFile();
            // Both seeded backups are made a day older (86,400,000 ms). With keep-files at 2, the
            // older of them is deleted when the new one is written.
            f.setLastModified(f.lastModified() - 86_400_000L);
        }
        restart();
        placeSpawner(steve, "ZOMBIE", 1, 2, 2);

        ticks(5 * 60 * 20 - 2);
        assertEquals(2, backups.list().length);
        ticks(1);
        String[] kept = backups.list();
        assertEquals(2, kept.length);
        assertTrue(List.of(kept).contains("spawners-20200102-000000.yml"));
        assertTrue(List.of(kept).stream().anyMatch(n -> !n.startsWith("spawners-2020")));
    }

    private List<Integer> amounts(Player p) {
        List<Integer> result = new ArrayList<>();
        for (ItemStack item : p.getInventory().getContents()) if (item != null) result.add(SpawnerStackPatch.logicalItemAmount(plugin, item));
        return result;
    }
}
