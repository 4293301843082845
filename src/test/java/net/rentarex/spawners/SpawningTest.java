/*
 * These tests cover the plugin's own spawn cycle, driven by ticking the server, and mob stacking.
 * One physical mob carries a logical count in the mob_stack_amount key and its spawner in the
 * mob_stack_source key. shortDelays sets a fixed 20-tick delay and 3 mobs per cycle, so a cycle
 * yields 3 times the spawner stack unless that multiplication or a cap changes it. runUntil ticks
 * until the condition holds or wall-clock time runs out and never fails by itself, so each test
 * asserts afterwards. They also cover cancelling vanilla spawns, holograms and the developer /test
 * command.
 */
package net.rentarex.spawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import eu.decentsoftware.holograms.api.DHAPI;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpawningTest extends PluginHarness {

    @BeforeEach
    void shortDelays() {
        set("spawn.min-delay", 20);
        set("spawn.max-delay", 20);
        set("spawn.spawn-amount.min", 3);
        set("spawn.spawn-amount.max", 3);
    }

    @Test
    void nearbySpawnerSpawnsOneStackedMob() throws Exception {
        placeSpawner(steve, "ZOMBIE", 2, 2, 2);
        runUntil(() -> !mobs(EntityType.ZOMBIE).isEmpty(), 3000);

        Entity zombie = mobs(EntityType.ZOMBIE).get(0);
        // 3 per cycle × stack 2 = 6, carried by a single zombie whose coloured name shows x6.
        assertEquals(List.of(6), amounts(EntityType.ZOMBIE));
        assertEquals("\u00A7cZombi \u00A77- \u00A7fx6", zombie.getCustomName());
        assertTrue(zombie.isCustomNameVisible());
        // The mob appears at the spawner's own level, y 64.
        assertEquals(64, zombie.getLocation().getBlockY());
        assertEquals("world;2;64;2", source(zombie));
    }

    @Test
    void noSpawnWithoutAPlayerNearbyInADisabledWorldOrForADisabledType() throws Exception {
        placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        // Three windows of 1.3 seconds each: no player in range, then a disabled world, then a
        // disabled type. No zombie may appear in any of them.
        steve.teleport(new Location(world, 100, 64, 100));
        runFor(1300);
        steve.teleport(new Location(world, 0.5, 64, 0.5));
        set("worlds.disabled-worlds", List.of("world"));
        runFor(1300);
        set("worlds.disabled-worlds", null);
        set("mobs.ZOMBIE.enabled", false);
        runFor(1300);
        assertTrue(mobs(EntityType.ZOMBIE).isEmpty());

        set("mobs.ZOMBIE.enabled", true);
        runUntil(() -> !mobs(EntityType.ZOMBIE).isEmpty(), 1000);
        // Once re-enabled, one cycle gives 3 × stack 1 = 3.
        assertEquals(List.of(3), amounts(EntityType.ZOMBIE));
    }

    @Test
    void spawnedAmountFollowsStackMultipliersAndTheLogicalCap() throws Exception {
        set("spawn.spawn-amount.multiply-by-spawner-stack", false);
        set("mobs.ZOMBIE.spawn-multiplier", 2.0);
        // Multiplying by stack is off and the zombie multiplier is 2, so the 5-stack yields 3 × 2
        // = 6 and the skeleton yields 3.
        placeSpawner(steve, "ZOMBIE", 5, 2, 2);
        give(steve, "SKELETON", 5);
        // Clicking the top of the block at -6, 69, -6 puts the skeleton spawner at y 70. Its mobs
        // must land below that level.
        server.click(steve, block(-6, 69, -6), org.bukkit.block.BlockFace.UP);
        runUntil(() -> !mobs(EntityType.ZOMBIE).isEmpty() && !mobs(EntityType.SKELETON).isEmpty(), 3000);
        assertEquals(List.of(6), amounts(EntityType.ZOMBIE));
        assertEquals(List.of(3), amounts(EntityType.SKELETON));
        assertTrue(mobs(EntityType.SKELETON).get(0).getLocation().getBlockY() < 70);

        set("spawn.spawn-amount.multiply-by-spawner-stack", true);
        set("spawn.max-logical-mobs-per-cycle", 20);
        set("mob-stacking.show-name", false);
        // Now 3 × 5 × 2 = 30, capped at 20 logical per cycle and added to the existing 6, giving
        // 26. show-name off hides the name.
        runUntil(() -> amounts(EntityType.ZOMBIE).get(0) > 6, 3000);
        assertEquals(List.of(26), amounts(EntityType.ZOMBIE));
        assertFalse(mobs(EntityType.ZOMBIE).get(0).isCustomNameVisible());
    }

    @Test
    void stackedMobsSplitAtTheirCapsAndKeepToTheirSpawner() throws Exception {
        set("mob-stacking.max-stack", 5);
        set("spawn.max-mobs-per-cycle", 3);
        // With a mob cap of 5 and 3 mobs per cycle: 6-stack gives 18, spawned as 5, 5, 5. 4-stack
        // gives 12, spawned as 5, 5, 2. The 10-stack golem gives 30, spawned as 5, 5, 5. The
        // zombies stay apart by source.
        placeSpawner(steve, "ZOMBIE", 6, 2, 2);
        placeSpawner(steve, "ZOMBIE", 4, 6, 2);
        placeSpawner(steve, "IRON_GOLEM", 10, -8, -8);
        runUntil(() -> mobs(EntityType.ZOMBIE).size() == 6 && mobs(EntityType.IRON_GOLEM).size() == 3, 3000);

        assertEquals(List.of(5, 5, 5), amountsFrom("world;2;64;2"));
        assertEquals(List.of(2, 5, 5), amountsFrom("world;6;64;2"));
        assertEquals(List.of(5, 5, 5), amounts(EntityType.IRON_GOLEM));

        set("mob-stacking.max-stack", 64);
        // With the cap raised to 64, one more golem cycle of 30 goes into the three existing
        // golems: 15 + 30 = 45 in all.
        runUntil(() -> mobs(EntityType.IRON_GOLEM).size() == 3 && amounts(EntityType.IRON_GOLEM).get(0) > 5, 3000);
        assertEquals(List.of(13, 16, 16), amounts(EntityType.IRON_GOLEM));
    }

    @Test
    void aPlainMobNearbyTakesTheStackWhenNotOnlySpawnerMobs() throws Exception {
        set("mob-stacking.only-spawner-mobs", false);
        // With only-spawner-mobs off, this unmarked zombie two blocks away absorbs the first
        // cycle: 3 + itself 1 = 4. It takes the spawner's source tag, and no new zombie appears.
        Entity plainZombie = world.spawnEntity(new Location(world, 4.5, 64, 2.5), EntityType.ZOMBIE);
        placeSpawner(steve, "ZOMBIE", 1, 2, 2);
        runUntil(() -> amount(plainZombie) > 0, 3000);
        assertEquals(List.of(plainZombie), mobs(EntityType.ZOMBIE));
        assertEquals(4, amount(plainZombie));
        assertEquals("world;2;64;2", source(plainZombie));
        assertEquals("\u00A7cZombi \u00A77- \u00A7fx4", plainZombie.getCustomName());
    }

    @Test
    void withoutMobStackingSingleMobsSpawnWithinTheCaps() throws Exception {
        set("mob-stacking.enabled", false);
        set("spawn.max-living-mobs-per-chunk", 4);
        // Stacking is off, so zombies spawn unmarked (amount 0). The per-chunk cap of 4 holds
        // through a further 1.3 seconds.
        placeSpawner(steve, "ZOMBIE", 2, 8, 8);
        runUntil(() -> mobs(EntityType.ZOMBIE).size() >= 4, 3000);
        runFor(1300);
        assertEquals(4, mobs(EntityType.ZOMBIE).size());
        assertEquals(List.of(0, 0, 0, 0), amounts(EntityType.ZOMBIE));

        set("spawn.max-living-mobs-per-chunk", 0);
        set("spawn.max-nearby-mobs", 6);
        // With the chunk cap at 0 the count grows past 4 and stops at the nearby cap of 6.
        runUntil(() -> mobs(EntityType.ZOMBIE).size() > 4, 3000);
        assertEquals(6, mobs(EntityType.ZOMBIE).size());
    }

    @Test
    void vanillaSpawningOfTrackedSpawnersIsCancelledAndTheSpawnerIsSetUp() {
        Block tracked = placeSpawner(steve, "BLAZE", 1, 2, 2);
        CreatureSpawner cs = (CreatureSpawner) tracked.getState();
        // Placing sets up the vanilla spawner: type, delays of 20, player range 24, spawn range 5,
        // max nearby 80 and spawn count 1.
        assertEquals(List.of(EntityType.BLAZE, 20, 20, 24, 5, 80, 1), List.of(cs.getSpawnedType(), cs.getMinSpawnDelay(),
                cs.getMaxSpawnDelay(), cs.getRequiredPlayerRange(), cs.getSpawnRange(), cs.getMaxNearbyEntities(), cs.getSpawnCount()));
        SpawnerSpawnEvent event = new SpawnerSpawnEvent(cs);
        server.getPluginManager().callEvent(event);
        // The vanilla spawn event is cancelled for a tracked spawner but left alone for an
        // untracked one.
        assertTrue(event.isCancelled());

        Block untracked = block(5, 64, 5);
        untracked.setType(org.bukkit.Material.SPAWNER);
        SpawnerSpawnEvent vanilla = new SpawnerSpawnEvent((CreatureSpawner) untracked.getState());
        server.getPluginManager().callEvent(vanilla);
        assertFalse(vanilla.isCancelled());
    }

    @Test
    void aStackedMobsDeathLeavesTheRestNextTick() {
        // The 5-stack leaves a 4-stack at the same spot with the same source on the next tick. The
        // 1-stack and the plain zombie leave nothing.
        Entity stacked = world.spawnEntity(new Location(world, 3.5, 64, 3.5), EntityType.ZOMBIE);
        stacked.getPersistentDataContainer().set(key("mob_stack_amount"), PersistentDataType.INTEGER, 5);
        stacked.getPersistentDataContainer().set(key("mob_stack_source"), PersistentDataType.STRING, "world;2;64;2");
        Entity single = world.spawnEntity(new Location(world, 5.5, 64, 5.5), EntityType.ZOMBIE);
        single.getPersistentDataContainer().set(key("mob_stack_amount"), PersistentDataType.INTEGER, 1);
        Entity plain = world.spawnEntity(new Location(world, 7.5, 64, 7.5), EntityType.ZOMBIE);

        server.kill(stacked);
        server.kill(single);
        server.kill(plain);
        assertTrue(mobs(EntityType.ZOMBIE).isEmpty());
        ticks(1);
        assertEquals(List.of(4), amounts(EntityType.ZOMBIE));
        Entity rest = mobs(EntityType.ZOMBIE).get(0);
        assertEquals(stacked.getLocation(), rest.getLocation());
        assertEquals("world;2;64;2", source(rest));
    }

    @Test
    void hologramsShowTheSpawnerAndFollowItsChanges() {
        set("hologram.lines", List.of("%name%", "%amount% %owner%"));
        // The line template fills %name% with the type name and %amount% %owner% with "2 Steve".
        // The top stand sits at y 66, two above the spawner, centred on .5.
        Block b = placeSpawner(steve, "ZOMBIE", 2, 2, 2);
        assertEquals(List.of("Zombi Spawner", "2 Steve"), standNames());
        Entity top = mobs(EntityType.ARMOR_STAND).get(0);
        assertEquals(new Location(world, 2.5, 66, 2.5), top.getLocation());
        assertTrue(top.getScoreboardTags().stream().allMatch(t -> t.startsWith("vsp_holo_")));

        // Each break updates the amount line. Removing the last spawner removes the stands.
        server.breakBlock(steve, b);
        assertEquals(List.of("Zombi Spawner", "1 Steve"), standNames());
        server.breakBlock(steve, b);
        assertTrue(standNames().isEmpty());

        set("hologram.enabled", false);
        // With holograms off, no stands appear for a new spawner.
        placeSpawner(steve, "ZOMBIE", 2, 4, 4);
        assertTrue(standNames().isEmpty());
    }

    @Test
    void hologramsGoThroughDecentHologramsWhenInstalled() {
        DHAPI holograms = new DHAPI();
        server.install("DecentHolograms", holograms);
        // With DecentHolograms installed, no armor stands are made. One hologram holds the default
        // coloured line at the same spot, and it is deleted when a sneaking break removes the
        // spawner.
        Block b = placeSpawner(steve, "ZOMBIE", 3, 2, 2);

        assertTrue(mobs(EntityType.ARMOR_STAND).isEmpty());
        DHAPI.Hologram h = holograms.getHolograms().values().iterator().next();
        assertEquals(List.of("\u00A7cZombi \u00A77- \u00A7fx3"), h.lines());
        assertEquals(new Location(world, 2.5, 66, 2.5), h.location());
        steve.setSneaking(true);
        server.breakBlock(steve, b);
        assertTrue(holograms.getHolograms().isEmpty());
    }

    @Test
    void testCommandIsTorviksAndRemovesStackedMobs() {
        Player alex = server.join("Alex", true);
        Player torvik = server.join("Torvik", false);
        Entity stacked = world.spawnEntity(new Location(world, 3.5, 64, 3.5), EntityType.ZOMBIE);
        stacked.getPersistentDataContainer().set(key("mob_stack_amount"), PersistentDataType.INTEGER, 7);
        Entity marked = world.spawnEntity(new Location(world, 4.5, 64, 3.5), EntityType.COW);
        marked.getPersistentDataContainer().set(key("mob_stack_type"), PersistentDataType.STRING, "COW");
        world.spawnEntity(new Location(world, 5.5, 64, 3.5), EntityType.PIG);

        // The operator is refused because /test is tied to one named player. That player is then
        // refused while the command is switched off, and all 6 entities remain.
        server.dispatch(alex, "/test");
        assertTrue(last(alex).contains("yalnızca Torvik"));
        server.dispatch(torvik, "/test");
        assertTrue(last(torvik).contains("/test kapalı"));
        assertEquals(6, world.getEntities().size());

        set("developer-test-command.enabled", true);
        // Mobs carrying a stack amount or a stack type are removed: the 7-stack zombie and the
        // marked cow, counted as 1, give 8 logical. The pig and the players stay.
        server.dispatch(torvik, "/test");
        assertEquals("[RentarexSpawners] Temizlendi: 2 fiziksel mob stacki, 8 mantıksal mob.", last(torvik));
        assertEquals(List.of(EntityType.PLAYER, EntityType.PLAYER, EntityType.PLAYER, EntityType.PIG),
                world.getEntities().stream().map(Entity::getType).toList());
    }

    private NamespacedKey key(String name) { return new NamespacedKey(plugin, name); }

    private String source(Entity e) { return e.getPersistentDataContainer().get(key("mob_stack_source"), PersistentDataType.STRING); }

    /**
     * Mobs without the key count as 0, which is how unstacked mobs show up in amounts().
     */
    private int amount(Entity e) {
        Integer amount = e.getPersistentDataContainer().get(key("mob_stack_amount"), PersistentDataType.INTEGER);
        return amount == null ? 0 : amount;
    }

    private List<Integer> amounts(EntityType type) { return mobs(type).stream().map(this::amount).sorted().toList(); }

    private List<Integer> amountsFrom(String spawner) {
        return mobs(EntityType.ZOMBIE).stream().filter(e -> spawner.equals(source(e))).map(this::amount).sorted().toList();
    }

    private List<String> standNames() { return mobs(EntityType.ARMOR_STAND).stream().map(e -> plain(e.getCustomName())).toList(); }

    /**
     * The limit is wall-clock time, not ticks. The 2 ms sleep also gives asynchronous work time to
     * finish between ticks.
     */
    private void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            server.tick();
            Thread.sleep(2);
        }
    }

    private void runFor(long millis) throws InterruptedException { runUntil(() -> false, millis); }
}
